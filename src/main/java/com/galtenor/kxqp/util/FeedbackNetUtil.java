package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.CDNData;
import com.galtenor.kxqp.model.FeedbackRequestInfo;
import com.galtenor.kxqp.model.FeedbackResponse;
import com.galtenor.kxqp.model.ResponseData;
import com.galtenor.kxqp.model.UploadConfig;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.yingyongbao.ui.util.FeedbackIdChecker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that builds feedback requests, uploads attached pictures to the CDN and submits the
 * feedback text. The multipart boundary is fixed once per process, so every upload in the run
 * shares it.
 */
public class FeedbackNetUtil {
    private static final String boundary = UUID.randomUUID().toString();
    private static FeedbackNetUtil instance;
    private FeedbackNetUtil() {
    }
    /**
     * Lazy init with no locking: two threads calling this at the same time can each build an
     * instance. That is harmless only because the class holds no per-instance state.
     */
    public static FeedbackNetUtil getInstance() {
        if (instance == null) {
            instance = new FeedbackNetUtil();
        }
        return instance;
    }
    /**
     * 请求图片上传的凭证和地址
     * @param context
     */
    public void queryPicUploadToken(final Context context,
                                    final FeedbackRequestInfo requestInfo) {
        Log.d("FeedBackNetUtil", "queryPicUploadToken: ");
        //请求之前先加密
        String aid = PhoneInfoUser.getAndroidId(context);
        String imei = PhoneInfoUser.getImei(context);
        String imsi = PhoneInfoUser.getImsi(context);
        String packageName = context.getPackageName();
        String model = PhoneInfoUser.getModel();
        String screen = PhoneInfoUser.getScreenInfo(context);
        int apkVersion = VersionInfo.ChannelInfo.getApkVersion(context);
        int compVersion = VersionInfo.ChannelInfo.getCompVersion(context);
        int mainVersion = VersionInfo.ChannelInfo.getMainVersion(context);
        int otaVersion = VersionInfo.ChannelInfo.getOTAVersion(context);
        int apkMainCh = VersionInfo.ChannelInfo.getApkMainCh(context);
        int apkSubCh = VersionInfo.ChannelInfo.getApkSubCh(context);
        JSONObject encryptData = null;
        try {
            encryptData = new JSONObject();
            encryptData.put("aid", aid);
            encryptData.put("imei", imei);
            encryptData.put("imsi", imsi);
            encryptData.put("pkgName", packageName);
            encryptData.put("model", model);
            encryptData.put("screen", screen);
            encryptData.put("vc", apkVersion);
            encryptData.put("compVer", compVersion);
            encryptData.put("mainVer", mainVersion);
            encryptData.put("otaVer", otaVersion);
            encryptData.put("chid", apkMainCh);
            encryptData.put("subchid", apkSubCh);
            String userId = SpAesUtil.getInstance().getUserId(context);
            if (!TextUtils.isEmpty(userId)) {
                encryptData.put("rid", userId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If put() threw, encryptData still holds the fields added before the failure, so the
        // request goes out with partial data rather than failing.
        String encryptRequestData = PayUtil.xorEncode(encryptData.toString(), CommonData.AESKey);
        HttpRequestHelper.getInstance().fetch(CommonData.GET_IMAGE_UPLOAD_INFO_URL, encryptRequestData, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String data) {
                //返回值需要解密
                String decryptData = PayUtil.xorDecode(data, CommonData.AESKey, "utf-8");
                Log.d("FeedBackNetUtil", "queryPicUploadToken onSuccess: " + decryptData);
                try {
                    Gson gson = new Gson();
                    ResponseData<UploadConfig> responseData = gson.fromJson(decryptData, new TypeToken<ResponseData<UploadConfig>>() {
                    }.getType());
                    Log.d("FeedBackNetUtil", "queryPicUploadToken: responseData = " + responseData);
                    // Only code 1 starts the upload. Any other code, or a null parse, ends the
                    // flow quietly: no pictures are sent and sendFeedback is not called a second
                    // time.
                    if (responseData != null && responseData.code == 1) {//请求成功
                        uploadPics(context, responseData.data, requestInfo);
                    }
                } catch (Exception e) {
                    Log.e("FeedBackNetUtil", "queryPicUploadToken onSuccess Exception ", e);
                }
            }

            @Override
            public void onFailure(String reason) {
                Log.d("FeedBackNetUtil", "queryPicUploadToken onFailed: " + reason);
            }
        });
    }

    /**
     * Runs on the IO pool. Each local image is compressed and posted on its own, then sendFeedback
     * is called once with the names that were accepted. It reaches sendFeedback even when every
     * upload failed, in which case picNames is empty.
     */
    public void uploadPics(final Context context,
                           final UploadConfig uploadConfig, final FeedbackRequestInfo info) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> localPathList = info.getLocalPathList();
                Log.d("FeedBackNetUtil", "uploadPic: imagePath = " + localPathList);
                Map<String, String> formField = new HashMap<String, String>();
                formField.put("token", uploadConfig.token);
                String aid = PhoneInfoUser.getAndroidId(context);
                // formField is shared across iterations; only "key" is replaced each time, while
                // "token" stays the same for all images.
                for (int i = 0; i < localPathList.size(); i++) {
                    Map<String, File> uploadFiles = new HashMap<String, File>();
                    // The index keeps names unique when two images fall in the same millisecond,
                    // e.g. "aid_1700000000000_0.jpg" and "aid_1700000000000_1.jpg".
                    String imgName = aid + "_" + System.currentTimeMillis() + "_" + i + ".jpg";
                    formField.put("key", uploadConfig.path + imgName);
                    //使用压缩工具
                    File compressedImg = CustomImageUtil.compressImage(context, localPathList.get(i), uploadConfig.size);
                    if (compressedImg != null) {
                        uploadFiles.put(compressedImg.getName(), compressedImg);
                        String cdnResult = postMultipart(uploadConfig.upload, formField, uploadFiles);
                        Gson gson = new Gson();
                        CDNData cdnData = gson.fromJson(cdnResult, CDNData.class);
                        Log.d("FeedBackNetUtil", "uploadPic: cdnData = " + cdnData);
                        // Any non-null CDN reply is counted as success, so a parsed error body
                        // still adds the name. A null result from postMultipart makes Gson return
                        // null, and the image is skipped.
                        if (cdnData != null) {
                            info.getNetPathList().add(imgName);
                        }
                    }
                }
                FeedbackNetUtil.this.sendFeedback(context, info);
            }
        });
    }
    //这里需要运行在子线程中
    public static String postMultipart(String postUrl, Map<String, String> formField, Map<String, File> uploadFiles) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(postUrl).openConnection();
            conn.setRequestMethod("POST");
            //设置超时时间
            conn.setReadTimeout(8000);
            conn.setConnectTimeout(8000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // Body layout: the text parts, then one binary part per file, then the closing
            // "--boundary--". writeBytes keeps only the low byte of each char, so non-ASCII field
            // values or file names would be sent corrupted.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            StringBuilder sb = buildTextParts(formField);
            dos.writeBytes(sb.toString());
            dos.flush();
            //将文件也上传
            StringBuilder fileBuild = new StringBuilder();
            String fileType = "application/octet-stream";
            for (Map.Entry<String, File> fileEntry : uploadFiles.entrySet()) {
                fileBuild.append("--");
                fileBuild.append(boundary);
                fileBuild.append("\r\n");
                // Every file part uses the form name "file"; the map key only supplies the
                // filename.
                fileBuild.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileEntry.getKey() + "\"\r\n");
                fileBuild.append("Content-Type: " + fileType + "\r\n");
                fileBuild.append("Content-Transfer-Encoding: binary\r\n");
                fileBuild.append("\r\n");
                dos.writeBytes(fileBuild.toString());
                dos.flush();
                InputStream is = new FileInputStream(fileEntry.getValue());
                try {
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        dos.write(buffer, 0, len);
                    }
                } finally {
                    is.close();
                }
                // The CRLF after the file bytes ends the part before the next boundary line.
                dos.writeBytes("\r\n");
            }
            dos.writeBytes("--" + boundary + "--\r\n");//请求结束标记
            dos.flush();
            dos.close();
            // 读取服务器返回结果
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FeedBackNetUtil", "postRequest:" + e.toString());
            return null;
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds one text/plain part per map entry, each opened by "--" plus the boundary and ending
     * in CRLF. The closing delimiter is left to the caller.
     */
    private static StringBuilder buildTextParts(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // 发送表单字段数据
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
            sb.append("Content-Type: text/plain; charset=utf-8\r\n");
            sb.append("Content-Transfer-Encoding: 8bit\r\n");
            sb.append("\r\n");
            sb.append(entry.getValue());
            sb.append("\r\n");
        }
        return sb;
    }

    /**
     * Returns "|pkg_versionName_versionCode|pkg2_..._...|" for every distinct package across uids
     * 0..maxUid. It returns "" when none resolve.
     */
    private String buildPackageVersions(final Context context) {
        int maxUid = PlatSdk.loadMaxUid(context);
        ArrayList<GaltenorAppInfo> appInfosList = new ArrayList<>();
        // The upper bound is maxUid + 1, so maxUid itself is included.
        for (int i = 0; i < maxUid + 1; i++) {
            appInfosList.addAll(InitialData.getInstance(context).getAppList(-1, i));
        }
        //获取无重复的包名
        ArrayList<String> packageNameList = new ArrayList<>();
        for (int i = 0; i < appInfosList.size(); i++) {
            GaltenorAppInfo galtenorAppInfo = appInfosList.get(i);
            if (!packageNameList.contains(galtenorAppInfo.getAppPackageName())) {
                packageNameList.add(galtenorAppInfo.getAppPackageName());
            }
        }
        PackageManager packageManager = context.getPackageManager();
        StringBuilder packageBuilder = new StringBuilder();
        for (int i = 0; i < packageNameList.size(); i++) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageNameList.get(i), 0);
                // The leading "|" is written only when i == 0 resolves. If the first package
                // throws NameNotFoundException, the string starts without it.
                if (i == 0) {
                    packageBuilder.append("|");
                }
                packageBuilder.append(packageNameList.get(i));
                packageBuilder.append("_");
                packageBuilder.append(packageInfo.versionName);
                packageBuilder.append("_");
                packageBuilder.append(packageInfo.versionCode);
                packageBuilder.append("|");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("FeedBackNetUtil", "exception = " + e.getMessage());
            }
        }
        return packageBuilder.toString();
    }
    /**
     * 发送反馈消息到反馈服务器
     */
    public void sendFeedback(Context context, FeedbackRequestInfo requestInfo) {
        Log.d("FeedBackNetUtil", "sendFeedback entered");
        try {
            GameUtil gameUtil = GameUtil.getInstance();
            VersionManager vm = VersionManager.getInstance();
            String logUrl = CommonData.USERFEEDBACK_URL;
            Log.d("FeedBackNetUtil", "sendFeedback:  logUrl = " + logUrl);
            StringBuilder sb = new StringBuilder(logUrl);
            sb.append("?chid=" + gameUtil.getMainChannelId());
            sb.append("&subchid=" + gameUtil.getSubChannelId());
            sb.append("&vc=" + DualaidApkInfoUser.getApkVersion(context));
            sb.append("&vn=" + DualaidApkInfoUser.getApkVersionName(context));
            sb.append("&compver=" + vm.getCompVersion());
            sb.append("&mainver=" + DualaidApkInfoUser.getCurrentMainVersion(context));
            sb.append("&aid=" + PhoneInfoUser.getAndroidId(context));
            String brand;
            String manu;
            String model;
            String product;
            try {
                // The "+" to "%20" replacement makes spaces in the build strings percent-encoded.
                // If encoding throws, the remaining device fields are skipped silently while the
                // request still goes out.
                brand = URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20");
                sb.append("&brand=" + brand);
                manu = URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20");
                sb.append("&manufacturer=" + manu);
                model = URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20");
                sb.append("&model=" + model);
                product = URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20");
                sb.append("&product=" + product);

            } catch (Exception e) {
            }

            {
                String uid = VersionManager.getInstance().getUidAsync();
                if (uid != null) {
                    sb.append("&uid=" + uid);
                }
            }
            sb.append("&type=" + requestInfo.getType());
            // URLEncoder throws NullPointerException on null, so phone, qq and content must be
            // non-null. Otherwise the outer catch drops the whole request.
            sb.append("&mobile=" + URLEncoder.encode(requestInfo.getPhoneNum(), "UTF-8"));
            sb.append("&qq=" + URLEncoder.encode(requestInfo.getQqNum(), "UTF-8"));
            sb.append("&fmsg=" + URLEncoder.encode(requestInfo.getContent(), "UTF-8"));
            ArrayList<String> netPathList = requestInfo.getNetPathList();
            StringBuilder pics = new StringBuilder();
            for (int i = 0; i < netPathList.size(); i++) {
                // Joins names with "|" and no trailing separator, e.g. ["a.jpg","b.jpg"] gives
                // "a.jpg|b.jpg".
                if (i != netPathList.size() - 1) {
                    pics.append(netPathList.get(i)).append("|");
                } else {
                    pics.append(netPathList.get(i));
                }
            }
            sb.append("&picNames=" + URLEncoder.encode(pics.toString(), "UTF-8"));
            // This is the id left by the first call, if any, so the second send after uploads
            // refers to the same feedback.
            sb.append("&feedbackId=" + requestInfo.getFeedbackId());
            Log.d("FeedBackNetUtil", "sendFeedback getURL = " + sb.toString());
            {
                String url = sb.toString();
                // Both timeouts are 15000 ms.
                String json = vm.fetchUrl(url, true, 15000, 15000);
                Gson gson = new Gson();
                ResponseData<FeedbackResponse> responseData = gson.fromJson(json, new TypeToken<ResponseData<FeedbackResponse>>() {
                }.getType());
                if (responseData != null) {
                    Log.d("FeedBackNetUtil", "sendFeedback responseData:" + responseData);
                    if (responseData.code == 1 && responseData.data != null) {
                        if (!FeedbackIdChecker.isEmpty(responseData.data.feedbackId)) {
                            requestInfo.setFeedbackId(responseData.data.feedbackId);
                        } else {
                            Log.d("FeedBackNetUtil", "sendFeedback error");
                            return;
                        }
                    } else {
                        Log.d("FeedBackNetUtil", "sendFeedback error");
                        return;
                    }
                } else {
                    Log.d("FeedBackNetUtil", "sendFeedback error");
                    return;
                }
            }
        } catch (Exception e) {
            Log.d("FeedBackNetUtil", "sendFeedback e=" + e);
            e.printStackTrace();
        }
    }

    /**
     * 提交反馈
     */
    public void submitFeedback(final Context context, final FeedbackRequestInfo requestInfo) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                String installedPkgs = FeedbackNetUtil.this.buildPackageVersions(context);
                // An empty list becomes "|" so the appended text still contains a separator for
                // the server to split on.
                if (TextUtils.isEmpty(installedPkgs)) {
                    //确保url不为空，解析时能分割
                    installedPkgs = installedPkgs + "|";
                }
                String deviceInfo = "platform=" + PhoneInfoUser.getPlatform()
                        + "_api_level=" + PhoneInfoUser.getApiLevel()
                        + "_abtest=" + GlobalConfigManager.getAbTest(context);
                requestInfo.setContent(requestInfo.getContent() + installedPkgs + deviceInfo);
                if (requestInfo.getLocalPathList() == null || requestInfo.getLocalPathList().size() == 0) {
                    FeedbackNetUtil.this.sendFeedback(context, requestInfo);
                } else {//先发一次获取反馈id，再上传图片，上传完成后再发一次
                    FeedbackNetUtil.this.sendFeedback(context, requestInfo);
                    // Without a feedbackId from the first send, the images are never uploaded.
                    if (!FeedbackIdChecker.isEmpty(requestInfo.getFeedbackId())) {
                        FeedbackNetUtil.this.queryPicUploadToken(context, requestInfo);
                    }
                }
            }
        });
    }
}
