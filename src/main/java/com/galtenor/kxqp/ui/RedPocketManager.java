/*
 * Decides whether to show a floating red-pocket view for a game, using a JSON record cached in the
 * "adSwitcher" preferences under "redPocket" plus the game id. When a record exists,
 * showRedPocketWithWidth parses it into the shared fields gameId, picture, link and gifUrl and
 * builds the view at once. When the record is empty, it sets noRedPocket and firstQueryRedPocket
 * runs the VersionManager query on a new thread, then rereads the same key on the handler's thread
 * and builds the view there. Both paths skip creation while floatView is already set.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.ui.view.RedFloatView;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPocketManager {
    /**
     * Set when the cached lookup finds no record; only the cached path checks it before creating
     * the view.
     */
    public boolean noRedPocket;
    /**
     * Turned off when a red pocket was deleted less than a day ago; nothing in this class sets it
     * back to true.
     */
    public boolean enabled = true;
    public RedFloatView floatView;
    public String gameId;
    public String picture;
    public String link;
    private String gifUrl;


    /**
     * Same as the width variant, with -1 passed as the expected width.
     */
    public void showRedPocket(Context context, Handler handler, int gameid) {
        showRedPocketWithWidth(context, handler, gameid, -1);
    }

    public void showRedPocketWithWidth(Context context, Handler handler, int gameid, int expectedWidth) {
        SharedPreferences settings = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        String remark = "redPocket" + gameid;
        String redPocket = settings.getString(remark, "");
        Log.d("RedPocketHandleUtil", "showRedPocket redPocket = " + redPocket);
        // The stored value is a millisecond timestamp, and 0, the default, skips the check. The
        // window is 24*60*60*1000 = 86,400,000 ms, so a deletion 23 hours ago disables the view,
        // while one 25 hours ago leaves enabled as it was.
        long lastDelTime = settings.getLong("lastDelRedPocketTime", 0);
        if (lastDelTime > 0 && (System.currentTimeMillis() - lastDelTime < 24 * 60 * 60 * 1000)) {
            enabled = false;
        }
        if (!TextUtils.isEmpty(redPocket)) {
            try {
                // Malformed JSON throws here and is caught below, so no view is shown. Missing
                // keys become empty strings through optString and then fail the emptiness checks.
                parseRedPocket(redPocket);
                if (enabled && floatView == null
                        && !noRedPocket
                        && !TextUtils.isEmpty(gameId)
                        && !TextUtils.isEmpty(picture)
                        && !TextUtils.isEmpty(link)) {
                    floatView = new RedFloatView(context, gameId, picture, gifUrl, link, expectedWidth);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            noRedPocket = true;
            //第一次查询并显示
            firstQueryRedPocket(context, handler, gameid);
        }
    }

    /**
     * Writes the four values into the shared fields as a side effect, and also returns them keyed
     * gameId, picture, link and gif.
     */
    public Map<String, String> parseRedPocket(String redPocket) throws JSONException {
        JSONObject json = new JSONObject(redPocket);
        gameId = json.optString("gameid");
        picture = json.optString("pic");
        link = json.optString("link");
        gifUrl = json.optString("picGif");
        Map<String, String> map = new HashMap<>();
        map.put("gameId", gameId);
        map.put("picture", picture);
        map.put("link", link);
        map.put("gif", gifUrl);
        return map;

    }

    /**
     * Starts the remote query on the IO pool and returns without waiting for it or showing
     * anything, unlike firstQueryRedPocket.
     */
    public void queryRedPocket(final Context context, final int gameid) {
        final VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(context);
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                versionManager.queryAdOfRedPackage(gameid);
            }
        });
    }

    public void firstQueryRedPocket(final Context context, final Handler handler, final int gameid) {
        // The handler is what brings the result back to its thread, so without one no query is
        // made at all.
        if (handler == null) {
            Log.d("RedPocketHandleUtil", "handler is null");
            return;
        }
        final VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(context);
        // The query blocks this new thread, and only after it returns is the reread posted to the
        // handler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                versionManager.queryAdOfRedPackage(gameid);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //判断是否应该显示这个红包
                        int mode = Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
                        // From API 11, MODE_MULTI_PROCESS makes Android reload the file if it
                        // changed on disk, so a value written by another process during the query
                        // can be read here.
                        SharedPreferences settings = context.getSharedPreferences("adSwitcher", mode);
                        String remark = "redPocket" + gameid;
                        String redPocket = settings.getString(remark, "");
                        Log.d("RedPocketHandleUtil", "firstQueryRedPocket redPocket = " + redPocket);
                        if (!TextUtils.isEmpty(redPocket)) {
                            try {
                                JSONObject json = new JSONObject(redPocket);
                                gameId = json.optString("gameid");
                                picture = json.optString("pic");
                                link = json.optString("link");
                                gifUrl = json.optString("picGif");
                                if (enabled && floatView == null
                                        && !TextUtils.isEmpty(gameId)
                                        && !TextUtils.isEmpty(picture)
                                        && !TextUtils.isEmpty(link)) {
                                    // Unlike the cached path, this does not check noRedPocket
                                    // and passes no expected width.
                                    floatView = new RedFloatView(context, gameId, picture, gifUrl, link);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

        }.start();
    }

    /**
     * False when no view was built; otherwise whatever the view reports.
     */
    public boolean isFloatViewShowing(){
       if(floatView != null){
           return floatView.isShowing();
       }
       return false;
    }
}
