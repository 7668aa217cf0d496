/*
 * Builds the app lists that the platform shows by parsing XML config files of "glist" tags. It
 * also prepares component jars that are loaded at runtime. A lazily created singleton holds the
 * context, and its constructor starts a background parse of cache_list.config into cacheEntries,
 * which the list parsers later use for icon fallbacks. getAppList asks AppRepository first and
 * falls back to parseLocalConfig. When the 64-bit plugin is installed it merges that list and
 * orders it by a package string kept in preferences, which moveAppInList, sortAppList and
 * removeFromOrder maintain. Jar loading runs checkJarVersion, then loadAssetJarPath (asset copy
 * and version bookkeeping), then addToClassLoader.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.app.AppRecord;
import com.galtenor.app.GameJNI;
import com.galtenor.app.GameUtil;
import com.galtenor.app.ListUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.SmtServService;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.baseinterface.Confuseable;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.AppInfoConverter;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DynamicJarLoader;
import com.galtenor.kxqp.util.Reflecting;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance is kept per process. The context is held in a static field, while the cache map,
 * the count maps and the reinstall flags belong to the instance, so every caller of getInstance
 * shares them.
 */
public class InitialData {

	public static int defaultFlag;
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile InitialData self;
	/**
	 * Set only by the constructor. If the first getInstance call passes null, the constructor
	 * returns before setting it, and that instance is still stored.
	 */
	private static Context mContext;
	List<AppRecord> mExampleApps = null;
	private boolean mIsLoading = false;
	/**
	 * Reset to true at the start of each parseLocalConfig run, and set to false when that run
	 * returns a non-empty list.
	 */
	private boolean mIsNoData = true;
	/**
	 * Scratch map that parseLocalConfig rebuilds for every item: counts are copied first, then
	 * msgCnt, so msgCnt wins when both hold the same "package_uid" key.
	 */
	private Map<String, Integer> all = new HashMap<>();
	private Map<String, Integer> msgCnt = new HashMap<>();
	private Map<String, Integer> counts = new HashMap<String, Integer>();
	
	/**
	 * Runs once, from getInstance. It stores the context, hands it to GameUtil and schedules
	 * parseAppDetails on the IO pool so that construction does not wait for file parsing.
	 */
	private InitialData(Context context){
		if(context == null){
			return;
		}
		// The application context is preferred. The passed context is kept only when
		// getApplicationContext gives null, and only then can the instanceof Activity checks in
		// parseLocalConfig be true.
		mContext = context.getApplicationContext();
		if(mContext == null){
			mContext = context;
		}
		GameUtil.getInstance().setContext(mContext);
		startTime = System.currentTimeMillis();
		ThreadPoolManager.executeIo(new Runnable() {
			@Override
			public void run() {
				parseAppDetails();
			}
		});
	}
	
	/**
	 * The map is stored by reference, so later changes the caller makes to it show up in the next
	 * parseLocalConfig count lookup.
	 */
	public void setCounts(Map<String, Integer> counts) {
		this.counts = counts;
	}
	
	public Map<String,Integer> getCounts(){
		return counts;
	}
	
	/**
	 * Double-checked locking. The context argument matters only on the very first call; later
	 * calls return the existing instance and ignore it.
	 */
	public static InitialData getInstance(Context context){
		if (self == null) {  
			synchronized (InitialData.class) {  
                if (self == null) {  
                	self = new InitialData(context);  
                }  
            }  
        }

		return self;
	} 

	private long startTime = 0;
	
	/**
	 * Initialises the VersionManager singleton with the given context before asking it for the
	 * hidden resource directory.
	 */
	public static String getPlatformDir(Context context) {
		VersionManager vm = VersionManager.getInstance();
		vm.init(context);
		return vm.getHiddenResDir();
	}

