/*
 * Holds the data for one entry in the game list: identity, file paths, icons, download and install
 * state, patch checksums and advertising fields. It can be passed between Android components as a
 * Parcelable and written with Java serialization. The Parcel constructor and writeToParcel walk
 * the same fields in the same order, while the bitmap icons are transient and several flags are
 * left out of the Parcel. Besides field accessors, a copy constructor clones a subset of fields,
 * isShortcut decodes one bit from the numeric flag string, and setIndex turns missing install
 * indexes into "0".
 */
package com.galtenor.kxqp.platforms;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 游戏列表应用信息类
 */
public class GaltenorAppInfo implements Parcelable, Serializable {

    /**
     * Numeric status codes; DEFAULT_STATUS equals the zero that every int field holds until it is
     * set.
     */
    public static final int INSTALLING_STATUS = 2;
    public static final int WAITTING_INSTALL_STATUS = 1;
    public static final int DEFAULT_STATUS = 0;
    /**
     * Public key-name constants; their string values are the keys themselves, so renaming a value
     * changes the key.
     */
    public static final String APP_COUNT = "pref_key_app_count";
    public static final String APP_SHORTCUT_COUNT = "pref_key_app_shortcut_count";
    public static final String APP_SHORTCUT_CHANGED = "pref_key_shortcut_changed";
    public static final String APP_SHORTCUT_INSTALLED = "pref_key_shortcut_installed";
    public static final String APP_SHORTCUT_GAME_LIST_PRIORITY = "pref_key_shortcut_game_list_priority";
    public static final String APP_SHORTCUT_GAME_NEVER_REMIND = "pref_key_shortcut_games_never_remind";

    private String appPackageName; // app's package name
    private String appName; // app's name
    /**
     * Transient, so Java serialization skips the bitmap; it is also not written to a Parcel, so a
     * restored object has a null icon until setIcon is called.
     */
    private transient android.graphics.Bitmap appIcon;
    private String iconPath; // app's icon path
    private String path; // app's file path
    private String flag; // app's flag
    private String gameType; // this app belongs to the game type
    private String gameId; // app's game ID
    /**
     * The only long in the Parcel layout, written with writeLong and read with readLong.
     */
    private long sortId; // app's sortID
    private boolean isNew=false; // wheather new app
    /**
     * Exposed through getAppSize/setAppSize; as an int it holds at most Integer.MAX_VALUE, unlike
     * the long fileSize.
     */
    private int size;
    private int downloadStatus; // download status
    /**
     * Accessed through getDownloadProgress and setDownloadProgress despite the field's spelling.
     */
    private int downloadProress;
    private int playTime; // played times
    private boolean forceUpdate;//是否强制更新，true为强制更新，false为不强制更新。
    /**
     * A boolean, so only false or true is stored; it travels in the Parcel as byte 0 or 1.
     */
    private boolean isPreToList=false; // 0-后期,1-预定义
    private int waitInstall; //等待安装状态 默认为0
    private int uid;//应用的唯一识别码, 启动界面id
    private boolean isAnima; //是否显示动画
    private String url; //第一次没有现成包的时候的下载路径
    private String probabity; //APK渲染提示后启动游戏的概率
    private String tm; //APK渲染最长等待时长，没有APK渲染提示时使用
    private String notifymsg; //APK渲染提示消息显示框的内容
    private String notifytitle; //APK渲染提示消息显示框的标题
    private String dmd5; //游戏对应的快启补丁文件md5
    private String nmd5; //游戏最新完整游戏包的md5
    private String omd5; //游戏现有完整游戏包的md5
    private String patch; //快启补丁的下载地址
    private String type; //标识游戏类型
    private String subType;
    /**
     * Not written to a Parcel, so it returns to 0 after a Parcel round trip.
     */
    private int tag;//大区标签
    /**
     * Starts at 1, so canLongClickRemove is true until another value is set; field initializers
     * like this one also run in the Parcel and copy constructors, so this value returns after
     * unparcelling.
     */
    private int longClickRemove=1;//长按是否移除,0 不显示移除 1 显示。
    /**
     * Starts at 0, so isVipRemove is false until it is set to 1; not parcelled, so it also returns
     * to 0 after unparcelling.
     */
    private int vipRemove=0;//会员游戏标签是否移除，0 不显示移除 1 显示。
    /**
     * Public fields such as this one are read and written directly as well as through the
     * accessors below.
     */
    public int appType;//游戏文件类型,0:apk,1:fpk
    public int cid;
    public String adt;
    public String adp;
    public boolean rename;
    public String getime;
    public String promsg;
    public String proic;
    public int advIconIndex;
    public int count;
    public boolean withPlugin;//是否需要插件
    /**
     * Transient like appIcon, and also left out of the Parcel and the copy constructor.
     */
    public transient android.graphics.Bitmap appIcon1;
    public String iconPath1;
    /**
     * adType, fileSize and fileMd5 are neither parcelled nor copied by the copy constructor; they
     * keep their values only under Java serialization.
     */
    public int adType;//广告类型
    public long fileSize;//游戏大小(byte)
    public String fileMd5;//本地游戏md5值
    /**
     * Normally set through setIndex, which replaces null, empty or "null" with "0"; the Parcel
     * constructor assigns it directly, so a null written to a Parcel comes back as null.
     */
    private String index;//安装索引
    private boolean isArm64;//是否是64位apk
    private boolean isRalArm64;//真正的是否是64位apk
    private boolean safe;//是否是安全的
    private String belongFfhPkg;//App属于哪个分身
    private boolean importFromSdCard;//是否是从SD卡导入
    /**
     * Not transient, so Java serialization keeps it, but the Parcel does not.
     */
    private boolean isRunning;

