/*
 * Holds the description of an app of the virtual space in public fields: its provider authority,
 * names and component class, space type, uid key, pool, table and account details, run type and
 * display options, plus a manager component and start settings. The class has no behaviour. Its
 * two constructors fill different subsets of the fields and share the five identity fields
 * authority, appName, packageName, className and uidKey.
 */
package com.galtenor.app;

/**
 * What a task on an app of the virtual space is about: where the app comes from (authority,
 * package, class, space and uid), how it is run and how it is shown. AppItem adds its state.
 */
public class AppTaskListener {
    public String authority;
    public String appName;
    public String packageName;
    public String className;
    public int iconResId;
    public int spaceType;
    /**
     * Kept as a String key; both constructors fill it from their parameter named uid.
     */
    public String uidKey;
    public String scheme;
    public long appPoolId;
    public String tableName;
    public String computerHashcode;
    public String accountName;
    public String md5;
    public int runType;
    public boolean isUsed;
    public String orientation;
    public String permission;
    public String originalPackage;
    public boolean isClassify;
    public int isHidePackage;
    public String categoryname;
    public String currency;
    public String managerPkg;
    public String managerCls;
    public int appAction;
    public int isReProcessPool;
    public int startType;

    /**
     * Leaves all fields at their Java defaults for callers that set them one by one.
     */
    public AppTaskListener() {
    }

    /**
     * Sets every field except managerPkg, managerCls, appAction, isReProcessPool and startType,
     * which keep their defaults of null or 0.
     */
    public AppTaskListener(String authority, String appName, String packageName,
                           String className, int iconResId, int spaceType, String uid, String scheme, long appPoolId,
                           String tableName, String computerHashcode, String accountName, String md5, int runType,
                           boolean isUsed, String orientation, String permission, String originalPackage, boolean isClassify,
                           int isHidePackage, String categoryname, String currency) {
        this.authority = authority;
        this.appName = appName;
        this.packageName = packageName;
        this.className = className;
        this.iconResId = iconResId;
        this.spaceType = spaceType;
        this.uidKey = uid;
        this.scheme = scheme;
        this.appPoolId = appPoolId;
        this.tableName = tableName;
        this.computerHashcode = computerHashcode;
        this.accountName = accountName;
        this.md5 = md5;
        this.runType = runType;
        this.isUsed = isUsed;
        this.orientation = orientation;
        this.permission = permission;
        this.originalPackage = originalPackage;
        this.isClassify = isClassify;
        this.isHidePackage = isHidePackage;
        this.categoryname = categoryname;
        this.currency = currency;
    }

    /**
     * Sets only the five shared identity fields plus the manager component and start fields;
     * everything else, such as iconResId, spaceType, appPoolId and runType, stays 0, false or
     * null.
     */
    public AppTaskListener(String authority, String appName, String packageName, String className, String uid,
                           String managerPkg, String managerCls, int appAction, int isReProcessPool, int startType) {
        this.authority = authority;
        this.appName = appName;
        this.packageName = packageName;
        this.className = className;
        this.uidKey = uid;
        this.managerPkg = managerPkg;
        this.managerCls = managerCls;
        this.appAction = appAction;
        this.isReProcessPool = isReProcessPool;
        this.startType = startType;
    }
}
