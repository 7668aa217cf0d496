/*
 * Holds one update the server offers, read from its JSON object by fromJson, where each missing
 * field takes a default ("" for texts, "0" for size and version, false for force).
 */
package com.galtenor.app;

import org.json.JSONObject;

/** An update the server offers: a file of some type ("main", "zip", "_jar", ...) at a url. */
public class DownloadTask {
    public String type;
    public String url;
    public String md5;
    public String size;
    public String version;
    public boolean force;

    public static DownloadTask fromJson(JSONObject o) {
        DownloadTask t = new DownloadTask();
        t.type = o.optString("type", "");
        t.url = o.optString("url", "");
        t.md5 = o.optString("md5", "");
        t.size = o.optString("size", "0");
        t.version = o.optString("version", "0");
        // Either form counts as forced: "force":1 and "force":true both give true, while a missing
        // field gives false.
        t.force = o.optInt("force", 0) == 1 || o.optBoolean("force", false);
        return t;
    }

    @Override
    public String toString() {
        return "DownloadTask{" + type + ", " + url + ", v" + version + ", size=" + size + ", force=" + force + "}";
    }
}