    public int getWaitInstall() {
        return waitInstall;
    }

    public void setWaitInstall(int waitInstall) {
        this.waitInstall = waitInstall;
    }

    /**
     * Leaves every field at its declared default; the context argument is not stored.
     */
    public GaltenorAppInfo(Context context) {
    }

    /**
     * Delegates the shared fields to the ten-argument constructor, then adds the five
     * advertising-related strings; context is passed along but never kept.
     */
    public GaltenorAppInfo(Context context, String appPackageName,
                              String appName, android.graphics.Bitmap appIcon, String iconPath,
                              String path, String flag, String gameType, String gameId,
                              long sortId,String adt,String adp,String getime,String promsg,String proic) {
        this(context, appPackageName, appName, appIcon, iconPath, path, flag,
                gameType, gameId, sortId);
        this.adp = adp;
        this.adt = adt;
        this.getime = getime;
        this.promsg = promsg;
        this.proic = proic;
    }

    /**
     * Sets only identity, icon, path, flag, type, id and sort fields; all others keep their
     * declared defaults.
     */
    public GaltenorAppInfo(Context context, String appPackageName, String appName,
                              android.graphics.Bitmap appIcon, String iconPath, String path, String flag,
                              String gameType, String gameId, long sortId) {
        this.appPackageName = appPackageName;
        this.appName = appName;
        this.appIcon = appIcon;
        this.iconPath = iconPath;
        this.path = path;
        this.flag = flag;
        this.gameType = gameType;
        this.gameId = gameId;
        this.sortId = sortId;
    }

    public boolean isImportFromSdCard() {
        return importFromSdCard;
    }

