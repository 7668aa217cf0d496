package com.galtenor.kxqp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.galtenor.app.GameUtilBuild;
import com.galtenor.kxqp.util.ApkUpdateUtils;
import com.galtenor.kxqp.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DownloadService extends ContextHelper {
    private Listener taskTracker;
    private Context mContext;

    public DownloadService(Listener listener, Context context) {
        super(context);
        this.mContext = context;
        this.taskTracker = listener;
    }

	private static final Map<String, DownloadInfo> downloadMap = new HashMap<String, DownloadInfo>();

	public void handleIntent(Intent intent) {
		Log.d("DownloadService_export", "onHandleIntent: " + intent);
		final String fileUrlPath = intent.getStringExtra("urlpath");
		intent.getStringExtra("download_callurl");
		final String fileName = intent.getStringExtra("filename");
		final String dir = intent.getStringExtra("filepath");
        final String md5 =  intent.getStringExtra("md5");
		final String fullPath = dir + File.separator + fileName;
		final String type = intent.getStringExtra("type");
        final String version = intent.getStringExtra("version");
        final boolean force = intent.getBooleanExtra("force", false);
        final String size = intent.getStringExtra("size");
		final boolean isShowUpatePrompt = intent.getBooleanExtra("isShowUpatePrompt", true);
		final boolean needInstall = intent.getBooleanExtra("needInstall", false);

		Log.d("DownloadService_export", "url:" + fileUrlPath + " fileName:" + fileName + "  dir:" + dir);
		synchronized (downloadMap) {
            if (downloadMap.containsKey(fileName)) {
                Log.d("DownloadService_export", "already in map " + fileName);
				return;
			}
            DownloadInfo info = new DownloadInfo(type, force, fileUrlPath, version, size, md5);
			downloadMap.put(fileName, info);
			Log.d("DownloadService_export", "put into downloadMap " + fileName);
		}

        Runnable runnable = new Runnable() {
            public void run() {
                taskTracker.onSuccess(this);
                SharedPreferences prefs = getSharedPreferences("kxqp", Context.MODE_PRIVATE);
                prefs.edit().putString("apkDownloadStatus", "downloading")
                    .commit();

                byte[] buffer = new byte[1024];
                String tag = "DownloadService_export";
	            String packageName = getPackageName();

                try {
	                int prevpercent = 0, nowpercent = 0;

                    File dirFile = new File(dir);
					dirFile.mkdirs();
					if(dirFile.isDirectory()){
						try {
							String cmdCHMOD_init = "chmod 777 " + dir;
							Runtime.getRuntime().exec(cmdCHMOD_init);
						} catch (IOException e) {
							e.printStackTrace();
							int id = getResources().getIdentifier("ds_error_create_dir_failed", "string", packageName);
							String errstr = getResources().getString(id);
							sendErrorBroadcast(errstr);
							return;
						}
					}else{
					    int id = getResources().getIdentifier("ds_error_create_dir_failed", "string", packageName);
                        String errstr = getResources().getString(id);
						sendErrorBroadcast(errstr);
						return;
					}

					// 根据类型进行分类
					String targetName = fileName;
					String targetPath = fullPath;
					if(type != null && (type.equals("zip") || type.equals("main") || type.endsWith("_jar"))){

						if(type.equals("zip")){
							targetName = "vm.zip";
							targetPath = dir + File.separator + "vm.zip.dload";
						}else if(type.equals("main")){
							targetName = "main.zip";
							targetPath = dir + File.separator + "main.zip.dload";
						}else if(type.endsWith("_jar")){
						    targetName = type.replace("_jar", ".zip");
							targetPath = dir + File.separator + targetName + ".dload";
						}
					}

					HttpURLConnection urlConnection;
					File file = new File(targetPath);
					int fileLength = 0;

					URL url = new URL(fileUrlPath);

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(30000);
					urlConnection.setReadTimeout(30000);
					urlConnection.setRequestProperty("Accept-Encoding", "identity");

					if (file.exists()) {
						fileLength = (int) file.length();
						// 设置断点续传的开始位置
						urlConnection.setRequestProperty("Range", "bytes="
								+ fileLength + "-");

						// 服务器未返回部分内容时，重新请求完整文件
						if (urlConnection.getResponseCode() != 206) {
							urlConnection.disconnect();

							urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setRequestProperty("Accept-Encoding", "identity");
							if (fileLength == urlConnection.getContentLength()) {
								// 已经下载完了
								if(type != null && (type.equals("zip") || type.equals("main") || type.endsWith("_jar"))){
									final String finalPath = targetPath.substring(0, targetPath.lastIndexOf(".dload"));
									new File(finalPath).delete();
									new File(targetPath).renameTo(new File(finalPath));
								}

                                boolean misMatch = false;
								if(type != null && !type.equals("zip") && !type.equals("main") && !type.endsWith("_jar") && !type.endsWith("_res")){
                                    String dMd5 = GameUtilBuild.getIntance().computeFileMd5(targetPath);
									misMatch = (md5 != null && dMd5 != null && !md5.equals(dMd5));
									if(!misMatch){
									    Log.d(tag, "run: " + fileUrlPath + " : " + fileName + " : " + isShowUpatePrompt);
										publishProgress(100, fileUrlPath, fileName);
									}else{
										Log.d(tag, "misMatch md5 = " + md5 + ", dMd5 = " + dMd5);
									}
								}
								if(!misMatch){
									notifyDownloadFinished(dir, targetName, fileUrlPath, md5, type, version);
									if (needInstall) ApkUpdateUtils.startInstall(mContext, new File(dir, targetName));
									urlConnection.disconnect();
									return;
								}else{
									file.delete();
								}
							} else if (fileLength < urlConnection.getContentLength()){
								// 弹出错误信息
								int id = getResources().getIdentifier("network_error", "string", getPackageName());
								String errstr = getResources().getString(id);
								sendErrorBroadcast(errstr);
								urlConnection.disconnect();
								return;
							}else{
								// 重新下
								file.delete();
							}
							fileLength = 0;
						}
					}
					int fileTotalLength = fileLength + urlConnection.getContentLength();

					// 使用java中的RandomAccessFile 对文件进行随机读写操作
					BufferedInputStream bis = new BufferedInputStream(
							urlConnection.getInputStream());
					RandomAccessFile randomAccessFile = new RandomAccessFile(
							file, "rw");
					randomAccessFile.seek(fileLength);
					int len_s;
					while ((len_s = bis.read(buffer)) != -1) {
						fileLength += len_s;
						randomAccessFile.write(buffer, 0, len_s);
						nowpercent = (int) (((float) fileLength / (float) fileTotalLength) * 100);
						if (nowpercent != prevpercent) {
							if(nowpercent <= 100){
								publishProgress(nowpercent, fileUrlPath, fileName);
							}
						}
						prevpercent = nowpercent;
					}

					urlConnection.disconnect();
					bis.close();
					randomAccessFile.close();

					//updates for all downloaded files
					String cmdCHMOD = "chmod 777 " + targetPath;
					Runtime localRuntimeCHMOD2 = Runtime.getRuntime();
					localRuntimeCHMOD2.exec(cmdCHMOD);

					if(type != null && (type.equals("zip") || type.equals("main") || type.endsWith("_jar"))) {

						String basePath = mContext.getApplicationInfo().dataDir + "/.platformcache";
						File baseFile = new File(basePath);
						if(!baseFile.exists() || !baseFile.isDirectory()) {
							baseFile.mkdir();
						}

						String zipDir = targetName.replace(".zip", "");
						Log.v(tag, "unzipDir:" + zipDir);

						String tmpPath = basePath + "/tmp/" + zipDir;
						File tmpFile = new File(tmpPath);
						if(!tmpFile.exists() || !tmpFile.isDirectory()) {
							tmpFile.mkdir();
						}
						else{
							File fs[] = tmpFile.listFiles();
							for(File f : fs){
								if(f.exists() && !f.isDirectory()) {
									f.delete();
								}
							}
						}

						try {
							File f = new File(targetPath);
							unzip(f, tmpPath + "/");
						} catch (ZipException e) {
							new File(targetPath).delete();
							return;
						} catch (IOException e) {
							new File(targetPath).delete();
							return;
						}

						File tmpDir = new File(tmpPath);
						if(tmpDir.exists() && tmpDir.isDirectory()) {
							File[] children = tmpDir.listFiles();
							int len = children.length;
							String basedir = mContext.getApplicationInfo().dataDir + "/.platformcache/";
							for(int m=0; m < len; m++) {
								String dstname = basedir + children[m].getName();
								File dst = new File(dstname);

								if(!children[m].getName().endsWith(".dex")) {
									Runtime.getRuntime().exec("chmod 755 " + children[m].getAbsolutePath());
								}

								boolean shouldDelete = !children[m].isDirectory() && !children[m].getName().endsWith(".dex") && !children[m].getName().endsWith(".jar") && dst.exists();
								if(shouldDelete) {
									dst.delete();
								}
							}
						}

						CompVersionHelper compHelper = CompVersionHelper.getInstance();
						if(type.equals("zip")) {
							compHelper.saveCompVersion(version);
						}
						else if(type.endsWith("_jar")){
						    String compTag = type.replace("_jar", "");
							compHelper.saveVersionByKey(compTag, version);
						}
						else {
							compHelper.saveMainVersion(version);
						}

						final String finalPath = targetPath.substring(0, targetPath.lastIndexOf(".dload"));
						new File(finalPath).delete();
						new File(targetPath).renameTo(new File(finalPath));

						int mainRunningPid = 0, remoteRunningPid = 0;
                        int apiLevel = Build.VERSION.SDK_INT;
                        boolean isTop;
						SharedPreferences sp = getSharedPreferences("platform",
								apiLevel < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
						String verinfo = sp.getString("update_info", "0");

						int vers = Integer.parseInt(verinfo);
						if(type.equals("main")){
							isTop = GameUtilBuild.getIntance().isTop(mContext);
							mainRunningPid = (force || !isTop) ? GameUtilBuild.getIntance().mainRunningPid(mContext) : 0;
							remoteRunningPid = 0;
							vers |= (1 + 2);
						}else if(type.endsWith("_jar")){
							remoteRunningPid = 0;
							isTop = false;
							vers |= (1 << 3);
						}else{
							isTop = GameUtilBuild.getIntance().isTop(mContext);
							mainRunningPid =  0;
							if(isTop && !force) {
								vers |= (1 << 2);
								remoteRunningPid = 0;
							}else{
								remoteRunningPid = GameUtilBuild.getIntance().remoteRunningPid(mContext);
							}
						}

						Log.d(DownloadService.TAG, "run: mpid = " + mainRunningPid + ", rpid = " + remoteRunningPid + ", force = " + force + ", type = " + type + ", isTop = " + isTop);

						if(mainRunningPid > 0){
							try {
								Thread.sleep(2000);
							}catch(Exception ex){
								ex.printStackTrace();
							}

							android.os.Process.killProcess(mainRunningPid);

							try {
								Thread.sleep(200);
							}catch(Exception ex){
								ex.printStackTrace();
							}

							if(isTop && force){
								Intent intentApp = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
								intentApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    mContext.startActivity(intentApp);
                                } catch(Exception e2){
                                    e2.printStackTrace();
                                }
                            }
						}
						SharedPreferences.Editor localEditor = sp.edit();
						localEditor.putString("update_info",
								String.valueOf(vers));
						localEditor.commit();

						if(remoteRunningPid > 0){
							try {
								Thread.sleep(2000);
							}catch(Exception ex){
								ex.printStackTrace();
							}

							android.os.Process.killProcess(remoteRunningPid);

							try {
								Thread.sleep(200);
							}catch(Exception ex){
								ex.printStackTrace();
							}

							if(isTop && force){
								Intent intentApp2 = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
								intentApp2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									mContext.startActivity(intentApp2);
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						}
					}

					notifyDownloadFinished(dir, targetName, fileUrlPath, md5, type, version);
					if (needInstall) ApkUpdateUtils.startInstall(mContext, new File(dir, targetName));

				} catch (Exception e) {
					e.printStackTrace();
					String errstr = getResources().getString(com.galtenor.kxqp.res.R.string.ds_error_dload_failed);
					sendErrorBroadcast(errstr);
				    Log.e(TAG, "run: has exception = " + e.getMessage());
				}finally{
					synchronized (downloadMap) {
						downloadMap.remove(fileName);
					}
					taskTracker.onError(this);
				}
            }
        };
        new Thread(runnable).start();
	}

	private static final String TAG = "DownloadService_export";

    private void unzip(File f, String path) throws ZipException, IOException {
		if (!path.endsWith(File.separator))
			path += File.separator;
		String canonicalBase = new File(path).getCanonicalPath();
		ZipFile zf = new ZipFile(f);
		OutputStream out = null;
		InputStream in = null;
		try {
        Enumeration<? extends ZipEntry>  entries = zf.entries();
		ZipEntry entry = null;
		byte[] buf = new byte[1024];
		while (entries.hasMoreElements()) {
			entry = entries.nextElement();
			if (!isInsideDir(canonicalBase, new File(path + entry.getName()))) {
				zf.close();
				throw new ZipException("Entry outside target directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				String outPath = path + entry.getName();
				File file = new File(outPath);
				file.mkdir();
				continue;
			}
			File file = new File(path + entry.getName());
			file.getParentFile().mkdirs();
			out = new BufferedOutputStream(new FileOutputStream(
					path + entry.getName()));
			in = new BufferedInputStream(zf.getInputStream(entry));
			int count;
			while ((count = in.read(buf, 0, 1024)) != -1) {
				out.write(buf, 0, count);
			}
			out.flush();
			out.close();
			in.close();
		}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} finally {
				zf.close();
			}
		}
	}

	private static boolean isInsideDir(String canonicalBase, File file) throws IOException {
		String target = file.getCanonicalPath();
		return target.equals(canonicalBase) || target.startsWith(canonicalBase + File.separator);
	}

	private void notifyDownloadFinished(String filePath, String fileName, String urlPath, String md5, String type, String version){
		SharedPreferences prefs = getSharedPreferences("kxqp", 0);
		prefs.edit().putString("apkDownloadStatus", "finished")
			.commit();
		Intent intent1 = new Intent(getPackageName() + ".download.finished");
		intent1.putExtra("filepath", filePath);
		intent1.putExtra("filename", fileName);
		intent1.putExtra("urlpath", urlPath);
		intent1.putExtra("md5", md5);
		intent1.putExtra("type", type);
		intent1.putExtra("version", version);
		sendBroadcast(intent1);
	}

	public void publishProgress(int percent,String url,String file){
		DebugLog.d(TAG, "publishProgress entered progress:" + percent);
		sendBroadcast(new Intent(getPackageName() + ".download.progress").putExtra("progress", percent).putExtra("urlpath", url).putExtra("filename", file));
	}

	private void sendErrorBroadcast(String error){
		Intent intent2 = new Intent("com.galtenor.kxqp.download.error");
		intent2.putExtra("error", error);
		sendBroadcast(intent2);
	}
}
