package com.galtenor.kxqp.swipe;

import android.text.TextUtils;

import com.galtenor.app.NameIndexer;

/**
 * 缓存的app信息bean
 */
public class CachedAppInfo {
    /**
     * 游戏库
     */
    public String gameLib;
    /**
     * 游戏名称
     */
    public String gameName;
    /**
     * 版本号
     */
    public int verCode;
    /**
     * 版本名称
     */
    public String verName;
    /**
     * 图标路径
     */
    public String icon;
    /**
     * 标记
     */
    public int flags;
    /**
     * Holds a single uppercase letter A–Z, or "#" for names that do not start with a Latin letter
     * or that have no sort key.
     */
    public String sortLetters; //排序用的首字母

    public CachedAppInfo(String gameLibInput, String gameNameInput, int vCode, String vName, String iconInput, int flagsInput) {
        gameLib = gameLibInput;
        gameName = gameNameInput;
        verCode = vCode;
        verName = vName;
        icon = iconInput;
        flags = flagsInput;

        String sortString = "";
        // The sort key, rather than the raw name, gives the first letter, so a non-Latin name can
        // still be sorted under a letter.
        String sortKey = NameIndexer.getInstance().getSortKey(gameName);
        if (!TextUtils.isEmpty(sortKey)) {
            if (sortKey.length() > 0) {
                // The key is uppercased before the regex test, so a lowercase first letter still
                // counts as A–Z.
                sortString = sortKey.substring(0, 1).toUpperCase();
            }
        }

        if (sortString.matches("[A-Z]")) {
            setSortLetters(sortString.toUpperCase());
        } else {
            setSortLetters("#");
        }
    }

    /**
     * xml格式化
     */
    public static StringBuffer toXml(CachedAppInfo info) {
        StringBuffer xmlBuffer = new StringBuffer();
        String name = info.gameName;
        name = name.replaceAll("&(?!amp;|lt;|gt;|quot;)", "&amp;");

        name = name.replace("\"", "&quot;");

        if (!name.contains("&lt;")) {
            name = name.replaceAll("<", "&lt;");
        }

        if (!name.contains("&gt;")) {
            name = name.replaceAll(">", "&gt;");
        }

        xmlBuffer.append("<glist ").append("glib").append("=\"").append(info.gameLib).append("\" ")
                .append("gver").append("=\"").append(info.verCode).append("\" ")
                .append("gvname").append("=\"").append(info.verName).append("\" ")
                .append("gname").append("=\"").append(name).append("\" ")
                .append("ppath").append("=\"").append(info.icon).append("\" ")
                .append("flag").append("=\"").append(info.flags).append("\" ")
                .append("/>");
        return xmlBuffer;
    }

    @Override
    public String toString() {
        return "CachedAppInfo{" + "gameLib='" + gameLib + '\'' + ", gameName='" + gameName + '\'' +
                ", verCode=" + verCode + ", verName='" + verName + '\'' + ", icon='" + icon + '\'' +
                ", flags=" + flags + ", sortLetters='" + sortLetters + '\'' + '}';
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