    public void setImportFromSdCard(boolean importFromSdCard) {
        this.importFromSdCard = importFromSdCard;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; one read out of order shifts
     * every later value. The bitmaps, tag, longClickRemove, vipRemove, adType, fileSize, fileMd5
     * and isRunning are not read, so they keep their declared defaults.
     */
    protected GaltenorAppInfo(Parcel in) {
        appType = in.readInt();
        cid = in.readInt();
        adt = in.readString();
        adp = in.readString();
        // Booleans arrive as one byte, and any non-zero byte reads back as true.
        rename = in.readByte() != 0;
        getime = in.readString();
        promsg = in.readString();
        proic = in.readString();
        advIconIndex = in.readInt();
        count = in.readInt();
        withPlugin = in.readByte() != 0;
        gameId = in.readString();
        appPackageName = in.readString();
        appName = in.readString();
        iconPath = in.readString();
        iconPath1 = in.readString();
        path = in.readString();
        flag = in.readString();
        gameType = in.readString();
        isNew = in.readByte() != 0;
        size = in.readInt();
        downloadStatus = in.readInt();
        downloadProress = in.readInt();
        playTime = in.readInt();
        sortId = in.readLong();
        forceUpdate = in.readByte() != 0;
        isPreToList = in.readByte() != 0;
        waitInstall = in.readInt();
        uid = in.readInt();
        isAnima = in.readByte() != 0;
        url = in.readString();
        probabity = in.readString();
        tm = in.readString();
        notifymsg = in.readString();
        notifytitle = in.readString();
        dmd5 = in.readString();
        nmd5 = in.readString();
        omd5 = in.readString();
        patch = in.readString();
        type = in.readString();
        subType = in.readString();
        index = in.readString();
        isArm64 = in.readByte() != 0;
        isRalArm64 = in.readByte() != 0;
        safe = in.readByte() != 0;
        belongFfhPkg = in.readString();
        importFromSdCard = in.readByte() != 0;
    }

    /**
     * Copies a subset of fields: size, forceUpdate, waitInstall, isNew, url, the md5 and patch
     * strings, type, index, the arm64 and safe flags and others are not copied and start at their
     * defaults. The icon field refers to the same Bitmap object as the source.
     */
    public GaltenorAppInfo(GaltenorAppInfo galtenorAppInfo){
        this.appPackageName = galtenorAppInfo.getAppPackageName();
        this.appName = galtenorAppInfo.getAppName();
        this.appIcon = galtenorAppInfo.getAppIcon();
        this.iconPath = galtenorAppInfo.getAppIconPath();
        this.path = galtenorAppInfo.getPath();
        this.flag = galtenorAppInfo.getFlag();
        this.gameType = galtenorAppInfo.getGameType();
        this.gameId = galtenorAppInfo.getGameId();
        this.sortId = galtenorAppInfo.getSortId();
        this.playTime = galtenorAppInfo.getPlayTime();
        this.downloadStatus = galtenorAppInfo.getDownloadStatus();
        this.downloadProress = galtenorAppInfo.getDownloadProgress();

        this.appType = galtenorAppInfo.appType;
        this.cid = galtenorAppInfo.cid;
        this.adp = galtenorAppInfo.adp;
        this.adt = galtenorAppInfo.adt;
        this.getime = galtenorAppInfo.getime;
        this.promsg = galtenorAppInfo.promsg;
        this.proic = galtenorAppInfo.proic;
        this.isPreToList = galtenorAppInfo.isPreToList;
        this.uid = galtenorAppInfo.uid;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public String getBelongFfhPkg() {
        return belongFfhPkg;
    }

    public void setBelongFfhPkg(String belongFfhPkg) {
        this.belongFfhPkg = belongFfhPkg;
    }

    public String getGetime() {
        return getime;
    }

    public void setGetime(String getime) {
        this.getime = getime;
    }

    public String getProic() {
        return proic;
    }

    public void setProic(String proic) {
        this.proic = proic;
    }

    public String getPromsg() {
        return promsg;
    }

    public void setPromsg(String promsg) {
        this.promsg = promsg;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getAdt() {
        return adt;
    }

    public void setAdt(String adt) {
        this.adt = adt;
    }

    public String getAdp() {
        return adp;
    }

    public void setAdp(String adp) {
        this.adp = adp;
    }

    /**
     * 设置游戏ID
     */
    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    /**
     * 获取游戏ID
     */
    public String getGameId() {
        return this.gameId;
    }

    /**
     * 获取游戏类型
     */
    public String getGameType() {
        return this.gameType;
    }

    /**
     * 设置应用包名
     */
    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    /**
     * 获取应用包名
     */
    public String getAppPackageName() {
        return this.appPackageName;
    }

    /**
     * 获取应用名
     */
    public String getAppName() {
        return this.appName;
    }

    /**
     * 设置应用名称
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * 获取应用图标
     */
    public android.graphics.Bitmap getAppIcon() {
        return this.appIcon;
    }

    /**
     * 获取应用图标路径
     */
    public String getAppIconPath() {
        return this.iconPath;
    }

    /**
     * 获取游戏Path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * 设置游戏Path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 是否是快捷方式
     */
    public boolean isShortcut() {
        // A null flag counts as a shortcut.
        if (this.flag == null) {
            return true;
        }
        // Every non-digit character is stripped and the remaining digits are parsed as a decimal
        // int whose 256 bit decides; e.g. "f257" gives 257, and 257 & 256 = 256, so true, while
        // "255" gives false. An empty flag returns false. A non-empty flag must keep at least one
        // digit and fit in an int, or Integer.parseInt throws NumberFormatException.
        if (this.flag != null && this.flag.length() > 0
                && (Integer.parseInt(this.flag.replaceAll("[^0-9]", "")) & 256) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取应用图标路径
     */
    public String getIconPath() {
        // Returns the same field as getAppIconPath.
        return this.iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setIcon(android.graphics.Bitmap appIcon) {
        this.appIcon = appIcon;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isNewApp() {
        return this.isNew;
    }

    public int getDownloadStatus() {
        return this.downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadProgress() {
        return this.downloadProress;
    }

    public void setDownloadProgress(int downloadProress) {
        this.downloadProress = downloadProress;
    }

    public int getPlayTime() {
        return this.playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public String getFlag() {
        return this.flag;
    }

    public long getSortId() {
        return this.sortId;
    }

    public boolean getForceUpdate() {
        return this.forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * return game's size
     */
    public int getAppSize() {
        return this.size;
    }


    public void setAppSize(int size) {
        this.size = size;
    }

    public boolean isPreToList() {
        return isPreToList;
    }

    public void setPreToList(boolean preToList) {
        isPreToList = preToList;
    }

    /**
     * 获取每个app的唯一识别码
     */
    public int getUid() {
        return uid;
    }

    /**
     * 设置每个app的唯一识别码
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    public boolean isAnima() {
        return isAnima;
    }

    public void setIsAnima(boolean anima) {
        isAnima = anima;
    }

    /**
     * 第一次没有现成包的时候的下载路径
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * APK渲染提示后启动游戏的概率
     */
    public String getProbabity() {
        return probabity;
    }

    public void setProbabity(String probabity) {
        this.probabity = probabity;
    }

    /**
     * APK渲染最长等待时长，没有APK渲染提示时使用
     */
    public String getTm() {
        return tm;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }

    /**
     * APK渲染提示消息显示框的内容
     */
    public String getNotifymsg() {
        return notifymsg;
    }

    public void setNotifymsg(String notifymsg) {
        this.notifymsg = notifymsg;
    }

    /**
     * APK渲染提示消息显示框的标题
     */
    public String getNotifytitle() {
        return notifytitle;
    }

    public void setNotifytitle(String notifytitle) {
        this.notifytitle = notifytitle;
    }

    /**
     * 游戏对应的快启补丁文件md5
     */
    public String getDmd5() {
        return dmd5;
    }

    public void setDmd5(String dmd5) {
        this.dmd5 = dmd5;
    }

    /**
     * 游戏最新完整游戏包的md5
     */
    public String getNmd5() {
        return nmd5;
    }

    public void setNmd5(String nmd5) {
        this.nmd5 = nmd5;
    }

    /**
     * 游戏现有完整游戏包的md5
     */
    public String getOmd5() {
        return omd5;
    }

    public void setOmd5(String omd5) {
        this.omd5 = omd5;
    }

    /**
     * 快启补丁的下载地址
     */
    public String getPatch() {
        return patch;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLongClickRemove(int longClickRemove){
        this.longClickRemove = longClickRemove;
    }

    /**
     * True only when the stored value is exactly 1; 0 or any other number gives false.
     */
    public boolean canLongClickRemove(){
        return longClickRemove==1;
    }

    public void setVipRemove(int vipRemove) {
        this.vipRemove = vipRemove;
    }

    /**
     * True only for the value 1, so the default 0 gives false.
     */
    public boolean isVipRemove() {
        return vipRemove == 1;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        // null, "" and the literal text "null" all become "0", so getIndex then returns "0"; other
        // strings, such as " " or "3", are stored as given.
        if(index == null || "".equals(index) || "null".equals(index)) {
            index = "0";
        }
        this.index = index;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public boolean isArm64() {
        return isArm64;
    }

    public void setArm64(boolean arm64) {
        isArm64 = arm64;
    }

    /**
     * 真正的是否是64位apk
     */
    public boolean isRalArm64() {
        return isRalArm64;
    }

    public void setRalArm64(boolean ralArm64) {
        isRalArm64 = ralArm64;
    }

    public boolean getSafe() {
        return safe;
    }

    public void setSafe(boolean safe){
        this.safe = safe;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return this.tag;
    }

    @Override
    public String toString() {
        // Prints every field, including those left out of the Parcel; the bitmaps appear through
        // Bitmap.toString, not their pixels.
        return "GaltenorAppInfo{" +
                "appType=" + appType +
                ", cid=" + cid +
                ", adt='" + adt + '\'' +
                ", adp='" + adp + '\'' +
                ", rename=" + rename +
                ", getime='" + getime + '\'' +
                ", promsg='" + promsg + '\'' +
                ", proic='" + proic + '\'' +
                ", advIconIndex=" + advIconIndex +
                ", count=" + count +
                ", withPlugin=" + withPlugin +
                ", gameId='" + gameId + '\'' +
                ", appPackageName='" + appPackageName + '\'' +
                ", appName='" + appName + '\'' +
                ", appIcon=" + appIcon +
                ", iconPath='" + iconPath + '\'' +
                ", appIcon1=" + appIcon1 +
                ", iconPath1='" + iconPath1 + '\'' +
                ", path='" + path + '\'' +
                ", flag='" + flag + '\'' +
                ", gameType='" + gameType + '\'' +
                ", isNew=" + isNew +
                ", size=" + size +
                ", downloadStatus=" + downloadStatus +
                ", downloadProress=" + downloadProress +
                ", playTime=" + playTime +
                ", sortId=" + sortId +
                ", forceUpdate=" + forceUpdate +
                ", isPreToList=" + isPreToList +
                ", waitInstall=" + waitInstall +
                ", uid=" + uid +
                ", isAnima=" + isAnima +
                ", url='" + url + '\'' +
                ", probabity='" + probabity + '\'' +
                ", tm='" + tm + '\'' +
                ", notifymsg='" + notifymsg + '\'' +
                ", notifytitle='" + notifytitle + '\'' +
                ", dmd5='" + dmd5 + '\'' +
                ", nmd5='" + nmd5 + '\'' +
                ", omd5='" + omd5 + '\'' +
                ", patch='" + patch + '\'' +
                ", type='" + type + '\'' +
                ", subType='" + subType + '\'' +
                ", tag=" + tag +
                ", longClickRemove=" + longClickRemove +
                ", vipRemove=" + vipRemove +
                ", adType=" + adType +
                ", fileSize=" + fileSize +
                ", fileMd5='" + fileMd5 + '\'' +
                ", index='" + index + '\'' +
                ", isArm64=" + isArm64 +
                ", isRalArm64=" + isRalArm64 +
                ", safe=" + safe +
                ", belongFfhPkg='" + belongFfhPkg + '\'' +
                ", importFromSdCard=" + importFromSdCard +
                ", isRunning=" + isRunning +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcelled content holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the fixed order the Parcel constructor reads; a new field must be added at the
        // same position in both methods. The flags argument is not consulted.
        dest.writeInt(appType);
        dest.writeInt(cid);
        dest.writeString(adt);
        dest.writeString(adp);
        // Each boolean becomes one byte, 1 for true and 0 for false, matching the reader's
        // non-zero test.
        dest.writeByte((byte) (rename ? 1 : 0));
        dest.writeString(getime);
        dest.writeString(promsg);
        dest.writeString(proic);
        dest.writeInt(advIconIndex);
        dest.writeInt(count);
        dest.writeByte((byte) (withPlugin ? 1 : 0));
        dest.writeString(gameId);
        dest.writeString(appPackageName);
        dest.writeString(appName);
        dest.writeString(iconPath);
        dest.writeString(iconPath1);
        dest.writeString(path);
        dest.writeString(flag);
        dest.writeString(gameType);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeInt(size);
        dest.writeInt(downloadStatus);
        dest.writeInt(downloadProress);
        dest.writeInt(playTime);
        dest.writeLong(sortId);
        dest.writeByte((byte) (forceUpdate ? 1 : 0));
        dest.writeByte((byte) (isPreToList ? 1 : 0));
        dest.writeInt(waitInstall);
        dest.writeInt(uid);
        dest.writeByte((byte) (isAnima ? 1 : 0));
        dest.writeString(url);
        dest.writeString(probabity);
        dest.writeString(tm);
        dest.writeString(notifymsg);
        dest.writeString(notifytitle);
        dest.writeString(dmd5);
        dest.writeString(nmd5);
        dest.writeString(omd5);
        dest.writeString(patch);
        dest.writeString(type);
        dest.writeString(subType);
        dest.writeString(index);
        dest.writeByte((byte) (isArm64 ? 1 : 0));
        dest.writeByte((byte) (isRalArm64 ? 1 : 0));
        dest.writeByte((byte) (safe ? 1 : 0));
        dest.writeString(belongFfhPkg);
        dest.writeByte((byte) (importFromSdCard ? 1 : 0));
    }

    /**
     * Static factory the Android framework looks up to rebuild objects from a Parcel and to
     * allocate typed arrays.
     */
    public static final Creator<GaltenorAppInfo> CREATOR = new Creator<GaltenorAppInfo>() {
        @Override
        public GaltenorAppInfo createFromParcel(Parcel in) {
            return new GaltenorAppInfo(in);
        }

        @Override
        public GaltenorAppInfo[] newArray(int size) {
            // Returns an array of the requested length whose slots are all null.
            return new GaltenorAppInfo[size];
        }
    };

}