	/**
	 * Moves one item within the list of the given account and writes the config again. For uid 0
	 * the list is all apps (type -1), and the default list and the type 1 list are appended before
	 * writing. For any other uid it is the type -1 list of that uid. It returns true only when the
	 * list was non-empty and converted to at least one record.
	 */
	public boolean moveAppInList(int from,int to,int uid){
		ArrayList<GaltenorAppInfo> dlist = null;
		ArrayList<GaltenorAppInfo> local_list = null;
		ArrayList<GaltenorAppInfo> downloadedGames = null;
		// Only the main account also loads the default and type 1 lists, so its written config
		// holds all three groups.
		if(uid == 0) {
			dlist = getAllApps();
			local_list = getDefaultAppList();
			downloadedGames = getAppList(1);
		} else {
			dlist = getAppList(-1, uid);
		}
		if(dlist != null && dlist.size() > 0){
			// from and to are indexes into dlist. An index outside the list throws
			// IndexOutOfBoundsException.
			GaltenorAppInfo movedApp = dlist.get(from);
			// The copy is inserted first and then the old slot is removed, so the index math
			// differs by direction. Moving down: [A,B,C,D], from 1 to 2, add at 3 gives
			// [A,B,C,B,D], and remove(1) gives [A,C,B,D]. Moving up: from 2 to 0, add at 0 gives
			// [C,A,B,C,D], and remove(3) gives [C,A,B,D].
			if(from < to){
				dlist.add(to + 1, movedApp);  
				dlist.remove(from);
			}else{
				dlist.add(to,movedApp);
				dlist.remove(from+1);
			}
			// The order is saved before the other groups are appended, so the stored position
			// string covers only the reordered list. The uid for the key is taken from the first
			// element.
			if(uid == 0) {
				saveAppOrder(mContext, dlist);
			}
			if(local_list != null && local_list.size() > 0){
				dlist.addAll(local_list);
			}
			if(downloadedGames != null && downloadedGames.size()>0){
				dlist.addAll(downloadedGames);
			}
			// The combined list is written as the app list config for this uid.
			List<AppRecord> local_app_list = AppInfoConverter.toAppRecords(dlist);
			if(local_app_list != null &&local_app_list.size() > 0){
				VersionManager vm = VersionManager.getInstance();
				vm.writeAppListConfig(local_app_list,uid);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取appinfo，isArm64默认为false
	 * @param uid 账号id
	 * @param packageName 包名
	 */
	public GaltenorAppInfo findAppInfo(int searchType, int uid,
			String packageName) {
		return findAppInfo(searchType, uid, packageName, false);
	}

	/**
	 * @param uid 账号id
	 * @param packageName 包名
	 */
	public GaltenorAppInfo findAppInfo(int searchType, int uid,
			String packageName, boolean b64Bit) {
		// The file name depends on the account. uid 0 or below reads app_list.config, and uid 3
		// reads app_list3.config under the 32-bit or 64-bit config root.
		VersionManager vm = VersionManager.getInstance();
		vm.init(mContext);
		String name = "app_list.config";//应用列表
		if (uid > 0) {
			name = "app_list"+uid + ".config";
		}
		String configPath = vm.getCfgRootPath(b64Bit) + "game_res/3rd/config/" + name;
		DebugLog.log("InitialData", "getGaltenorAppInfo: configFileName = "
				+ configPath);
		// An empty package name returns null without any lookup. Otherwise the repository or the
		// parsed config is filtered to entries of that package, and the first one is returned.
		ArrayList<GaltenorAppInfo> searchList = TextUtils.isEmpty(packageName)? null:getCachedAppList(configPath, searchType, uid, packageName, b64Bit);
		if (searchList == null || searchList.isEmpty()) {
			return null;
		}
		return searchList.get(0);
	}
	
	/**
	 * 获取本地应用列表
	 * @return 应用列表
	 */
	public ArrayList<GaltenorAppInfo> getAllApps(){
		// Type -1 is the "all types" request that parseLocalConfig and the repository receive.
		return getAppList(-1);
	}

	/**
	 * 获取已下载的应用列表，uid为0
	 * @return 应用列表
	 */
	public ArrayList<GaltenorAppInfo> getAppList(int type
			){
		return getAppList(type,0);
	}
	
	/**
	 * 获取已下载的应用列表，已安装64位插件时合并64位列表并排序
	 * @return 应用列表
	 */
	public ArrayList<GaltenorAppInfo> getAppList(int type
			,int uid){
		// The 32-bit list always comes first. The 64-bit list is appended and the whole list
		// sorted only when the 64-bit plugin is installed, so without it the source order is kept.
		ArrayList<GaltenorAppInfo> approot = new ArrayList<GaltenorAppInfo>();
		ArrayList<GaltenorAppInfo> appListx64 = loadAppList(type, uid, false);
		approot.addAll(appListx64);
		if (Arm64Utils.isArm64PluginInstalled(mContext)) {
			ArrayList<GaltenorAppInfo> appListx64d = loadAppList(type, uid, true);
			approot.addAll(appListx64d);
			sortAppList(mContext, approot, uid);
	    }
		
		DebugLog.log("InitialData", "getMDownloadedAppList: " + approot.size()  + ", uid = " + uid);
		return approot;
	}
	
	/**
	 * Builds the same per-uid config path as findAppInfo and reads it through the
	 * repository-or-parse path without a package filter.
	 */
	public ArrayList<GaltenorAppInfo> loadAppList(int type, int uid, boolean isArm64) {
		VersionManager vm = VersionManager.getInstance();
		vm.init(mContext);
		String name = "app_list.config";
		if (uid > 0) {
			name = "app_list" + uid + ".config";
		}
		String path = vm.getCfgRootPath(isArm64) + "game_res/3rd/config/" + name;
		ArrayList<GaltenorAppInfo> appList = parseConfigAppList(path, type, uid, isArm64);
		return appList;
	}

	/**
	 * 按照保存的顺序排序，并保存排序结果
	 * @param ctx
	 * @param applist
	 * @param uid
	 */
	public static ArrayList<GaltenorAppInfo> sortAppList(final Context ctx, ArrayList<GaltenorAppInfo> applist, int uid){
		// Returns the list unchanged for a null context or an empty list, without touching the
		// saved order.
		if(ctx == null){
			return applist;
		}
		if(applist == null || applist.size() == 0){
			return applist;
		}
		// The stored value is the package names joined by ";", for example "com.b;com.a;", kept
		// per uid in the "app_position" preferences.
		final String appPosition = PrefsHelper.getString(ctx,
				"app_position", "app_position_string_64_" + uid, "");
		if(!TextUtils.isEmpty(appPosition)){

		    // Items are ordered by the character offset of their package name in the stored
		    // string, not by a list index; only the relative order of the offsets matters. Names
		    // not found sort after found ones, and Collections.sort is stable, so they keep their
		    // current order. Example: stored "b;a;", list [a,b,c] gives offsets 2, 0 and -1, and
		    // the result is [b,a,c].
		    Collections.sort(applist, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {
					return comparePosition((GaltenorAppInfo) o1, (GaltenorAppInfo) o2);
				}

				// one is the left item and other the right. The result is offset(one) minus
				// offset(other), so a smaller offset comes first. A null name on the right returns
				// -1 and a null name on the left returns 1.
				public int comparePosition(GaltenorAppInfo one, GaltenorAppInfo other) {
					String packageName1 = other.getAppPackageName();
		            if (packageName1 == null) {
		                return -1;
		            }

		            String packageName2 = one.getAppPackageName();
		            if (packageName2 == null) {
		                return 1;
		            }
		            // indexOf matches substrings, so a package name is found wherever it appears
		            // inside the string, including inside a longer name.
		            int index1 = appPosition.indexOf(packageName1);

		            if (index1 == -1) {
		                return appPosition.indexOf(packageName2) == -1 ? 0 : -1;
		            }

		            int index2 = appPosition.indexOf(packageName2);

		            if (index2 == -1) {
		                return 1;
		            }

		            return (index2 - index1);
				}

		    });
		}
		// The resulting order is written back even when nothing was stored, so new apps keep their
		// place at the end on the next sort.
		saveAppOrder(ctx, (List) applist, uid);
		return applist;
	}

	/**
	 * Writes the order only when the 64-bit plugin is installed and uid is 0 or more. Without the
	 * plugin, the stored order is never written by this method.
	 */
	public static void saveAppOrder(final Context ctx,
			final List<GaltenorAppInfo> applist, final int uid) {
		if (ctx == null) {
			return;
		}
		if(!Arm64Utils.isArm64PluginInstalled(ctx)){
			return;
		}
		if (uid < 0) {
			return;
		}
		{
			String appPosition = "";
			// Each package name is followed by ";". A list [com.x, com.y] becomes "com.x;com.y;",
			// and a null name is appended as the text "null".
			for(GaltenorAppInfo info:applist){
				appPosition += info.getAppPackageName() + ";";
			}
			PrefsHelper.putString(ctx, "app_position",
					"app_position_string_64_" + uid, appPosition);
		}
	}

	public static void saveAppOrder(final Context ctx,
			final List<GaltenorAppInfo> applist) {
		// A null or empty list is ignored, because the uid is read from the first element.
		if (applist == null || applist.size() <= 0) {
			return;
		}
		int uid = applist.get(0).getUid();//获取uid属性
		saveAppOrder(ctx, applist, uid);
	}

	/**
	 * 从保存的排序中删除对应的记录
	 * @param ctx
	 * @param info
	 */
	public static void removeFromOrder(Context ctx,
			GaltenorAppInfo info) {
		if (info == null) {
			return;
		}
		removeFromOrder(ctx, info.getAppPackageName(), info.getUid());
	}
	/**
	 * Removes every "package;" occurrence from the stored order of that uid. Nothing is written
	 * when the order is empty or does not contain the name.
	 */
	public static void removeFromOrder(Context ctx, String packageName, int uid) {
		if (ctx == null) {
			return;
		}
		if (uid < 0) {
			return;
		}
		String appPosition = PrefsHelper.getString(ctx,
				"app_position", "app_position_string_64_" + uid, "");
		if (TextUtils.isEmpty(appPosition)) {
			return;
		}
		if (appPosition.contains(packageName)) {
			appPosition = appPosition.replace(packageName + ";", "");
			PrefsHelper.putString(ctx, "app_position",
					"app_position_string_64_" + uid, appPosition);
		}
	}

	/**
	 * Reads the app_list.config under the default config root with the older parser, which keeps
	 * only entries of gtype 1 or 3.
	 */
	public ArrayList<GaltenorAppInfo> getDefaultAppList() {
		VersionManager vm = VersionManager.getInstance();
		vm.init(mContext);
		String configName = vm.getDefaultCfgRootPath() +
				"game_res/3rd/config/app_list.config";
		ArrayList<GaltenorAppInfo> approot = parseAppListConfig(configName);
        return approot;
	}

	/**
	 * Reads the whole file into one string, escapes bare '&', and pull-parses each "glist" tag.
	 * Entries that need no download and have gtype 1 or 3 become GaltenorAppInfo items, and
	 * entries of gtype 2 or 4 with a launchable installed package are removed from VersionManager.
	 * A final pass drops downloaded items whose adt is "0" or "3".
	 */
	private ArrayList<GaltenorAppInfo> parseAppListConfig(String configName){
		VersionManager vm = VersionManager.getInstance();
		vm.init(mContext);
		ArrayList<GaltenorAppInfo> approot = new ArrayList<GaltenorAppInfo>();
		File file = new File(configName);
		if(file.exists()){   //判断文件是否存在
			String configText="";
			InputStreamReader inputStreamReader;
			try {
				inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String line;
				try {
					while ((line = reader.readLine()) != null) {
						// Lines are joined without separators, so the XML text is parsed as a
						// single line.
						configText += line;
					}
					inputStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return approot;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return approot;
			}

			if (configText == null){
				return approot;
			}
			ByteArrayInputStream mByteArrayInputStream;
			try{
				if (configText.trim().equals("")){
					return approot;
				}
				String xmlText;
				// A bare '&' is not valid XML. If the text holds no "&amp;" at all, every '&' is
				// escaped. If it already holds one escaped '&', the text is taken as already
				// escaped and left as is.
				if(!configText.contains("&amp;")) {
					xmlText = configText.replaceAll("&", "&amp;");
				} else {
					xmlText = configText;
				}
				mByteArrayInputStream = new ByteArrayInputStream(xmlText.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				return approot;
			}
			XmlPullParser mXmlParser = Xml.newPullParser();
			mContext.getSharedPreferences("playTime", Context.MODE_PRIVATE);
			try {
				mXmlParser.setInput(mByteArrayInputStream, "UTF-8");
				int eventType = mXmlParser.getEventType();
				// After the first asset icon that cannot be opened, no further asset lookups are
				// tried for the rest of this file.
				boolean useAssetIcon = true;  //assets中无图标后不再读取
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {     
					case XmlPullParser.START_DOCUMENT:     
						break;     
					case XmlPullParser.START_TAG: 
						if (mXmlParser.getName().equalsIgnoreCase("glist")) {
							String gameId = mXmlParser.getAttributeValue(null, "gid");
							mXmlParser.getAttributeValue(null, "gver");
							String gameName = mXmlParser.getAttributeValue(null, "gname");
							String packageName = mXmlParser.getAttributeValue(null, "glib");
							String savePath = mXmlParser.getAttributeValue(null, "savepath");
							String gamepath = mXmlParser.getAttributeValue(null, "gpath");
							// A glist tag without gpath gets an empty gamepath below.
							if (gamepath != null) {
								gamepath = gamepath.replaceAll("&amp;", "&");
							}
							if (TextUtils.isEmpty(gamepath)) {
								gamepath = "";
							}
							String gameType = mXmlParser.getAttributeValue(null,"gtype");
							String patchState = mXmlParser.getAttributeValue(null, "patch");
							if (TextUtils.isEmpty(patchState)) {
								patchState = "";
							}
							String appSize = mXmlParser.getAttributeValue(null, "gsize");
							String omd5 = mXmlParser.getAttributeValue(null, "omd5");
							if (TextUtils.isEmpty(omd5)) {
								omd5 = "";
							}
							String dmd5 = mXmlParser.getAttributeValue(null, "dmd5");
							if (TextUtils.isEmpty(dmd5)) {
								dmd5 = "";
							}
							String dstate = mXmlParser.getAttributeValue(null, "dstatus");
							String flag = mXmlParser.getAttributeValue(null, "flag");
							String gtime = mXmlParser.getAttributeValue(null, "gtime");
							String gsid = mXmlParser.getAttributeValue(null, "gsid");
							String gfup = mXmlParser.getAttributeValue(null, "gfup");
							String adt = mXmlParser.getAttributeValue(null, "adt");
							String ad_path = mXmlParser.getAttributeValue(null, "adp");
							String ad_icon = mXmlParser.getAttributeValue(null, "getime");
							String promsg = mXmlParser.getAttributeValue(null, "promsg");
							String proic = mXmlParser.getAttributeValue(null, "proic");
							String gcid = mXmlParser.getAttributeValue(null, "gcid");
							String probability = mXmlParser.getAttributeValue(null, "probabity");
							if (TextUtils.isEmpty(probability)) {
								probability = "";
							}
							String tm = mXmlParser.getAttributeValue(null, "tm");
							if (TextUtils.isEmpty(tm)) {
								tm = "";
							}
							String notifymsg = mXmlParser.getAttributeValue(null, "notifymsg");
							if (TextUtils.isEmpty(notifymsg)) {
								notifymsg = "";
							}
							String notifytitle = mXmlParser.getAttributeValue(null, "notifytitle");
							if (TextUtils.isEmpty(notifytitle)) {
								notifytitle = "";
							}
							String nmd5 = mXmlParser.getAttributeValue(null, "nmd5");
							// A gtype that is not numeric is replaced by "4". A missing gtype
							// stays null, and such tags then produce no item.
							if (gameType != null) {
								try {
									Integer.parseInt(gameType);//判断数据正确性
								} catch (Exception e) {
									gameType = String.valueOf(4);
								}
							}
							// gcid defaults to 3 when it is missing or not a number.
							int cid = 3;
							try {
								cid = Integer.parseInt(gcid);
							} catch (Exception e) {
							}
							// gfup is normalised to "0" when missing or empty, so the later
							// parseInt for force update gets a number.
							if (gfup != null) {
								if (gfup.length() == 0)
									gfup = "0";
							} else { 
								gfup="0";
							}
							// Without gsid the game id is used. Either value must parse as a long
							// when the item is built.
							if (gsid == null) {
								gsid = gameId;
							}
							if (gameName != null) {
								gameName.replaceAll("&amp;", "&");
							}
							// When flag is missing or not numeric, flagInt keeps its default.
							// needdown can be true only when the flag attribute exists and bit
							// 0x10 is clear: flag "3" gives needdown true, and flag "16" gives
							// false.
							int flagInt = 0x103;
							if (flag != null) {
								try {
									flagInt = Integer.parseInt(flag);
								} catch (Exception e) {
								}
							}
							boolean needdown = flag != null && 0x10 != (flagInt & 0x10);
							String path = configName.substring(0, configName.lastIndexOf("/"));
							// Without savepath, the jar is assumed at
							// game_res/3rd/jar/<package>.jar under the hidden data directory.
							if (savePath == null || savePath.length() == 0) {//没有保存路径
								path.substring(0, path.lastIndexOf("/"));
								savePath = GameUtil.getHiddenDataDir(mContext) + "game_res/3rd/jar/" + packageName + ".jar";
								if (savePath != null) {
									new File(savePath).exists();
								}
							}
							// A missing dstatus means 3. A present one is parsed directly, so it
							// must be numeric.
							int downloadStatus = dstate != null ? Integer.parseInt(dstate) : 3;
							if (savePath != null) {
								boolean exists = new File(savePath).exists();
								// With the jar on disk and status 1, an entry is treated as
								// needing download only when it has no adt attribute.
								if (exists && downloadStatus == 1) {
									needdown = adt == null;
								}
							}
							if (!needdown) {
								String ppath = mXmlParser.getAttributeValue(null, "ppath");
								if (ppath != null) {
									new File(ppath).exists();
								}
								if (cacheEntries.containsKey(packageName)) {
									CacheEntry entry = cacheEntries.get(packageName);
									if (entry != null && entry.path != null) {
										new File(entry.path).exists();
									}
								}
								Bitmap icon = null;
								// An asset icon is read only when no jar exists at savePath. The
								// asset name takes ppath's extension: ppath ".../x.webp" looks up
								// icon/<package>.webp, and no ppath looks up icon/<package>.png.
								if (!(savePath != null && new File(savePath).exists()) && useAssetIcon) {
									String iconName = packageName + ".png";
									if (ppath != null && ppath.lastIndexOf(".") >= 0) {
										iconName = packageName + ppath.substring(ppath.lastIndexOf("."));
									}
									try {
										InputStream is = mContext.getResources().getAssets().open("icon/" + iconName);
										icon = BitmapFactory.decodeStream(is);
										is.close();
									} catch (IOException e) {
										useAssetIcon = false;
									}
								}
								String iconPath1 = mXmlParser.getAttributeValue(null, "ppath1");
								if (iconPath1 != null) {
									new File(iconPath1).exists();
								}
								// Entries of gtype 2 or 4 whose package is installed and
								// launchable are removed from VersionManager's list. Failures are
								// ignored.
								if (gameType != null
										&& (Integer.parseInt(gameType) == 2 || Integer.parseInt(gameType) == 4)) {
									try {
										if (mContext.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
											try {
												vm.removeGameByPackage(packageName);
											} catch (Exception e) {
											}
										}
									} catch (Exception e) {
									}
								}
								// Only gtype 1 and 3 produce items. Other types are parsed but
								// dropped.
								if (gameType != null
										&& (Integer.parseInt(gameType) == 1 || Integer.parseInt(gameType) == 3)) {
									GaltenorAppInfo info = new GaltenorAppInfo(mContext, packageName,
										gameName, icon, ppath, savePath, flag,
										gameType, gameId, Long.parseLong(gsid),
										adt, ad_path, ad_icon, promsg, proic);
									info.setCid(cid);
									try {
										// A missing or non-numeric gtime gives a play time of 0.
										info.setPlayTime(Integer.parseInt(gtime));
									} catch (Exception e) {
										info.setPlayTime(0);
									}
									info.setDownloadStatus(downloadStatus);
									info.setForceUpdate(Integer.parseInt(gfup) == 1);
									info.setProbabity(probability);
									info.setTm(tm);
									info.setNotifymsg(notifymsg);
									info.setNotifytitle(notifytitle);
									info.setDmd5(dmd5);
									info.setNmd5(nmd5);
									info.setOmd5(omd5);
									info.setPatch(patchState);
									info.setUrl(gamepath);
									info.iconPath1 = iconPath1;
									if (Integer.parseInt(gameType) == 3 || Integer.parseInt(gameType) == 1) {
										info.setPath(vm.getJarPath(packageName));
									}
									// For adt "0" with status 2, 4 or 6, progress comes from the
									// partial "<package>.jar.dload" beside savePath. With gsize
									// 2000 and a 500-byte file it is 25. Without a positive size
									// it is 100 if the file has any bytes and 0 otherwise. When
									// there is no partial file, progress stays -1 and is not set.
									if ("0".equals(adt)) {
										int progress = -1;
										// 需要计算进度
										if ((downloadStatus == 2 || downloadStatus == 4 || downloadStatus == 6)
												&& savePath != null) {

											File dfile = new File(savePath.substring(0, 
													savePath.lastIndexOf("/") + 1) + packageName+ ".jar.dload");
											if (dfile.exists()) {
												// 计算文件下载百分比
												if(appSize != null && appSize.length()>0 &&  Integer.parseInt(appSize) > 0) {
													progress = (int) (((float) dfile.length() / Integer.parseInt(appSize)) * 100.0f);
												} else {
													if (dfile.length() > 0) {
														progress=100;
													}else {
														progress=0;
													}
												}
											} else {
												DebugLog.log("InitialData", "parseAppListConfig savePath DS_ONGOING not exist gameLib = " + packageName);
											}
										}
										// The app size is recorded only when gsize is present and
										// not negative.
										if (appSize != null) {
											if(appSize.length() > 0 && Integer.parseInt(appSize) >= 0) {
												int mAppSize = Integer.parseInt(appSize);
												info.setAppSize(mAppSize);
											}
										}

										if (progress != -1) {
											info.setDownloadProgress(progress);
										}
									}
									if ("3".equals(adt)) {
										if (!TextUtils.isEmpty(gamepath)) {
											info.setUrl(gamepath);
										}
									}
									approot.add(info);
								}
							}
						}
						break;
					}
					// A read error while advancing is printed, and the loop goes on with the event
					// type it already had.
					try { 
						eventType = mXmlParser.next();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					mByteArrayInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Downloaded items (status 1) of any gtype but 5, with adt "0" or "3" and
				// non-empty type, id and package, are removed both from the result and from
				// VersionManager's app list.
				if (approot.size() > 0) {
					Iterator<GaltenorAppInfo> it = approot.iterator();
					while (it.hasNext()) {
						GaltenorAppInfo app = it.next();
						String appType = app.getGameType();
						int appStatus = app.getDownloadStatus();
						String appGsid = app.getGameId();
						String appPkg = app.getAppPackageName();
						String appFlag = app.getAdt();
						if(!TextUtils.isEmpty(appType) && !TextUtils.isEmpty(appGsid)
								&& !TextUtils.isEmpty(appPkg) && !TextUtils.isEmpty(appFlag) &&
								Integer.valueOf(appType).intValue() != 5 &&  appStatus == 1) {
							if ("0".equals(appFlag) || "3".equals(appFlag)) {
								it.remove();
								vm.removeFromAppList(appGsid, appPkg);
							}
						}
					}
				}
				return approot;
			} catch (XmlPullParserException e2) {
				e2.printStackTrace();
			}
		}
		return approot;
	}

	/**
	 * Full list for one config with no package filter, from the repository when it has data,
	 * otherwise parsed.
	 */
	ArrayList<GaltenorAppInfo> parseConfigAppList(String configName, int type, int uid, boolean isArm64) {
		return getCachedAppList(configName, type, uid, null, isArm64);
	}

	/**
	 * A non-null repository result, even an empty one, is returned as is. Only null falls back to
	 * parsing the file, with updateDb passed as true.
	 */
	ArrayList<GaltenorAppInfo> getCachedAppList(String configName, int type, final int uid, String libName, final boolean isArm64) {
		ArrayList<GaltenorAppInfo> fromDB = AppRepository.getInstance(mContext).getAppList(type, uid, libName, isArm64);
		if (fromDB != null) {
			return fromDB;
		}
		return parseLocalConfig(configName, type, uid, libName, isArm64, true);
	}

	/**
	 * Parses one app list config into visible items for the given type and uid, optionally only
	 * the tag whose glib equals libName. Each tag goes through import detection, save-path
	 * defaulting, the hide decision, status normalisation, icon resolution, duplicate handling and
	 * the count lookup. The kept items are then reordered by the shortcut priority preference.
	 */
	public ArrayList<GaltenorAppInfo> parseLocalConfig(String configName, int type, final int uid,
														  String libName, final boolean isArm64,
														  boolean updateDb) {
		final boolean specifiedPackage = !TextUtils.isEmpty(libName);
		SharedPreferences preferences = mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
		ArrayList<GaltenorAppInfo> approot = new ArrayList<>();
		ArrayList<GaltenorAppInfo> priorityapp = new ArrayList<>();
		ArrayList<String> gamelist = new ArrayList<String>();
		File file = new File(configName);
		// A 64-bit list is empty when the 64-bit plugin is not installed, whatever the file holds.
		if (isArm64) {
			if (!Arm64Utils.isArm64PluginInstalled(mContext)) {
				return approot;
			}
		}
		mIsNoData = true;
		GameUtil gu = GameUtil.getInstance();
		VersionManager vm = VersionManager.getInstance();
		gu.setContext(mContext);
		vm.init(mContext);
		DebugLog.log("InitialData", "parseLocalConfig:" + configName + " exists=" + file.exists());
		if (file.exists()) { // 判断文件是否存在
			String configText = readFileText(file);
			mContext.getPackageManager();
			if (configText == null) {
				// These early returns give an empty list and skip the priority cleanup and the
				// newInstalled update at the end.
				return priorityapp;
			}
			ByteArrayInputStream mByteArrayInputStream;
			try {
				if (configText.trim().equals("")) {
					return priorityapp;
				}
				String xmlText;
				// The same rule as in parseAppListConfig: '&' is escaped only when the text holds
				// no "&amp;" at all.
				if (!configText.contains("&amp;")) {
					xmlText = configText.replaceAll("&", "&amp;");
				} else {
					xmlText = configText;
				}
				mByteArrayInputStream = new ByteArrayInputStream(xmlText.getBytes());
			} catch (Exception e) {
				DebugLog.log("InitialData", "parseDownloadedAppListConfig e" + e);
				e.printStackTrace();
				return approot;
			}
			XmlPullParser mXmlParser = Xml.newPullParser();
			try {
				mXmlParser.setInput(mByteArrayInputStream, "UTF-8");
				int eventType = mXmlParser.getEventType();
				boolean useAssetIcon = true; // assets中无图标后不再读取
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if (mXmlParser.getName().equalsIgnoreCase("glist")) {
								String gameId = mXmlParser.getAttributeValue(null, "gid");
								String gameVersion = mXmlParser.getAttributeValue(null, "gver");
								String gameName = mXmlParser.getAttributeValue(null, "gname");
								String packageName = mXmlParser.getAttributeValue(null, "glib");
								if (specifiedPackage) {
									if (!libName.equals(packageName)) {
										// Leaves the switch for a tag of another package, so
										// parsing moves on to the next event.
										break;
									}
								}
								String savePath = mXmlParser.getAttributeValue(null, "savepath");
								String gamepath = mXmlParser.getAttributeValue(null, "gpath");
								// Here gpath must be present. A tag without it throws, and the
								// general catch at the end of parsing stops the loop and keeps the
								// items collected so far.
								gamepath = gamepath.replaceAll("&amp;", "&");
								String gameType = mXmlParser.getAttributeValue(null, "gtype");
								String patchState = mXmlParser.getAttributeValue(null, "patch");
								mXmlParser.getAttributeValue(null, "gsize");
								String omd5 = mXmlParser.getAttributeValue(null, "omd5");
								String dmd5 = mXmlParser.getAttributeValue(null, "dmd5");
								String dstate = mXmlParser.getAttributeValue(null, "dstatus");
								String flag = mXmlParser.getAttributeValue(null, "flag");
								String gtime = mXmlParser.getAttributeValue(null, "gtime");

								String gsid = mXmlParser.getAttributeValue(null, "gsid");
								String gfup = mXmlParser.getAttributeValue(null, "gfup");
								String adt = mXmlParser.getAttributeValue(null, "adt");
								String ffhPkg = mXmlParser.getAttributeValue(null, "ffhpkg");
								// The attribute counts when it is "true" in any case. Otherwise
								// the entry is treated as imported when savePath exists and lies
								// under the app data path of the package, or under the ffh data
								// path when ffhpkg is set.
								boolean importFromSdCard = Boolean.valueOf(mXmlParser.getAttributeValue(null, "importFromSdCard"));
								if (!importFromSdCard) {
									if (!TextUtils.isEmpty(savePath)) {
										if (TextUtils.isEmpty(ffhPkg)) {
											if (new File(savePath).exists()
													&& savePath.startsWith(Arm64Utils.getAppDataPath(mContext, packageName))) {
												importFromSdCard = true;
											}
										} else {
											boolean exists = new File(savePath).exists();
											DebugLog.log("InitialData", "parseDownloadedAppListConfig: exits = " + exists + ", " + savePath);
											if (exists && savePath.startsWith(Arm64Utils.getFfhAppDataPath(mContext, packageName, ffhPkg))) {
												importFromSdCard = true;
											}
										}
									}
								}
								DebugLog.log("InitialData", "parseDownloadedAppListConfig: savePath = " + savePath
										+ ", importFromSdCard = " + importFromSdCard + ", ffhPkg = " + ffhPkg);
								// The text "null" is treated like a missing gfup.
								if (gfup != null) {
									if (gfup.length() == 0 || "null".equals(gfup)) {
										gfup = "0";
									}
								} else {
									gfup = "0";
								}
								if (gsid == null) {
									gsid = gameId;
								}
								if (gameName != null) {
									gameName.replaceAll("&amp;", "&");
								}
								String path = configName.substring(0, configName.lastIndexOf("/"));
								// Default jar location is derived from the config path.
								// "/r/game_res/3rd/config/app_list.config" gives
								// "/r/game_res/3rd/jar/<package>.jar".
								if (savePath == null || savePath.length() == 0) {
									String parseJarPath = path.substring(0, path.lastIndexOf("/"));
									savePath = parseJarPath + "/jar/" + packageName + ".jar";
								}
								// 是否不显示该应用
								boolean hideApp;
								// When the jar is missing, a path with "/ready/" is retried
								// without that segment ("/a/ready/x.jar" becomes "/a/x.jar") and
								// is hidden only if that file is missing too. gtype 5 switches
								// savePath to the installed APK path. Any other type is hidden.
								if (savePath != null && !new File(savePath).exists()) { //游戏apk不存在
									if (savePath.contains("/ready/")) {//插件默认文件
										savePath = savePath.replace("/ready/", "/");
										hideApp = !new File(savePath).exists();
									} else if (gameType != null && Integer.parseInt(gameType) == 5) {
										hideApp = true;
										savePath = GameUtil.getInstance().getInstalledApkPath(packageName);
										if (savePath != null && new File(savePath).exists()) {
											// The plugin info file lives under the app's data dir
											// in gameplugins, with a "<uid>/" segment only for uid
											// above 0.
											String pluginInfoPath = mContext.getApplicationInfo().dataDir + "/gameplugins/"
													+ (uid > 0 ? uid + "/" : "") + packageName + "/PluginInfo";
											if (new File(pluginInfoPath).exists()
													|| vm.isCustomMulti(mContext, packageName, uid) || isArm64) {
												boolean fromActivity = mContext instanceof Activity;
												hideApp = false;
											}
										}
										// This check also shows the entry when dstatus is missing
										// or "8", or when gtype is exactly the text "5".
										if (hideApp && (dstate == null || dstate.equals(String.valueOf(8))
												|| TextUtils.equals(gameType, "5"))) {
											hideApp = false;
										}
									} else {
										DebugLog.log("InitialData", "parseDownloadedAppListConfig: " + savePath);
										hideApp = true;
									}
								} else if (gameType != null) {
									if (Integer.parseInt(gameType) >= 0 && Integer.parseInt(gameType) != type) {
										if (type != -1 || Integer.parseInt(gameType) == 5) {
											if (type != 1) {
												hideApp = false;
											} else if (Integer.parseInt(gameType) == 1) {
												hideApp = false;
											} else {
												hideApp = true;
											}
										} else {
											hideApp = true;
										}
									} else {
										hideApp = false;
									}
								} else {
									hideApp = false;
								}
								// For a concrete type (0 or more), any gtype other than type, or
								// adt "0", hides the entry, overriding the decision above.
								if (gameType != null && type >= 0) {
									if (Integer.parseInt(gameType) != type || "0".equals(adt)) {
										hideApp = true;
									}
								}
								// Bit 0x80 of flag lets a hidden entry be shown again when its
								// package has a launch intent.
								if (hideApp && flag != null) {
									if (128 == (Integer.parseInt(flag) & 0x80)) {
										try {
											if (mContext.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
												hideApp = false;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								// gtype 2 and 4 depend only on the installed package. They are
								// shown when launchable, and otherwise removed from VersionManager
								// and hidden. An exception here shows the entry.
								if (gameType != null) {
									if (Integer.parseInt(gameType) == 2 || Integer.parseInt(gameType) == 4) {
										try {
											if (mContext.getPackageManager().getLaunchIntentForPackage(packageName) == null) {
												vm.removeGameByPackage(packageName);
												hideApp = true;
											} else {
												hideApp = false;
											}
										} catch (Exception e) {
											e.printStackTrace();
											hideApp = false;
										}
									}
								}
								if (hideApp) {
									break;
								}

								// Any status other than 1, 5 or 8, or a missing one, is rewritten
								// to 1 in VersionManager (with the resolved savePath) and locally.
								if (dstate == null || !(Integer.parseInt(dstate) == 5 || Integer.parseInt(dstate) == 1
										|| Integer.parseInt(dstate) == 8)) {
									vm.updateGame(gameId, 1, savePath);
									dstate = "1";
								}
								if (gameType != null) {
									Integer.parseInt(gameType);
								}
								String ppath = mXmlParser.getAttributeValue(null, "ppath");
								String gcid = mXmlParser.getAttributeValue(null, "gcid");
								if (gcid != null) {
									Integer.parseInt(gcid);
								}
								String gnet = mXmlParser.getAttributeValue(null, "gnet");
								if (gnet != null) {
									Integer.parseInt(gnet);
								}
								if (patchState != null) {
									patchState.equals("1");
								}
								// ppath为网络地址时保留为图标下载地址
								String iconPath;
								// An http(s) ppath is kept as the icon download URL, and the icon
								// is expected at "<config parent>/icon/<package>.png". Any other
								// ppath is taken as the local icon path, and ppath is cleared so
								// that no download is requested.
								if (ppath != null && ppath.toLowerCase().startsWith("http")) {
									String configDir = configName.substring(0, configName.lastIndexOf("/"));
									iconPath = configDir.substring(0, configDir.lastIndexOf("/") + 1) + "icon/" + packageName + ".png";
								} else {
									iconPath = ppath;
									ppath = null;
								}

								Bitmap xappIcon = null;
								if (iconPath == null || !new File(iconPath).exists()) {
									try {
										if (!TextUtils.isEmpty(iconPath)) {
											// An icon path of "0" marks a reset custom icon. The
											// cache entry is dropped, and the config's ppath is
											// rewritten to the default icon path under the hidden
											// resource directory.
											if ("0".equals(iconPath)) {
												// 自定义图标被重置，改回默认图标路径
												if (cacheEntries.containsKey(packageName)) {
													cacheEntries.remove(packageName);
												}
												if (!TextUtils.isEmpty(packageName)) {
													iconPath = VersionManager.getInstance().getHiddenResDir()
															+ "game_res/3rd/icon/" + packageName + ".png";
													Map<String, String> attrs = new HashMap<>();
													attrs.put("ppath", iconPath);
													VersionManager.getInstance().updateAppConfig(gameId, packageName, attrs, uid, isArm64);
													DebugLog.log("InitialData", "custom icon reset = " + iconPath);
												}
											} else if (!iconPath.contains(File.separator)) {
												xappIcon = DeviceViewHelper.loadIconBitmap(mContext, iconPath);
											}
										}
									} catch (Exception e) {
									}
								}
								if (xappIcon == null) {
									if (cacheEntries.containsKey(packageName)) {
										CacheEntry entry = cacheEntries.get(packageName);
										if (entry != null && entry.path != null) {
											new File(entry.path).exists();
										}
									}
								}
								if (xappIcon == null) {
									// When the jar exists and no cached icon file is present yet,
									// SmtServService is asked to check cached icons. No bitmap is
									// set in that case.
									if (savePath != null && new File(savePath).exists()) {
										String cacheIconPath = vm.getHiddenResDir() + "game_res/3rd/icon/" + packageName + ".png";
										DebugLog.log("InitialData", "iconPath = " + iconPath);
										if (!new File(cacheIconPath).exists()) {
											Intent intent = new Intent(mContext, SmtServService.class);
											intent.setAction(mContext.getPackageName() + ".action_check_cache_icon");
											mContext.startService(intent);
										}
									} else if (useAssetIcon) {
										String iconName = packageName + ".png";
										if (iconPath != null && iconPath.lastIndexOf(".") >= 0) {
											iconName = packageName + iconPath.substring(iconPath.lastIndexOf("."));
										}
										try {
											InputStream is = mContext.getResources().getAssets().open("icon/" + iconName);
											xappIcon = BitmapFactory.decodeStream(is);
											is.close();
										} catch (IOException e) {
											useAssetIcon = false;
										}
									}
								}
								// Still no icon but a download URL: a download request service
								// intent is sent to this app's package. It needs numeric gtype and
								// patch values.
								if (xappIcon == null && ppath != null) {
									// 请求下载图标
									Intent intent = new Intent(mContext.getPackageName() + ".action.downloadcomp");
									intent.putExtra("gameid", gameId);
									intent.putExtra("version", gameVersion);
									intent.putExtra("gamename", gameName);
									intent.putExtra("gamelib", packageName);
									intent.putExtra("urlpath", gamepath);
									intent.putExtra("gametype", Integer.parseInt(gameType));
									intent.putExtra("savePath", savePath);
									intent.putExtra("patch", Integer.parseInt(patchState) == 1);
									intent.putExtra("omd5", omd5);
									intent.putExtra("dmd5", dmd5);
									intent.putExtra("autodl", false);
									intent.putExtra("iconurl", ppath);
									intent.setPackage(mContext.getPackageName());
									mContext.startService(intent);
								}
								// gtype 2 takes the icon of the installed package from
								// PackageManager, replacing any bitmap found above.
								if (Integer.parseInt(gameType) == 2) {
									PackageManager pm = mContext.getPackageManager();
									xappIcon = GameUtil.drawableToBitmap(pm.getApplicationInfo(packageName,
											PackageManager.GET_META_DATA).loadIcon(pm));
								}
								GaltenorAppInfo info = new GaltenorAppInfo(mContext, packageName, gameName,
										xappIcon, iconPath, savePath, flag,
										gameType, gameId, Long.parseLong(gsid));
								info.setPlayTime(Integer.parseInt(gtime));
								info.setDownloadStatus(Integer.parseInt(dstate));
								info.setForceUpdate(Integer.parseInt(gfup) == 1);
								info.setBelongFfhPkg(ffhPkg);
								info.setImportFromSdCard(importFromSdCard);

								// 同包名的单开项已存在时不再添加
								Iterator<GaltenorAppInfo> iterator = approot.iterator();
								boolean duplicated = false;
								try {
									while (iterator.hasNext()) {
										GaltenorAppInfo other = iterator.next();
										if (packageName.equals(other.getAppPackageName())
												&& other.getGameType() != null && gameType != null
												&& Integer.parseInt(gameType) == 1
												&& Integer.parseInt(other.getGameType()) == 1) {
											if (Integer.parseInt(gameId) < 100000
													&& Integer.parseInt(other.getGameId()) > 10000) {
												iterator.remove();
												continue;
											}
											if (Integer.parseInt(gameId) >= 100000
													&& Integer.parseInt(other.getGameId()) < 10000) {
												duplicated = true;
												break;
											}
										}
									}
								} catch (Exception e) {
								}

								mContext.getSharedPreferences("platform",
										(Build.VERSION.SDK_INT < 11) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
										.getBoolean("newInstalled", false);
								if (!duplicated) {
									boolean isCustomMulti = vm.isCustomMulti(mContext, packageName, uid);
									info.setUid(uid);
									info.setArm64(isArm64);
									info.setSafe(isCustomMulti);
									// Unread counts are looked up by "<package>_<uid>", for
									// example "com.x_2", and default to 0.
									String key = packageName + "_" + uid;
									all.clear();
									all.putAll(counts);
									all.putAll(msgCnt);
									Integer count = all.get(key);
									DebugLog.log("InitialData", "parseDownloadedAppListConfig: key = " + key + ", msgCnt = " + count);
									if (count != null) {
										info.count = count;
									} else {
										info.count = 0;
									}
									approot.add(info);
									DebugLog.log("InitialData","parseDownloadedAppListConfig: detail = " + info.toString());
								}
							}
							break;
					}
					eventType = mXmlParser.next();
				} // while

				mByteArrayInputStream.close();
			} catch (XmlPullParserException e2) {
				e2.printStackTrace();
				DebugLog.log("InitialData","invalid xml deleted");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The preference holds entries "id:name:state" joined by ";". Only entries with exactly
		// three parts count, and state "1" marks the item as new.
		String priorityIds = preferences.getString("pref_key_shortcut_game_list_priority", null);
		if (approot.size() > 0) {
			String[] priorityarr = null;
			if (priorityIds != null && priorityIds.length() > 0) {
				priorityarr = priorityIds.split(";");
			}

			// Marks items already placed so that each item is taken by at most one priority entry.
			boolean[] filledPriorityApps = new boolean[approot.size()];
			for (int j = 0; priorityarr !=null && j < priorityarr.length; j++) {
				String[] idNameState = priorityarr[j].split(":");
				if (idNameState != null && idNameState.length == 3) {
					String id = idNameState[0];
					boolean newTag = idNameState[2].equals("1") ? true : false;
					for (int i = 0; i < approot.size() && id != null; i++) {
						GaltenorAppInfo app = approot.get(i);
						// Matching is by prefix: the stored id only has to start with the entry's
						// game id. Each item takes the first matching entry not yet taken, so id
						// "12" can match an entry with id "1" first.
						if (!filledPriorityApps[i] && app.getGameId() != null
								&& id.startsWith(app.getGameId())) {
							app.setNew(newTag);
							priorityapp.add(app);
							filledPriorityApps[i] = true;
							break;
						}
					}
				}
			}

			// Items without a priority entry follow the prioritised ones in parse order. Priority
			// "5:a:0;2:b:1" over items [2,3,5] gives [5,2,3], and item 2 is marked new.
			if(approot.size() != priorityapp.size()) {
				for (int i = 0; i < approot.size(); i++) {
					GaltenorAppInfo tempApp = approot.get(i);
					if(!filledPriorityApps[i]) {
						priorityapp.add(tempApp);
					}
				}
			}
		}

		// A stored priority list that matched nothing while the config file exists is cleared.
		if (priorityapp.size() == 0 && priorityIds != null
				&& priorityIds.length() > 0 && file.exists()) {
			SharedPreferences.Editor peditor = preferences.edit();
			peditor.putString("pref_key_shortcut_game_list_priority", "");
			peditor.commit();
		}

		// reinstallForNew runs only for a non-empty gamelist while the stored context is an
		// Activity. Otherwise the newInstalled flag is set right away.
		if (gamelist.size() > 0 && mContext instanceof Activity) {
			reinstallForNew(gamelist);
		} else {
			mContext.getSharedPreferences("platform",
					(Build.VERSION.SDK_INT < 11) ? Context.MODE_PRIVATE
							: Context.MODE_MULTI_PROCESS).edit().putBoolean(
					"newInstalled", true).commit();
		}

		if (priorityapp.size() > 0) {
			mIsNoData = false;
		}
		return priorityapp;
	}

	/**
	 * Lines are joined without separators. Any read error returns what was read so far, which is
	 * "" when nothing was read.
	 */
	private String readFileText(File file) {
		String content = "";
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(
					new FileInputStream(file), "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line;
			while ((line = reader.readLine()) != null) {
				content += line;
			}
			inputStreamReader.close();
			return content;
		} catch (Exception e) {
			DebugLog.log("InitialData", "e=" + e);
		}
		return content;
	}

	private void reinstallForNew(final ArrayList<String> gamelist) {
		reinstallForNew(gamelist, 0);
	}
	
	/**
	 * reinstallUids holds one bit per uid (uid 3 is bit 8). A call is skipped only while a run is
	 * active and that uid's bit is set. The worker thread clears the bit and the running flag when
	 * it ends.
	 */
	private void reinstallForNew(final ArrayList<String> gamelist, final int uid) {
		DebugLog.log("InitialData", "reinstallForNew loaded = " + GameUtil.isPtLoaded() + ", uids = " + uid);
		if ((reinstalling)  && (reinstallUids >> uid & 1) == 1) {
			return;
		} else {
			reinstallUids |= (1 << uid);
		}

		reinstalling = true;
		new Thread() {
			public void run() {
				if (gamelist != null) {
					{
						for (String glib : gamelist) {
							GameUtil.setNeverRemind(glib, true);
						}
					}
					// Every package is started for every uid from 0 up to the stored maximum uid.
					// A pass is retried, up to 5 attempts 1.5 s apart, when the platform is not
					// loaded yet or some package started for no uid.
					int maxMapSize = PlatSdk.loadMaxUid(mContext) + 1;
					boolean exception = true;
					for (int i = 0; i < 5 && exception; i++) {
						exception = false;
						if (GameUtil.isPtLoaded()) {
							for (String glib : gamelist) {
								boolean started = false;
								for (int uid = 0; uid < maxMapSize; uid++) {
									started |= PlatSdk.getInstance().startAppForUid(mContext, glib, false, uid);
								}
								// Packages are marked never-remind before starting and unmarked
								// afterwards, both per package and once more for all of them when
								// the attempts end.
								GameUtil.setNeverRemind(glib, false);
								if (!started) {
									exception = true;
								}
							}
						} else {
							exception = true;
						}
						if (exception) {
							DebugLog.log("InitialData", "reinstallForNew "+exception);
							try {
								Thread.sleep(1500);
							} catch (Exception e) {
							}
						}
					}
					{
						for (String glib : gamelist) {
							GameUtil.setNeverRemind(glib, false);
						}
					}
					if (mContext != null) {
						// A broadcast with the downloading state is sent so that listeners of the
						// app-list action refresh.
						Intent broadcast = new Intent(mContext.getPackageName()+VersionManager.dlistActionSuffix);
						broadcast.putExtra("type", VersionManager.STATE_DOWNLOADING);
						mContext.sendBroadcast(broadcast);
					}
				}
				mContext.getSharedPreferences("platform", (Build.VERSION.SDK_INT < 11) ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS).edit().putBoolean("newInstalled", true).commit();
				reinstalling = false;
				reinstallUids &= (~(1 << uid));
			}
		}.start();
	}

	/**
	 * 加载非内置的jar包
	 *
	 * @param jarPath  jar包名称
	 * @param jarSize  jar包大小
	 */
	public void loadDynamicJar(String jarPath, String jarSize){
		DebugLog.log("InitialData", Thread.currentThread().getName()+"thread start loadDynamicJar: load = " + jarPath+", "+jarSize);
		if(checkJarVersion(mContext, jarPath)){
			loadDynamicJarFile(mContext, jarPath, jarSize, null);
		}
		DebugLog.log("InitialData", Thread.currentThread().getName()+"thread end loadDynamicJar: load = " + jarPath+", "+jarSize);
	}

	/**
	 * 加载非内置的jar包
	 *
	 * @param jarPath  jar包名称
	 * @param jarSize  jar包大小
	 * @param confuseable  解密jar
	 */
	public void loadDynamicJar(String jarPath, String jarSize, Confuseable confuseable){
		loadDynamicJarFile(mContext, jarPath, jarSize, confuseable);
	}

	/**
	 * "plugin" and "illegal" are only prepared and registered with the asset manager. Every other
	 * identifier, and null, is also added to the class loader.
	 */
	public void loadDynamicJarFile(Context context, String identifing, String jarSize, Confuseable confuseable) {
		Log.d("InitialData", "start loadDynamicJar: jarPath = " + identifing);
		String jarPath = prepareJar(context, identifing, jarSize, confuseable);
		Log.d("InitialData", "end loadDynamicJar: jarPath = " + jarPath + ", " + identifing);

		if (identifing == null ||
				!("plugin".equals(identifing) || "illegal".equals(identifing))) {
			DebugLog.log("InitialData", "start loadDynamicJar: load addJarToClassLoaderList "+identifing+", "+jarPath);
			File file = new File(jarPath);
			addToClassLoader(context, identifing, jarPath, file);
			DebugLog.log("InitialData", "end loadDynamicJar: load addJarToClassLoaderList "+identifing);
		}
	}

	/**
	 * 准备jar文件并把资源加入资源管理器
	 * @param context
	 * @param identifing
	 * @param jarSize
	 * @param confuseable
	 * @return jar路径
	 */
	public String prepareJar(Context context, String identifing, String jarSize, Confuseable confuseable) {
		// The jar's assets are registered only when an application context exists, under the asset
		// file name InitFactory gives for the identifier.
		String jarPath = loadAssetJarPath(context, identifing, confuseable);
		if (context.getApplicationContext() != null) {
			DynamicJarLoader.addAssetsDirToAssetsManager(context, identifing, new File(jarPath),
					InitFactory.getSdkAssetFileName(identifing));
		}
		return jarPath;
	}

	/**
	 * Decides which jar file to use for an identifier. The cached copy is
	 * "<dataDir>/.platformcache/<id>.jar". Its recorded version "<id>_version" (default -1) is
	 * compared with the manifest meta-data version (uiversion) and with GameUtil's current
	 * version. The cached copy is used while it exists and its version is not older than the
	 * current one. Otherwise the path switches to "tmp/<id>/" under the same cache directory.
	 */
	public static String loadAssetJarPath(Context context, String identifing, Confuseable confuseable) {
		if (platformPrefs == null) {
			platformPrefs = context.getSharedPreferences("platform", (Build.VERSION.SDK_INT<11)?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);
		}
		String dirPath = context.getApplicationInfo().dataDir+ File.separatorChar+".platformcache";
		File file = new File(dirPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		String jarFileName = identifing + ".jar";

		String jarPath = dirPath + File.separatorChar + jarFileName;

		File jarFile = new File(jarPath);
		boolean aExists = jarFile.exists();

		GameUtil gameUtil = GameUtil.getInstance();
		gameUtil.setContext(context);
		// The current version text must be numeric, or parseInt throws out of this method.
		int currentVersion = Integer.parseInt(gameUtil.getCurrentVersion(identifing));
		String jarDirPath = context.getApplicationInfo().dataDir + File.separatorChar + ".platformcache" + File.separatorChar
				+ "tmp" + File.separatorChar + identifing;
		File file2 = new File(jarDirPath);

		DebugLog.log("InitialData", "loadAssetDir: aExists = " + aExists+", file2Exists = "+file2.exists());

		File fileApkDir = new File(getApkDir(context));
		if (!fileApkDir.exists() || !fileApkDir.isDirectory()) {
			fileApkDir.mkdirs();
		}

		int onlyVersion = Integer.parseInt(platformPrefs.getString(identifing + "_version", "-1"));

		int uiversion = getCompVersion(context,identifing);

		// With no cached jar, the asset is copied only when the manifest version is positive and
		// the asset exists. The copy is decoded in place when a Confuseable is given, and its
		// version is recorded.
		if (!aExists) {//不存在
			if (uiversion > 0 && existsInAssets(context, identifing, jarFileName)) {
				//先拷贝到文件夹
				try {
					InputStream is = context.getAssets().open(mapAssetFileName(jarFileName));
					OutputStream os = new FileOutputStream(jarFile);
					byte[] buffer = new byte[1024];
					int len = is.read(buffer);
					while (len > 0) {
						os.write(buffer, 0, len);
						len = is.read(buffer);
					}
					os.flush();
					is.close();
					os.close();
					if (confuseable != null) {
						confuseable.decode(jarFile.getPath(), jarFile.getPath());
					}

					//为jar添加权限
					aExists = jarFile.exists();
					String command = "chmod 755 " + jarFile;
					Runtime runtime = Runtime.getRuntime();
					DebugLog.log("InitialData", "loadAssetDir: command = " + command +", exists = "+aExists);
					runtime.exec(command);
					platformPrefs.edit().putString(identifing + "_version", String.valueOf(uiversion)).commit();
					if (identifing != null && identifing.equals("plugin")) {
						SharedPreferences sp = context.getSharedPreferences("feature_all",
								Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
						String path = sp.getString("current_plugin_path", "");
						// The plugin path is set when none is stored or the bundled version is
						// newer than the current one. The version file is written only when no
						// current version exists (0 or below).
						if (path.length() == 0 || uiversion > currentVersion) {
							sp.edit().putString("current_plugin_path", jarPath).commit();
							if (currentVersion <= 0) {
								GameUtil.saveVersionToFileByKey(context, String.valueOf(uiversion), "plugin");
							}
						}
					} else if (identifing != null && identifing.equals("illegal")){
						SharedPreferences sp = context.getSharedPreferences("feature_all",
								Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
						Set<String> pluginNames = sp.getStringSet("pluginList", new HashSet<String>());
						if (!pluginNames.contains(identifing)) {
							pluginNames.add(identifing);
							sp.edit().putStringSet("pluginList", pluginNames).commit();
						}
						String keyPath = "current_plugin_path_" + identifing;
						String path = sp.getString(keyPath, "");
						if (path.length() == 0 || uiversion > currentVersion) {
							sp.edit().putString(keyPath, jarPath).commit();
							if (currentVersion <= 0) {
								GameUtil.saveVersionToFileByKey(context, String.valueOf(uiversion), identifing);
							}
						}
					}
					onlyVersion = uiversion;
				} catch (IOException e) {
					DebugLog.e("InitialData", "loadAssetDir IOException: " + identifing + " don't exit in assets");
				}
			}
		} else{
			// An existing jar is deleted when its recorded version is older than the manifest
			// version or the asset is gone. For example, recorded 3 and manifest 5 deletes it, so
			// the tmp path is used below.
			boolean assetsExist = existsInAssets(context, identifing, jarFileName);

			//删除jar文件逻辑
			if(onlyVersion < uiversion) {
				Log.e("delete", "版本号改变，删除已存在文件");
				jarFile.delete();
			} else if (!assetsExist) {
				Log.e("delete", "版本号改变，删除已存在文件");
				jarFile.delete();
			}
			aExists = jarFile.exists();

			// With the asset gone and the recorded version not newer, the manifest version is
			// recorded as current.
			if (!assetsExist && onlyVersion <= uiversion) {
				platformPrefs.edit().putString(identifing + "_version", String.valueOf(uiversion)).commit();
				onlyVersion = uiversion;
			}
		}
		if (onlyVersion < uiversion) {
			onlyVersion = uiversion;
		}
		DebugLog.e("InitialData", identifing + "Version:" + uiversion + "    " + identifing + "_version:" + onlyVersion + "    current_"+identifing+"_version:" + currentVersion);
		// With a Confuseable, the mapped tmp file is decoded into "<id>.jar" in the same tmp
		// directory, and that path is returned.
		if (onlyVersion<currentVersion || !aExists) {
			jarPath = jarDirPath + File.separatorChar + mapAssetFileName(identifing + ".jar");//alipay.jar对应yap.cfg
			File file1 = new File(jarPath);
			if (confuseable != null) {
				// 解密到同目录下的jar文件
				jarPath = jarDirPath + File.separatorChar + identifing + ".jar";
				confuseable.decode(file1.getPath(), jarPath);
				File jarfile=new File(jarPath);
				String command = "chmod 755 " + jarfile;
				Runtime runtime = Runtime.getRuntime();
				try {
					runtime.exec(command);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// When the tmp source is missing, the manifest version is saved as the version for
			// this identifier.
			if (!file1.exists()) {
				DebugLog.log("InitialData", "loadAssetDir current not exits identifing = " + identifing + ", current_jar_version = " + currentVersion);
				GameUtil.saveVersionToFileByKey(context,String.valueOf(uiversion), identifing);
			}
		}
		DebugLog.log("InitialData", "loadAssetDir identifing = " + identifing + ", jarPath = " + jarPath);
		return jarPath;
	}

	/**
	 * 检查assets目录下是否存在指定文件
	 * @param context
	 * @param tag
	 * @param uas
	 * @return
	 */
	private static boolean existsInAssets(Context context, String tag, String uas) {
		boolean result = true;
		try {
			InputStream is = context.getAssets().open(mapAssetFileName(uas));
			is.close();
		} catch (IOException e) {
			result = false;
			Log.e("InitialData", tag + ".jar not exist in asset");
		}

		return result;
	}

	/**
	 * 检查assets中是否缺少组件资源
	 * @param context
	 * @param identifing
	 * @return
	 */
	public static boolean checkAssetsNeedLoad(Context context, String identifing) {
		if (context != null && context.getApplicationContext() != null) {
			boolean result = true;
			InputStream is = null;
			AssetManager assetManager = context.getApplicationContext().getAssets();
			try {
				String name = InitFactory.getSdkAssetFileName(identifing);
				if (TextUtils.isEmpty(name)) {
					return false;
				}
				is = assetManager.open(name);
				DebugLog.log("InitialData", "heckAssetsNeedLoad: "+is+", "+identifing+", "+name+", "+Thread.currentThread().getName());
			} catch (IOException e) {
				result = true;
				e.printStackTrace();
				return result;
			} catch (Exception e) {
				result = true;
				e.printStackTrace();
				return result;
			}

			// An open call that gives null is treated like a missing asset.
			result = is == null;
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			return result;
		} else {
			DebugLog.d("InitialData", "checkAssetsNeedLoad: context is null or applicationContext is null");
			return false;
		}
	}

	/**
	 * One fixed jar name, compared without case, is stored in assets under the name "yap.cfg".
	 * Every other name passes through unchanged.
	 */
	private static String mapAssetFileName(String uas) {
		DebugLog.log("InitialData", "file:"+uas+"   " + "alipay.jar");
		if ("alipay.jar".equalsIgnoreCase(uas)) {//alipay.jar在assets中保存为yap.cfg
			uas = "yap.cfg";
		}
		return uas;
	}

	/**
	 * Does nothing when the jar file is missing. Native libraries go to "lib_<id>" beside the jar,
	 * and Reflecting.mClassLoader is set from the context once and then reused.
	 */
	private void addToClassLoader(Context context, String identifing, String jarPath, File file) {
		if (file.exists()) {
			boolean hackUtilexist = false;
			final String parent = file.getParent();
			final String lib_path = parent + "/lib_" + identifing;
			{
				File dir = new File(lib_path);
				if (!dir.exists() || !dir.isDirectory()) {
					dir.mkdirs();
				}

				ClassLoader classLoader = context.getClassLoader();
				DebugLog.log("InitialData", "mClassLoader = " + Reflecting.mClassLoader);
				if (Reflecting.mClassLoader == null) {
					Reflecting.mClassLoader = classLoader;
				}

				Class hackUtilClass = Reflecting.getClass("com.galtenor.kxqp.pay.util.HackUtil");
				int sdkInt = Build.VERSION.SDK_INT;
				DebugLog.log("InitialData", "HackUtil = " + hackUtilClass + ", sdkInt = " + sdkInt);
				if (classLoader != null) {
					// The mode is detected by whether the parent class loader can load
					// ImageLoaderUtil. If it can, the jar is added through
					// addJarToClassLoaderList, otherwise through addJarToClassLoader.
					ClassLoader parentLoader = classLoader.getParent();
					if (parentLoader != null) {
						try {
							Class imgLoaderUtilClass = Class.forName(
									"com.galtenor.kxqp.util.ImageLoaderUtil", false, parentLoader);
							if (imgLoaderUtilClass != null) {
								hackUtilexist = true;
							}
						} catch (Exception e) {

							//app单开模式
							Log.i("InitialData", "app mode");
							hackUtilexist = false;
						}
					}
				}
				boolean isAlipay = TextUtils.equals(identifing, "alipay");
				boolean isGdtNew = TextUtils.equals(identifing, "gdtnew");
				boolean needLoad = isAlipay || isGdtNew;
				DebugLog.log("InitialData", "needLoad = " + needLoad);

				// 需要时把org.apache.http.legacy.boot.jar加入父类加载器
				if(hackUtilexist && sdkInt >= 28 && needLoad) {
					String bootPath = "/system/framework/org.apache.http.legacy.boot.jar";
					File bootClass = new File(bootPath);
					DebugLog.log("InitialData", "addJarToClassLoaderList: "+bootClass.exists());
					boolean isContains = false;
					if (bootClass.exists() && classLoader.getParent() != null && classLoader.getParent().toString() != null) {
						isContains = classLoader.getParent().toString().contains(bootPath);
						DebugLog.log("InitialData", "ClassLoader = " + "contains = " + isContains);
						if (!isContains) {
							Reflecting.invokeMethod(
									new Class[] {String.class, String.class, String.class, ClassLoader.class
											, boolean.class, boolean.class},
									new Object[] {bootPath, parent, null, classLoader, false, true},
									"addJarToClassLoaderList",
									hackUtilClass);
						}
					}
				}

				DebugLog.log("InitialData", "addJarToClassLoaderList: "+ hackUtilexist + ", " + jarPath + ", " +parent+", "+lib_path+", "+ Thread.currentThread().getName()+", "+ (Reflecting.mClassLoader != null? Integer.valueOf(Reflecting.mClassLoader.hashCode()):null));

				if (hackUtilexist) {
					Reflecting.invokeMethod(
							new Class[] {String.class, String.class, String.class, ClassLoader.class
									, boolean.class, boolean.class},
							new Object[] {jarPath, parent, lib_path, classLoader, false, true},
							"addJarToClassLoaderList",
							hackUtilClass);
				} else {
					Reflecting.invokeMethod(
							new Class[] {String.class, String.class, String.class, ClassLoader.class
									, boolean.class, boolean.class},
							new Object[] {jarPath, parent, lib_path, classLoader, false, true},
							"addJarToClassLoader",
							hackUtilClass);
				}
			}
		}
	}

	/**
	 * Reads an int from the app's manifest meta-data under the key ListUtil.capitalize(libName)
	 * followed by "Version". A missing key gives the Bundle default of 0, and errors such as
	 * missing meta-data are logged and give 0.
	 */
	public static int getCompVersion(Context ctx, String libName)
	{
		int version = 0;
		String str = ListUtil.capitalize(libName);
		String versionName = str + "Version";
		try
		{
			String pageName = ctx.getPackageName();
			PackageManager packageManager = ctx.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pageName, PackageManager.GET_META_DATA);
			return applicationInfo.metaData.getInt(versionName);
		} catch (Exception e)
		{
			DebugLog.log("InitialData", "getCompVersion e:" + e);
		}
		return version;
	}

	/**
	 * Fills cacheEntries once from cache_list.config, keyed by glib. It returns at once while a
	 * load is running or when the cache already holds entries. Because cacheLoading is a plain
	 * flag, two callers that check it at the same moment can both parse.
	 */
	private void parseAppDetails(){

		if (cacheLoading) {
			return;
		}
		VersionManager vm = VersionManager.getInstance();
		vm.init(mContext);
		String cgnName = vm.getDefaultCfgRootPath() +"game_res/3rd/config/cache_list.config";
		File cgn = new File(cgnName);
		if (cacheEntries.size() > 0) {
			return;
		}
		cacheLoading = true;
		if (cgn.exists()) { // 判断文件是否存在
			String cxmlText = readFileText(cgn);
			mContext.getPackageManager();
			ByteArrayInputStream mByteArrayInputStream;
			try {
				if (cxmlText == null || cxmlText.trim().equals("")) {
					cacheLoading = false;
					return;
				}
				mByteArrayInputStream = new ByteArrayInputStream(cxmlText.getBytes());
			} catch (Exception e) {
				DebugLog.log("InitialData", "parseAppDetails e" + e);
				e.printStackTrace();
				cacheLoading = false;
				return;
			}
			XmlPullParser mXmlParser = Xml.newPullParser();
			try {
				mXmlParser.setInput(mByteArrayInputStream, "UTF-8");
				int eventType = mXmlParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (mXmlParser.getName().equalsIgnoreCase("glist")) {
							String gameVersion = mXmlParser.getAttributeValue(null, "gver");
							String gameVerName = mXmlParser.getAttributeValue(null, "gvname");
							String gameName = mXmlParser.getAttributeValue(null, "gname");
							String packageName = mXmlParser.getAttributeValue(null,"glib");
							mXmlParser.getAttributeValue(null, "savepath");
							String ppath = mXmlParser.getAttributeValue(null, "ppath");
							String flagText = mXmlParser.getAttributeValue(null, "flag");
							int verCode;
							int flag;
							// A non-numeric gver makes both the version and the flag 0, even when
							// flag itself is valid.
							try {
								verCode = Integer.parseInt(gameVersion);
								try {
									flag = Integer.parseInt(flagText);
								} catch (Exception e) {
									flag = 0;
								}
							} catch (Exception e) {
								verCode = 0;
								flag = 0;
							}
							CacheEntry entry = new CacheEntry(packageName, gameName, verCode, gameVerName, ppath, flag);
							cacheEntries.put(packageName, entry);
						}
						break;
					}
					eventType = mXmlParser.next();
				}
				mByteArrayInputStream.close();
			} catch (XmlPullParserException e2) {
				e2.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cacheLoading = false;
	}

	/**
	 * Guards parseAppDetails against a second load while one is still parsing.
	 */
	private boolean cacheLoading = false;
	/**
	 * Synchronized because the IO thread fills it while list parsing on other threads reads and
	 * removes entries.
	 */
	private Map<String, CacheEntry> cacheEntries = Collections.synchronizedMap(new HashMap<String, CacheEntry>());
	/**
	 * One cache_list.config entry. Its path is read as an icon fallback candidate, and an entry is
	 * removed when a custom icon is reset.
	 */
	class CacheEntry {
		public String libName;
		public String gameName;
		public int version;
		public String versionName;
		public String path;
		public int flag;
		
		public CacheEntry(String libName, String gameName, int version,
				String versionName, String path, int flag) {
			super();
			this.libName = libName;
			this.gameName = gameName;
			this.version = version;
			this.versionName = versionName;
			this.path = path;
			this.flag = flag;
		}
		
	}

	private boolean reinstalling = false;
	private int reinstallUids = 0;

	private static SharedPreferences platformPrefs;

	/**
	 * Initialises GameJNI through GameUtil before building "<dataDir>/apk".
	 */
	private static String getApkDir(Context c) {
		GameUtil.initJni(GameJNI.a());
		StringBuffer buf = new StringBuffer(c.getApplicationInfo().dataDir);
		buf.append(File.separator);
		buf.append("apk");
		String appPath = buf.toString();
		return appPath;
	}

	/**
	 * Jars are gated only after an app update, meaning the first installed APK version is lower
	 * than the current one. Then each listed name needs a minimum jar version, and "gdtnew2" and
	 * "gdtTemplet" are checked against the "gdtnew" version. For example, a gdtnew version of 78
	 * returns false. Names not listed are accepted.
	 */
	public static boolean checkJarVersion(Context context, String jarPath) {
		int firstApkVersion = DualaidApkInfoUser.getFirstApkVersion(context);
		int currentApkVersion = DualaidApkInfoUser.getCurrentApkVersion(context);
		DebugLog.log("InitialData", "loadDynamicJar: firstApkVersion = " + firstApkVersion
				+ ", " + jarPath+", "+currentApkVersion);
		boolean needCheckJarStatus = firstApkVersion < currentApkVersion;
		DebugLog.log("InitialData", "loadDynamicJar: needCheckJarStatus = " + needCheckJarStatus + "," + jarPath);
		if (needCheckJarStatus) {
			int jarVersion;
			switch (jarPath) {
				case "gdtnew":
				case "gdtTemplet":
				case "gdtnew2":
					jarVersion = GameUtil.getRalJarVersion(context, "gdtnew");
					DebugLog.log("InitialData", "getFactoryByType: gdtnewJarVersion = " + jarVersion);
					if (jarVersion < 79) {
						return false;
					}
					break;
				case "jrttnew":
					jarVersion = GameUtil.getRalJarVersion(context, "jrttnew");
					DebugLog.log("InitialData", "getFactoryByType: jrttNewJarVersion = " + jarVersion);
					if (jarVersion < 46) {
						return false;
					}
					break;
				case "bd":
					jarVersion = GameUtil.getRalJarVersion(context, "bd");
					DebugLog.log("InitialData", "getFactoryByType: bdJarVersion = " + jarVersion);
					if (jarVersion < 53) {
						return false;
					}
					break;
				case "juhe":
					jarVersion = GameUtil.getRalJarVersion(context, "juhe");
					DebugLog.log("InitialData", "getFactoryByType: juheJarVersion = " + jarVersion);
					if (jarVersion < 15) {
						return false;
					}
					break;
				case "cbx":
					jarVersion = GameUtil.getRalJarVersion(context, "cbx");
					DebugLog.log("InitialData", "getFactoryByType: cbxJarVersion = " + jarVersion);
					if (jarVersion < 8) {
						return false;
					}
					break;
				case "cooperative":
					jarVersion = GameUtil.getRalJarVersion(context, "cooperative");
					DebugLog.log("InitialData", "getFactoryByType: flsVersion = " + jarVersion);
					if (jarVersion < 2) {
						return false;
					}
					break;
				case "meishu":
					jarVersion = GameUtil.getRalJarVersion(context, "meishu");
					DebugLog.log("InitialData", "getFactoryByType: meishuVersion = " + jarVersion);
					if (jarVersion < 4) {
						return false;
					}
					break;
				case "jiayin":
					jarVersion = GameUtil.getRalJarVersion(context, "jiayin");
					DebugLog.log("InitialData", "getFactoryByType: jiaYinVersion = " + jarVersion);
					if (jarVersion < 2) {
						return false;
					}
					break;
				case "mimo":
					jarVersion = GameUtil.getRalJarVersion(context, "mimo");
					DebugLog.log("InitialData", "getFactoryByType: miMoVersion = " + jarVersion);
					if (jarVersion < 6) {
						return false;
					}
					break;
			}
		}
		return true;
	}
}
