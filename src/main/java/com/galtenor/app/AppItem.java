/*
 * Holds everything the app keeps about one app: identity, version, file and icon locations, and
 * download, install and display state, all as public fields that callers read and write directly.
 * Two constructors pass their arguments straight to AppTaskListener. The third fills the item from
 * a download-list entry and copies each value into every field that names the same thing. The
 * getters then fall back from one field to another, so a caller gets a value whichever constructor
 * built the item.
 */
package com.galtenor.app;

import android.graphics.drawable.Drawable;

public class AppItem extends AppTaskListener {
	 
	public int iconResId;
	public Drawable icon;

	// identity and source of the app
	public String id;
	public String appId;
	public String gameId;
	public String name;
	public String label;
	public String alias;
	public String pkgName;
	public String gameLib;
	public String versionName;
	public String versionCode;
	public String versionTag;
	public String category;
	public String channel;
	public String tag;
	public String remark;
	public String description;
	public int source;
	public int type;
	public int engineType;
	public int engineIndex;
	public int armFlag;
	public int uid;
	public int userId;
	public int flags;
	public int rank;
	public int priority;
	public int localFlag;

	// where its files and pictures are
	public String path;
	public String apkPath;
	public String dataDir;
	public String iconPath;
	public String iconUrl;
	public Drawable iconDrawable;
	public String url;
	public String pkgUrl;
	public String downloadUrl;
	public String sourceUrl;
	public String extraUrl;

	// download, install and display state
	public String size;
	public String count;
	public String enabled;
	public String lastUpdate;
	public String sortKey;
	public String sortLetters;
	public String indexLetter;
	public int status;
	public int state;
	public int progress;
	public int downloadState;
	public int downloadStatus;
	public long downloadedSize;
	public int installState;
	public long installTime;
	public boolean isInstalled;
	public boolean isNew;
	public boolean isUpdating;
	public boolean hasUpdate;
	public boolean hidden;
	public boolean locked;
	public boolean selected;
	public boolean importing;
	public String extra;
	public String extraData;
	public String extraInfo;
	
	public AppItem(){
		 
	}
	
	/**
	 * Passes every argument unchanged to the superclass and sets none of this class's own fields.
	 * Label, pkgName, gameLib and path therefore stay null, and getLabel and getPkgName fall back
	 * to the inherited appName and packageName.
	 */
	public AppItem(String authority, String appName, String packageName, 
			String className, int iconResId, int spaceType, String uid, String scheme, long appPoolId, 
			String tableName, String computerHashcode, String accountName, String md5, int runType, 
			boolean isUsed, String orientation, String permission, String originalPackage, boolean isClassify,
			int isHidePackage, String categoryname, String currency) {
		
		super(authority, appName, packageName, className, iconResId, spaceType, uid, scheme, appPoolId, 
				tableName, computerHashcode, accountName, md5, runType, 
			 isUsed, orientation, permission, originalPackage, isClassify, isHidePackage, categoryname, currency);

	}
	
	
	/**
	 * Like the constructor above, it only forwards to the superclass. The fields declared here
	 * keep their defaults: null, 0 or false.
	 */
	public AppItem(String authority, String appName, String packageName, 
			String className, String uid, String manager_pkg, String manager_cls, 
			int appaction, int isReProcessPool, int statrType){
			
		super(authority, appName, packageName, className, uid, manager_pkg, manager_cls,
				appaction, isReProcessPool, statrType);
	}
	
	/**
	 * An app to add: id, version name, size, name and package, where it comes from (source),
	 * its status, download progress and type.
	 */
	public AppItem(String id, String versionName, String size, String name, String packageName,
			int source, int status, int progress, int type) {
		// The id goes into both id and appId.
		this.id = id;
		this.appId = id;
		this.versionName = versionName;
		this.size = size;
		// The name goes into name, label and the inherited appName, so getLabel returns it
		// whichever field it reads first.
		this.name = name;
		this.label = name;
		this.appName = name;
		// The package goes into packageName, pkgName and gameLib, so getPkgName, getPackageName
		// and getGameLib all agree for items built here.
		this.packageName = packageName;
		this.pkgName = packageName;
		this.gameLib = packageName;
		this.source = source;
		this.status = status;
		this.progress = progress;
		this.type = type;
	}

	public String getLabel() {
		// Tries label, then name, then the inherited appName. For example, with label null and
		// name "Chess" it returns "Chess". It returns null only when all three are null.
		return label != null ? label : name != null ? name : appName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPkgName() {
		// Falls back to the inherited packageName when pkgName was never set, as it isn't by the
		// two forwarding constructors.
		return pkgName != null ? pkgName : packageName;
	}

	public String getPackageName() {
		return getPkgName();
	}

	/** The key the item's icon is cached and stored under: the icon url, else its package. */
	public String getIconKey() {
		// An empty icon url counts as missing. For example, iconUrl "" with pkgName "a.b" gives
		// the key "a.b".
		return iconUrl != null && iconUrl.length() > 0 ? iconUrl : getPkgName();
	}

	public String getGameLib() {
		// Goes through gameLib, then pkgName, then packageName, so the first non-null of the three
		// wins.
		return gameLib != null ? gameLib : getPkgName();
	}

	public String getPath() {
		// Uses path if it is set and apkPath otherwise. Returns null when neither is set.
		return path != null ? path : apkPath;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getSortKey() {
		return sortKey;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public void setIndexLetter(String indexLetter) {
		this.indexLetter = indexLetter;
	}

	public void setImporting(boolean importing) {
		this.importing = importing;
	}
	
}
