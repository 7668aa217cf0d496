/*
 * A started service that saves each requested URL to a file on its own background thread, resuming
 * partial files with an HTTP Range request. onStartCommand accepts requests carrying "url",
 * "savepath" and "game", skips any whose AppItem is already in downloadingGames, and counts the
 * rest in pendingDownloads. Each thread reports, on success or failure, through completionHandler
 * on the main thread. The handler decrements the count, broadcasts the init-finish action, and
 * stops the service once the count reaches zero. When the URL is the item's iconUrl, the saved
 * file is also decoded into the item's icon.
 */
package com.galtenor.kxqp.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galtenor.app.AppItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownService extends Service {
	
	private Context appContext;
	private ArrayList<String> unusedUrlList;
	private ArrayList<String> unusedPathList;
	/**
	 * Membership relies on AppItem's equals; items are added on the main thread before any
	 * completion message can be handled, so removal never comes before the add.
	 */
	private ArrayList<AppItem> downloadingGames;
	/**
	 * The message "what" for every completion, whether it succeeded or failed.
	 */
	public final int defaultFlag = 0;
	private String logTag = "DownService";

	@Override
	public void onCreate() {
		super.onCreate();
		
		appContext = this;

		unusedUrlList = new ArrayList<String>();
		unusedPathList = new ArrayList<String>();
		downloadingGames = new ArrayList<AppItem>();
	}
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		
		
	}
	/**
	 * Changed only on the main thread, in onStartCommand and handleMessage, so it needs no
	 * locking.
	 */
	int pendingDownloads;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(logTag + "", this + " is onStartCommand");
		if (intent != null) {
			String url = intent.getStringExtra("url");
			String savePath = intent.getStringExtra("savepath");
			AppItem game = (AppItem)intent.getSerializableExtra("game");
			if (url!= null && savePath != null && game != null) {
				if (downloadingGames.contains(game)) {
					return super.onStartCommand(intent, flags, startId);
				}
				pendingDownloads++;
				downloadFile(savePath, url, game);	
				downloadingGames.add(game);
			}
				
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void downloadFile(final String savePath, final String url, final AppItem game) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {

					int downloadedSize = 0;
					byte[] buf = new byte[1024];
					File file = new File(savePath);
					URL imgUrl = new URL(url);
					HttpURLConnection imgConn = (HttpURLConnection)imgUrl.openConnection();
					imgConn.setConnectTimeout(60000);
					imgConn.setReadTimeout(60000);
					// Asks for an uncompressed body so that byte offsets in the Range header match
					// the bytes on disk.
					imgConn.setRequestProperty("Accept-Encoding", "identity");
					
		    		// An existing file's length becomes the resume offset, e.g. 40960 bytes gives
		    		// "Range: bytes=40960-". Any reply other than 206 ends this download and
		    		// reports completion without touching the file.
		    		if (file.exists()) {
		    	
		    			downloadedSize = (int)file.length();
		    			imgConn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");  //传入页尾偏移量参数
		    			   
		    	    	int code = imgConn.getResponseCode();  
		    	    	if (code != 206) {  //206：请求部分资源成功码  
		    	    		imgConn.disconnect();
		    	    		imgConn = (HttpURLConnection)imgUrl.openConnection();
		    	    		imgConn.disconnect();
		    	    		completionHandler.obtainMessage(defaultFlag, game).sendToTarget();
		    	    		return;
		    	    	}  
		    		} else {
		    			file.getParentFile().mkdirs();
		    		}
					imgConn.getContentLength();
					BufferedInputStream bis = new BufferedInputStream(imgConn.getInputStream());		
					try {
						// "rw" creates the file if needed; seeking to downloadedSize appends after
						// the existing part, or starts at 0 for a new file.
						RandomAccessFile raf = new RandomAccessFile(file, "rw");
						try {
							raf.seek(downloadedSize);  //跳过已下载的字节
							int len;
							while((len = bis.read(buf)) != -1){
								raf.write(buf, 0, len);
							}
						} finally {
							raf.close();
						}
					} finally {
						imgConn.disconnect();
						bis.close();
					}
					if(url.equals(game.iconUrl)){
						// BitmapFactory.decodeFile returns null when the file isn't a decodable
						// image.
						game.icon = new BitmapDrawable(BitmapFactory.decodeFile(savePath));
					}
					// The message carries the item only for icon downloads; otherwise it carries
					// null, and the handler leaves the item in downloadingGames.
					completionHandler.obtainMessage(defaultFlag, url.equals(game.iconUrl) ? game : null).sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed download deletes its partial file, so the next request for it
					// starts from zero instead of resuming.
					if (new File(savePath).exists()) {
						new File(savePath).delete();
					}
					completionHandler.obtainMessage(defaultFlag, game).sendToTarget();
				}
			}
		}.start();
	}

	Handler completionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each message, even a failed one, counts as one finished download and triggers a
			// broadcast, sent only to this app's package.
			if(msg.what == defaultFlag) {
				if (msg.obj != null) {
					downloadingGames.remove(msg.obj);
				}
				pendingDownloads--;
				Log.e("" + pendingDownloads, "一张图片下载完毕");	
				Intent intent = new Intent("com.galtenor.kxqp.action.init.finish");
				intent.putExtra("action","deleteUseAPP");
		       	intent.setPackage(appContext.getPackageName());
				appContext.sendBroadcast(intent);
				// Stops only when no counted download is still running.
				if(pendingDownloads == 0){
					Log.e("" + pendingDownloads, "下载图片完毕，请刷新数据");
					stopSelf();
				}
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		
		
		// Binding isn't supported; the service is used only through start commands.
		return null;
	}
	

}
