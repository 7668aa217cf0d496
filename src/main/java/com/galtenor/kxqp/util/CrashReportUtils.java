/*
 * Turns an uncaught crash into a text report and posts it to a crash-log server, keeping a copy in
 * the app's private files when that cannot be done. handleCrashEvent first throttles using a
 * timestamp in the "logtime" preferences. dumpToBuffer then builds the report in memory from
 * writeDeviceInfo's header lines and the stack trace, and uploadWithRetry calls uploadCrashLog up
 * to twice. dumpExceptionToFile writes the same report to files/logs/ when the buffer cannot be
 * built or every upload attempt fails. While the report is built, each listed push component whose
 * class name appears in it is disabled.
 */
package com.galtenor.kxqp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.GameJNI;
import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReportUtils {

    /**
     * Handles a crash: throttles repeated reports, builds the report and uploads it,
     * falling back to the app's files when the report cannot be sent.
     */
    public static void handleCrashEvent(final Context c, final Throwable ex, final String apkInfo, String urlTail) {
        Log.d("CrashReportUtils",
                String.format("CrashReportUtils/handleCrashEvent:thread(%s)", Thread.currentThread().getName()));
    	try {
    		Log.e("CrashReportUtils", "handleCrashEvent, apkInfo = " + apkInfo + ", ex = " + ex + ", " + urlTail);
        	GameUtil.getInstance().setContext(c);

        	long oldtime = 0;
        	long time = System.currentTimeMillis();
        	// Reports within 15 seconds of the previous one are skipped
        	SharedPreferences infos = c.getSharedPreferences("logtime",0);
        	oldtime = infos.getLong("lastTime", 0);
        	Log.d("CrashReportUtils", "current="+time/1000+", last="+oldtime/1000);
        	// The stored time is rewritten even when a report is skipped, so the window slides.
        	// With crashes at 0 s, 10 s and 20 s only the first is reported, because 20 s is just
        	// 10 s after the stored 10 s. A gap of exactly 15000 ms also counts as too short. On
        	// the very first crash lastTime defaults to 0, so the check passes.
        	if(time-oldtime<=15000){
        		Log.d("CrashReportUtils", "too short interval: " + (time-oldtime)/1000);
        		SharedPreferences.Editor editor = infos.edit();
        		editor.putLong("lastTime", time);
        		editor.commit();
        		return;
        	}
        	// commit() writes synchronously, so the new time is on disk before the slower report
        	// building and upload begin.
        	SharedPreferences.Editor editor = infos.edit();
        	editor.putLong("lastTime", time);
        	editor.commit();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
            Date curDate = new Date(time);
            String time_str = formatter.format(curDate);
            PackageManager manager = c.getPackageManager();
            // A missing MainChId or SubChId key reads as 0. A package with no metadata bundle
            // leaves bundle null, and the resulting NullPointerException lands in the catch below,
            // so no report is made.
            ApplicationInfo app = manager.getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            int nMainChID = bundle.getInt("MainChId");
            int nSubChID = bundle.getInt("SubChId");
            // Example: channels 10022 and 24, an APK version of 5 and apkInfo "abc" give
            // "10022_24_5_abc.log". The same name is used as the upload's filename and the
            // fallback file, so a later crash with the same values reuses that file.
            String reportName = nMainChID+"_"+nSubChID+"_"+DualaidApkInfoUser.getApkVersion(c)+"_"+apkInfo+".log";
            String message = dumpToBuffer(c, ex, apkInfo, urlTail);
            // Without an in-memory report, write it to the app's files instead
            if(message == null) {
            	dumpExceptionToFile(c, ex, reportName, apkInfo, urlTail);
            }
            // The upload still runs when message is null. With list also null, uploadCrashLog then
            // fails to read from a stream and the report ends up in the app's files a second time
            // under the same name.
            uploadWithRetry(c, ex, reportName, null, apkInfo, message, urlTail);
        } catch(Exception e) {
        	// An exception raised before the upload starts ends the handling here with only a log
        	// line.
        	Log.d("CrashReportUtils", "e="+e);
        }
    }

    /**
     * Renders the same text dumpExceptionToFile writes into a string: header lines from
     * writeDeviceInfo, a blank line, then the stack trace. Returns null when building the header
     * or trace throws, which sends handleCrashEvent to the file fallback.
     */
    private static String dumpToBuffer(final Context c, final Throwable ex, final String apkInfo, String urlTail) {
        String result = null;
        try {
        	ByteArrayOutputStream bao = new ByteArrayOutputStream();
             PrintWriter pw = new PrintWriter(bao);
        	writeDeviceInfo(c, pw, apkInfo, urlTail);
        	pw.println();
        	ex.printStackTrace(pw);
            // Closing the PrintWriter flushes its buffered text into bao; reading bao before this
            // would lose the tail of the report.
            pw.close();
            result = bao.toString();
            try {
            	 // Matching is a plain substring search over the whole report, so a class name in
            	 // any stack frame or header line triggers it.
            	 String[] xiaomiClass = {"com.xiaomi.mipush.sdk.MessageHandleService",
            			 				 "com.xiaomi.push.service.receivers.NetworkStatusReceiver",
            			 				 "com.xiaomi.push.service.receivers.PingReceiver",
            			 				 "com.galtenor.kxqp.push.xiaomi.MyPushMessageReceiver",
                                         "com.galtenor.kxqp.push.huawei.MyPushMessageReceiver"};
                 if (!TextUtils.isEmpty(result)) {
                     for (int i = 0; i < xiaomiClass.length; i++) {
                         // A crash in a push component disables it; its state before and after is appended
                         if (result.contains(xiaomiClass[i])) {
                             // Each match appends a line of the form "======<class> B: <state
                             // before> A: <state after>", so several matching names add several
                             // lines.
                             StringBuffer tmpResult = new StringBuffer();
                             tmpResult.append(result).append("======" + xiaomiClass[i]).append(" B: ")
                                     .append(ComponentUtils.getComponentState(c, xiaomiClass[i]));
                             ComponentName componentName = new ComponentName(c, xiaomiClass[i]);
                             ComponentUtils.disableComponent(c, componentName);
                             int disableState = ComponentUtils.getComponentState(c, xiaomiClass[i]);
                             tmpResult.append(" A: ").append(disableState).append("\n");
                             result = tmpResult.toString();
                         }
                     }
                 }
            }catch(Throwable e) {
            	Log.e("CrashReportUtils", "dumpToBuffer has exception: "+e.getMessage());
            }
        }catch(Exception e) {
        	Log.e("CrashReportUtils", "Buffer dump crash info failed:" + e);
        	result = null;
        }
        return result;
    }

    /**
     * Called from handleCrashEvent when the in-memory report is null, and from uploadWithRetry
     * after the upload attempts fail.
     */
    private static void dumpExceptionToFile(Context c, Throwable ex, String crash_name, String apkInfo, String urlTail) throws IOException {
            // The report holds the user id and phone, so it stays in the app's own files, in "logs/".
            // The file written there overwrites any earlier report with the same name.
            String dir_path = c.getFilesDir().getPath() + "/logs/";
            File dir = new File(dir_path);
            if (!dir.exists()) {
                // The mkdirs result is not checked; if the directory is still missing, the
                // FileWriter below throws and the catch removes the file.
                dir.mkdirs();
            }
            File fileReport = new File(dir_path+crash_name);
            String pathReport = fileReport.getPath();
            PrintWriter pw = null;
            try {
            	// If writing throws, pw is closed and the partly written file is removed.
            	pw = new PrintWriter(new BufferedWriter(new FileWriter(fileReport)));  
            	writeDeviceInfo(c, pw, apkInfo,  urlTail);
            	pw.println();
            	ex.printStackTrace(pw);
                pw.close();
            }catch(Exception e) {
            	Log.e("CrashReportUtils", "dump crash info failed:" + e);
            	e.printStackTrace();
            	if (pw != null) {
            		pw.close();
            	}
            	fileReport.delete();
            }
    }

    /**
     * Writes the report header line by line: timestamp, apkInfo_urlTail_package, the two channel
     * ids, versionName_versionCode_firstApkVersion with a fixed suffix, and the buildUserInfo
     * line. Then come the line printed from GameJNI.c(), the OS release_SDK level, manufacturer,
     * brand, model and CPU ABI. Package lookups can throw, and callers treat that as a failed
     * dump.
     */
    private static void writeDeviceInfo(Context c, PrintWriter pw,
    		String apkInfo, String urlTail) throws PackageManager.NameNotFoundException {
		long  current = System.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		Date  curDate = new Date(current);
		String time_str = formatter.format(curDate);
		pw.println(time_str);
		SharedPreferences config = c.getSharedPreferences("gameInfo", c.MODE_PRIVATE);
        // An empty or null apkInfo becomes "none_0", so the second line reads
        // "none_0_<urlTail>_<package>".
        if (TextUtils.isEmpty(apkInfo)) {
            apkInfo = "none_0";
        }
		pw.println(apkInfo+"_"+urlTail+"_"+c.getPackageName());
		if (apkInfo != null) {
			config.getString(apkInfo, null);
		}
		// Channel ids of the launcher
		ApplicationInfo appInfo = null;
		appInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
		Bundle bundle = appInfo.metaData;      
		// As in handleCrashEvent, a missing key reads as 0 and a missing bundle throws out to the
		// caller.
		int nMCId = bundle.getInt("MainChId");
		int nSCId = bundle.getInt("SubChId");
		pw.print(nMCId);	
		pw.print(",");	pw.println(nSCId);
		PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		pw.print(packageInfo.versionName);
		pw.print('_');
		pw.print(packageInfo.versionCode);
		pw.print('_');
		pw.println(DualaidApkInfoUser.getFirstApkVersion(c)+"_858");
		String userInfo = buildUserInfo(c);
		// buildUserInfo returns an empty string when its first step fails, and that is printed
		// here as the word null.
		pw.println(TextUtils.isEmpty(userInfo) ? "null" : userInfo);
		//version
		pw.println(GameJNI.c());	
		//android base info.
		pw.print(android.os.Build.VERSION.RELEASE);
		pw.print("_");
		pw.println(android.os.Build.VERSION.SDK_INT);
		pw.print("V: ");
		pw.println(android.os.Build.MANUFACTURER);
		pw.printf("B: ");
		pw.println(android.os.Build.BRAND);
		pw.print("M: ");
		pw.println(android.os.Build.MODEL);
		pw.println(android.os.Build.CPU_ABI);
	}

	/**
     * Builds the user line: uid, phone info, id, vip user id and the external app's version.
     */
    private static String buildUserInfo(Context c) {
        StringBuilder sb = new StringBuilder();
        try {
            // From API 11 on, MODE_MULTI_PROCESS is used so the values are reread when another
            // process of the app has changed the file.
            SharedPreferences config = c.getSharedPreferences("userInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            String uid = config.getString("uid", null);
            // A missing uid appends the text "null". Fields are joined with "_".
            sb.append(uid);
            String phone = PhoneInfoUser.getPhone(c);
            sb.append("_" + phone);
            String aaaId = PhoneInfoUser.getAaaId(c);
            sb.append("_" + aaaId);
            String googleId = null;
            boolean isVip = false;
            if (c != null) {
                isVip = PayUtil.isPaid(c) || VipManager.checkVip(c, false);
                boolean isVipAli = PayUtil.checkFreePayFull(c, true, false);
                // A paid or VIP user gets the stored user id, replaced by "-1" when that id is
                // empty or "0" and checkFreePayFull holds. A non-VIP user gets "-1" only when
                // checkFreePayFull holds, otherwise null. Example: a non-VIP user without that
                // flag yields "uid_phone_id_null".
                if (isVip) {
                    googleId = SpAesUtil.getInstance().getUserId(c);
                    if ((TextUtils.isEmpty(googleId) || TextUtils.equals(googleId, "0")) && isVipAli) {
                        googleId = "-1";
                    }
                } else {
                    if (isVipAli) {
                        googleId = "-1";
                    }
                }
            }
            sb.append("_" + googleId);
            String info = PrefsHelper.getString(c, "ext_app_info", "pkg", "");
            // The external app's package and version code are added only when a package name is
            // stored and the installed code is positive, e.g. "_pkg_42".
            if (!TextUtils.isEmpty(info)) {
                int code = GameUtil.getInstalledVersionCode(c, info);
                if (code > 0) {
                    sb.append("_" + info);
                    sb.append("_" + code);
                }
            }
        } catch (Exception e) {

        }
        // Any exception is swallowed, so the returned text holds only the fields appended before
        // it, possibly none.
        return sb.toString();
    }

    /**
     * Makes at most two attempts. After the second failure, retry goes past 2 and the saved
     * exception is rethrown into the outer catch, which writes the report to the app's files when
     * list is null.
     */
    private static void uploadWithRetry(Context c, Throwable ex, String crash_name, String list, String apkInfo, String message, String urlTail) {
		// retry counts attempts; e keeps the most recent failure so it can be rethrown after the
		// last attempt.
		int retry = 0;
		Exception e = null;
		do {
    	    try {
        	    // Up to two upload attempts
        	    if(retry < 2) {
        	    	try {
	        	    	Log.e("CrashReportUtils", "try " + crash_name + " ("+(retry+1)+")");
	        	    	uploadCrashLog(c, ex, crash_name, list, apkInfo, message);
	        	    	// break leaves the loop on success, and the method returns without writing
	        	    	// anything to the app's files.
	        	    	break;
        	    	}catch(Exception ex1) {
        	    		e = ex1;
        	    		Log.d("CrashReportUtils","",e);
        	    		retry = retry + 1;
        	    		// continue in a do-while jumps to the while(true) test, so the loop starts
        	    		// over with the incremented retry. After two failures retry is 2 and the
        	    		// attempt branch is skipped.
        	    		continue;
        	    	}
        	    }
        	    // Reached only once retry is 2: it becomes 3, passes the check and throws, which
        	    // routes into the catch below.
        	    retry += 1;
        	    if(retry > 2) {
        	    	if(e == null) {
        	    		e = new Exception();
        	    	}
        	    	throw e;
        	    }
    	    }catch(Exception e1) {
    	    	Log.e("CrashReportUtils", "FileUploadThread: UploadFile " + crash_name + " failed!");
    	    	// Upload failed: keep the report in the app's files
				if(list == null){
					try {
						dumpExceptionToFile(c, ex, crash_name, apkInfo, urlTail);
					}catch(Exception e2) {
						Log.d("CrashReportUtils", "dumpExceptionToFile failed");
					}
				}
    	    }
    	    // Every path that does not break exits here after one pass, so no third attempt is
    	    // made.
    	    return;
		}while(true);
	}

	// Posts the report as multipart/form-data, from the message text or else from the file at list
	static void uploadCrashLog(Context c, Throwable th, String crash_name, String list, String apkInfo, String message)
			throws java.io.IOException{
		final int TIME_OUT = 6000;
		final int BUFF_SIZE = 4096;
		final String END = "\r\n";
		final String TWO_HYPHENS = "--";
		final String BOUNDARY = "**FileUploadThread**";
		String sendUrl = CommonData.CRASH_LOG_URL;
		String sendUrlVip = CommonData.CRASH_LOG_URL_VIP;

		// Paying or VIP users post to the VIP endpoint. Both base URLs come from CommonData.
		boolean isVip = PayUtil.isPaid(c) || VipManager.hasVip(c);

		sendUrl = isVip ? sendUrlVip : sendUrl;
		StringBuilder sb = new StringBuilder(sendUrl);

		try {
			// URLEncoder turns spaces into "+", which replaceAll rewrites as "%20": a model "Model
			// X 2" becomes "Model%20X%202". The query starts with "?&". An encoding failure keeps
			// the parameters appended so far.
			sb.append("?&brand="+URLEncoder.encode(Build.BRAND,"UTF-8").replaceAll("\\+", "%20"));
			sb.append("&manufacturer="+URLEncoder.encode(Build.MANUFACTURER,"UTF-8").replaceAll("\\+", "%20"));
			sb.append("&model="+URLEncoder.encode(Build.MODEL,"UTF-8").replaceAll("\\+", "%20"));
		} catch (Exception e) {

		}

		URL url = null;
		url = new URL(sb.toString());

	    HttpURLConnection connConn = (HttpURLConnection)url.openConnection();
	    connConn.setConnectTimeout(TIME_OUT);
		byte[] buffer = new byte[BUFF_SIZE];
	    int res = 0;
	    // Chunked streaming sends the body in 4096-byte chunks as it is written, instead of
	    // buffering it to compute a Content-Length.
	    connConn.setChunkedStreamingMode(4096);
	    connConn.setDoInput(true);
	    connConn.setDoOutput(true);
	    connConn.setUseCaches(false);
	    connConn.setRequestMethod("POST");
	    connConn.setRequestProperty("Connection", "Keep-Alive");
	    connConn.setRequestProperty("Charset", "UTF-8");
	    connConn.setRequestProperty("Content-Type",
				"multipart/form-data;"+"boundary="+BOUNDARY);


		DataOutputStream dos = null;
        InputStream is = null;
	    try {
		dos = new DataOutputStream(connConn.getOutputStream());
	    // Body layout: "--" plus the boundary, a Content-Disposition line naming the field
	    // uploadedfile and the file crash_name, and a blank line. Then come the report bytes,
	    // CRLF, and the closing boundary with two trailing hyphens.
	    dos.writeBytes(TWO_HYPHENS + BOUNDARY + END);
	    dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + crash_name + "\"" + END);
	    dos.writeBytes(END);
        // message takes precedence over list. With both null, is stays null and the read below
        // throws a NullPointerException, which the IOException catch does not handle, so it
        // reaches uploadWithRetry directly.
        if(message != null) {
        	is = new StringBufferInputStream(message);
        }else if(list != null){
	        File file = new File(list);
	        is = new FileInputStream(file);
        }
        // read returns -1 at end of input, ending the loop; bytes are copied in blocks of at most
        // 4096.
        res = is.read(buffer, 0, BUFF_SIZE);
        while(res > 0) {
			dos.write(buffer, 0, res);
			res = is.read(buffer, 0, BUFF_SIZE);
        }
	    dos.writeBytes(END);
	    dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + END);
	    // getResponseCode completes the request. A non-200 code is only logged and the method
	    // still returns normally, so uploadWithRetry counts it as sent.
	    int responseCode = connConn.getResponseCode();
	    Log.d("CrashReportUtils",
				String.format("CrashReportUtils/upload:thread(%s) responseCode(%s) responseMessage(%s) success(%s)",
						Thread.currentThread().getName(),
						responseCode,
						connConn.getResponseMessage(),
						responseCode == HttpURLConnection.HTTP_OK));
	    if(responseCode == HttpURLConnection.HTTP_OK) {
	    	Log.d("CrashReportUtils", "upload: client crash_log success");
	    }
	    dos.flush();
	    } catch (IOException ioe) {
	    	connConn.disconnect();
	    	try { if (is != null) is.close(); } catch (Exception e) { }
	    	try { if (dos != null) dos.close(); } catch (Exception e) { }
	    	throw ioe;
	    }
	    // Cleanup on the normal path; close errors are ignored because the request has already
	    // completed.
	    try{
	    	connConn.disconnect();
	    	is.close();
	    	dos.close();
	    }catch(Exception e) {
	    	
	    }
	}

}
