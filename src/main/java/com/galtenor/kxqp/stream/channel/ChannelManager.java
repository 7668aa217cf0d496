/*
 * Keeps a local channel table in step with a channel list stored as JSON in preferences, and reads
 * and writes that table through a ChannelDao. Callers get one shared instance from getInstance,
 * and initDao must supply the DAO before syncChannels or any query or save is used. syncChannels
 * runs on an IO pool task. It decides whether the stored JSON changed and builds an ordered list
 * in which pinned ("super") channels take fixed positions. It then either rewrites the table with
 * the first eight channels as user channels or, once the user has edited their channels, merges
 * server additions and removals into the saved selection through checkDifference. Rows are split
 * by a selected flag, 1 for user channels and 0 for other channels, and orderId numbers each group
 * from 1.
 */
package com.galtenor.kxqp.stream.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 管理新闻数据源的管理类
 */
public class ChannelManager {

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ChannelManager instance;
    /**
     * Null until initDao gets a non-null context; after that the same DAO serves every query, save
     * and sync.
     */
    private ChannelDao channelDao;
    private ChannelCallback listener;

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that first calls
     * getInstance, so that thread needs a Looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message with what 1 is passed on to listener.onComplete, but only when a listener
            // is set.
            if (msg.what == 1 && listener != null) {
                listener.onComplete();
            }
        }
    };


    private ChannelManager() {}
    /**
     * The first check skips the lock once the instance exists; the second check, inside the lock,
     * stops two threads that both saw null from each building an instance.
     */
    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 channelDao
     *
     * @return ChannelManager
     */
    public ChannelManager initDao(Context context){
        Log.v("ChannelManager","initChannelDao");
        // A null context leaves channelDao as it is, and an existing DAO is kept, so later calls
        // with other contexts do not replace it.
        if (context != null) {
            if (channelDao == null) {
                channelDao = new ChannelDao(context);
            }
        }
        // Returns the shared instance so that getInstance().initDao(context) can be chained.
        return instance;

    }

    /**
     * 初始化新闻资源
     */
    public void syncChannels(final Context context, final ChannelCallback callback) {
        // All work runs in the task handed to ThreadPoolManager.executeIo, so callback.onComplete
        // runs on that worker thread, not through the handler, and the calling thread returns at
        // once.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                    Log.v("ChannelManager", "parseChannels");
                    //解析channels
                    String json = PrefsHelper.getString(context, "jrttStream", "jrttNewsAndChannels", "");
                    // With no stored JSON nothing is rebuilt and the callback fires straight away.
                    if (!TextUtils.isEmpty(json)) {
                        String lastChannels = PrefsHelper.getString(context, "jrttStream", "streamChannels", "");
                        // Without a prior initDao the task ends here and the callback is never
                        // called.
                        if (channelDao == null) {
                            return;
                        }
                        boolean exitsDb = channelDao.hasChannels();
                        Log.d("ChannelManager", "lastChannels = " + lastChannels + ",exitsDb=" + exitsDb);
                        // A missing last channel string or an empty table forces a rebuild; only
                        // when both exist is the JSON compared below, and if that parse throws,
                        // the flag stays false.
                        boolean serverSettingChanged = TextUtils.isEmpty(lastChannels) || !exitsDb ? true : false;
                        try {
                            if (!TextUtils.isEmpty(lastChannels) && exitsDb) {
                                //检测是否发生变化
                                String channels = (new JSONObject(json)).optString("channel");
                                Log.d("ChannelManager", "channels = " + channels);
                                Log.d("ChannelManager", "lastChannels = " + lastChannels);
                                // The result is true only when the stored channel string
                                // differs from the current one.
                                serverSettingChanged = !TextUtils.equals(channels, lastChannels);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("ChannelManager", "serverSettingChanged = " + serverSettingChanged+", "+callback);
                        // A null callback forces a rebuild even when nothing changed.
                        if (serverSettingChanged || callback == null) {
                            List<ChannelItem> userChannelList = new ArrayList<ChannelItem>();
                            List<ChannelItem> otherChannelList = new ArrayList<ChannelItem>();
                            List<ChannelItem> allChannelList = new ArrayList<>();
                            List<ChannelItem> hasSuper = new ArrayList<>();
                            List<ChannelItem> noSuper = new ArrayList<>();
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                JSONArray channelsArray = jsonObject.optJSONArray("channel");
                                // The raw channel array string is saved before any item is parsed,
                                // so it becomes the baseline for the next comparison even if a
                                // later item fails.
                                PrefsHelper.putString(context, "jrttStream", "streamChannels",jsonObject.optString("channel"));
                                for (int index = 0; index < channelsArray.length(); index++) {
                                    ChannelItem channelItem = new ChannelItem();
                                    String id;
                                    JSONObject channel = (JSONObject) channelsArray.get(index);
                                    id = channel.optString("id");
                                    // Integer.valueOf throws on a missing or non-numeric id or
                                    // super value; the catch below then drops the whole rebuild,
                                    // so the table is not cleared.
                                    channelItem.setId(Integer.valueOf(id).intValue());
                                    channelItem.setLink(channel.optString("link"));
                                    channelItem.setName(channel.optString("name"));
                                    channelItem.setPlat(channel.optInt("plat"));
                                    channelItem.setSuperPosition(Integer.valueOf(channel.optString("super")).intValue());
                                    channelItem.setMark(String.valueOf(channel.optString("mark")));
                                    // Any super value other than "0" pins the channel to a 1-based
                                    // position.
                                    if (!TextUtils.equals("0", channel.optString("super"))) {
                                        hasSuper.add(channelItem);
                                    } else {
                                        noSuper.add(channelItem);
                                    }
                                }
                                // Unpinned channels keep their JSON order, then pinned ones are
                                // inserted at index super - 1. Sorting ascending first keeps each
                                // insert from shifting a later target: with unpinned [A,B,C], Y at
                                // super 1 and X at super 2, Y goes to index 0 giving [Y,A,B,C],
                                // then X to index 1 giving [Y,X,A,B,C]. A position past the end of
                                // the list throws and is caught below.
                                allChannelList.addAll(noSuper);
                                if (hasSuper.size() > 0) {
                                    if (hasSuper.size() > 1) {
                                        Collections.sort(hasSuper, sortComparator);
                                    }
                                    for (int index = 0; index < hasSuper.size(); index++) {
                                        ChannelItem item = hasSuper.get(index);
                                        int position = item.getSuperPosition() - 1;
                                        allChannelList.add(position, item);
                                    }
                                }
                                Boolean userChange = PrefsHelper.getBoolean(context, "jrttStream", "user_channels_changed", false);
                                Log.d("ChannelManager", "userChanged = " + userChange);
                                // The table is rebuilt from scratch unless rows exist and the user
                                // has edited their channels; in that case the edits are merged
                                // instead.
                                if (!(exitsDb && userChange)) {
                                    channelDao.clearTable();
                                    if (allChannelList.size() > 0) {
                                        // The first eight channels become user channels with
                                        // orderId 1 to 8, and the rest become other channels
                                        // numbered from 1, so with eleven channels index 8 gets
                                        // orderId 1 and index 10 gets orderId 3.
                                        int userChannelSize = 8;
                                        if (allChannelList.size() > userChannelSize) {
                                            for (int i = 0; i < 8; i++) {
                                                ChannelItem item = allChannelList.get(i);
                                                item.setOrderId(i + 1);
                                                item.setSelected(1);
                                                userChannelList.add(item);
                                            }
                                            for (int i = 8; i < allChannelList.size(); i++) {
                                                ChannelItem item = allChannelList.get(i);
                                                item.setOrderId(i - 7);
                                                item.setSelected(0);
                                                otherChannelList.add(item);
                                            }
                                        } else {
                                            for (int index = 0; index < allChannelList.size(); index++) {
                                                ChannelItem item = allChannelList.get(index);
                                                item.setOrderId(index + 1);
                                                item.setSelected(1);
                                                userChannelList.add(item);
                                            }
                                        }

                                    }
                                    // Called after the table is cleared, even when both lists are
                                    // empty.
                                    channelDao.replaceChannels(userChannelList, otherChannelList);
                                } else {
                                    //用户更改过设置
                                   checkDifference(allChannelList, hasSuper);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("ChannelManager", "exception = " + e.getMessage());
                            }
                            // Reached after success and after a caught exception alike, so every
                            // attempted rebuild ends with the callback.
                            if(callback!=null)
                            callback.onComplete();
                        }else{
                            if(callback!=null)
                            callback.onComplete();
                        }
                    }else{
                        if(callback!=null)
                            callback.onComplete();
                    }
            }
        });
    }

    /**
     * Merges the server list into the user's saved channels, matching channels by plat and id,
     * then rewrites the table with both groups renumbered.
     */
    private void checkDifference(List<ChannelItem> allChannelList, List<ChannelItem> hasSuper) {
        Log.d("ChannelManager", "checkDifference " + allChannelList.size() + ", hasSuper = " + hasSuper.size());
        List<ChannelItem> userChannels = getUserChannels();
        List<ChannelItem> otherChannels = getOtherChannels();
        List<ChannelItem> allAll = new ArrayList<>();
        // Holds every channel already in the table, user channels then other channels, and is used
        // to tell which server channels are new.
        List<ChannelItem> allAllItems = new ArrayList<>();
        Map userItems = new HashMap();
        Map otherItems = new HashMap();
        Map allItems = new HashMap();
        if (userChannels != null && userChannels.size() > 0) {
            for (int i = 0; i < userChannels.size(); i++) {
                allAllItems.add(userChannels.get(i));
                userItems.put(userChannels.get(i), i);
            }
        }
        if (otherChannels != null && otherChannels.size() > 0) {
            for (int i = 0; i < otherChannels.size(); i++) {
                allAllItems.add(otherChannels.get(i));
                otherItems.put(otherChannels.get(i), i);
            }
        }
        // A pinned channel that is not stored yet goes into the user group at its pinned position,
        // even if that takes the group past eight.
        if (hasSuper != null && hasSuper.size() > 0) {
            for (int i = 0; i < hasSuper.size(); i++) {
                ChannelItem item = hasSuper.get(i);
                Log.d("ChannelManager", "size = " + hasSuper.size() + ", item = " + item.toString());
                int itemId = item.getId();
                int itemPlat = item.getPlat();
                int superPosition = item.getSuperPosition();
                boolean find = false;
                ChannelItem itemInAll = null;
                for (int j = 0; j < allAllItems.size(); j++) {
                    if (allAllItems.get(j).getPlat() == itemPlat && allAllItems.get(j).getId() == itemId) {
                        find = true;
                        itemInAll = allAllItems.get(j);
                        break;
                    }
                }
                // Adding it to allAllItems keeps the new-channel pass below from adding the same
                // channel a second time.
                if (!find) {
                    //需要添加此频道
                    allAllItems.add(item);
                    //是否是个人频道
                    int position = superPosition - 1;
                    // A position equal to the size still takes the insert branch, which appends.
                    // With five user channels and super 3 the item goes to index 2 with orderId 3,
                    // and the loop gives indexes 3 to 5 the orderIds 4 to 6.
                    if (position > userChannels.size()) {
                        ChannelItem item1 = item;
                        item1.setOrderId(userChannels.size() + 1);
                        item1.setSelected(1);
                        userChannels.add(item1);
                    } else {
                        ChannelItem item1 = item;
                        item1.setOrderId(superPosition);
                        item1.setSelected(1);
                        userChannels.add(position, item);
                        for (int k = superPosition; k <= userChannels.size() - 1; k++) {
                            userChannels.get(k).setOrderId(k + 1);
                        }
                    }
                }
            }
        }
        if (allChannelList != null && !allChannelList.isEmpty()) {
            for (int i = 0; i < allChannelList.size(); i++) {
                ChannelItem item = allChannelList.get(i);
                allItems.put(item.getId(), item);
            }
            //判断频道是否更新
            for (int i = 0; i < allChannelList.size(); i++) {
                //将所有频道复制一份
                allAll.add(allChannelList.get(i));
                int itemId = allChannelList.get(i).getId();
                int itemPlat = allChannelList.get(i).getPlat();
                boolean find = false;
                for (int j = 0; j < allAllItems.size(); j++) {
                    if (allAllItems.get(j).getPlat() == itemPlat && allAllItems.get(j).getId() == itemId) {
                        find = true;
                        break;
                    }
                }
                if (!find) { //添加新频道
                    // New server channels join the user group only until it holds eight; after
                    // that they are appended to the other group.
                    if (userChannels.size() < 8) { //数量不够 添加到user item
                        ChannelItem newItem = allChannelList.get(i);
                        newItem.setOrderId(userChannels.size() + 1);
                        newItem.setSelected(1);
                        userChannels.add(newItem);
                    } else { //添加到 other item
                        ChannelItem newItem = allChannelList.get(i);
                        newItem.setOrderId(otherChannels.size() + 1);
                        newItem.setSelected(0);
                        otherChannels.add(newItem);
                    }
                }
            }

            //判断频道是否删除
            Iterator<ChannelItem> iterator = userChannels.iterator();
            // A user channel is dropped unless the server list has one with the same id, plat and
            // mark. A changed mark therefore drops it, and it is not added back as new, because
            // the earlier pass matched it by plat and id.
            while (iterator.hasNext()) {
                ChannelItem next = iterator.next();
                int itemId = next.getId();
                int itemPlat = next.getPlat();
                String mark = next.getMark();
                boolean find = false;
                for (int j = 0; j < allAll.size(); j++) {
                    if (allAll.get(j).getId() == itemId && allAll.get(j).getPlat() == itemPlat && TextUtils.equals(allAll.get(j).getMark(), mark)) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    iterator.remove();
                }
            }
           // Removals leave gaps, so orderId is renumbered from 1.
           for(int j = 0;j<userChannels.size();j++){
               userChannels.get(j).setOrderId(j+1);
            }
            Iterator<ChannelItem> otherIterator = otherChannels.iterator();
            while (otherIterator.hasNext()) {
                ChannelItem next = otherIterator.next();
                int itemId = next.getId();
                int itemPlat = next.getPlat();
                boolean find = false;
                // Other channels are matched by id and plat only; mark is not compared here.
                for (int j = 0; j < allAll.size(); j++) {
                    if (allAll.get(j).getId() == itemId && allAll.get(j).getPlat() == itemPlat) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    otherIterator.remove();
                }
            }
            for(int j = 0;j<otherChannels.size();j++){
                otherChannels.get(j).setOrderId(j+1);
            }
        }
        // saveChannels only inserts rows, so the table is cleared first; an empty group deletes
        // its rows instead.
        channelDao.clearTable();
        saveUserChannels(userChannels);
        saveOtherChannels(otherChannels);
    }

    /**
     * 查询频道
     */
    public List<ChannelItem> queryChannels(String selected) {
        // selected is bound to the selected column, "1" for user channels and "0" for others; the
        // result is never null, just empty when nothing matches.
        List<Map<String, String>> list = channelDao.queryChannels("selected=?", new String[]{selected});
        if (list == null || list.isEmpty()) {
            return new ArrayList<ChannelItem>();
        } else {
            List<ChannelItem> items = new ArrayList<ChannelItem>();
            for (int index = 0, count = list.size(); index < count; index++) {
                ChannelItem item = new ChannelItem();
                // Integer.valueOf throws on a null or non-numeric id, orderId, super or selected
                // value, and nothing here catches it.
                item.setId(Integer.valueOf(list.get(index).get("id")));
                item.setName(list.get(index).get("name"));
                String plat = list.get(index).get("plat");
                // plat is set only when the stored text is present and is not the literal "null";
                // otherwise the item keeps its default plat.
                if (!TextUtils.isEmpty(plat) && !TextUtils.equals(plat, "null")) {
                    item.setPlat(Integer.parseInt(plat));
                }
                item.setLink(list.get(index).get("link"));
                item.setOrderId(Integer.valueOf(list.get(index).get("orderId")));
                item.setSuperPosition(Integer.valueOf(list.get(index).get("super")));
                item.setSelected(Integer.valueOf(list.get(index).get("selected")));
                item.setMark(list.get(index).get("mark"));
                items.add(item);
            }
            return items;
        }
    }

    /**
     * 查询用户选择的频道
     */
    public List<ChannelItem> getUserChannels() {
        return queryChannels("1");
    }

    /**
     * 查询其它频道
     */
    public List<ChannelItem> getOtherChannels() {
        return queryChannels("0");
    }

    /**
     * 清空数据库
     */
    public void clearChannels() {
        channelDao.clearTable();
    }

    /**
     * 保存用户频道
     */
    public void saveUserChannels(List<ChannelItem> userChannels) {
        saveChannels(userChannels, 1);
    }

    /**
     * 保存其它频道
     */
    public void saveOtherChannels(List<ChannelItem> otherChannels) {
        saveChannels(otherChannels, 0);
    }

    /**
     * 保存频道
     */
    public void saveChannels(List<ChannelItem> channels, int selected) {
        Log.d("ChannelManager", "saveChannel: " + selected + ", " + (channels != null ? channels.size() : ""));
        // Each item is changed in place: orderId becomes its 1-based list index and selected
        // becomes the given flag, whatever they held before. A null or empty list deletes all rows
        // with that flag instead.
        if (channels != null && channels.size() > 0) {
            for (int index = 0; index < channels.size(); index++) {
                ChannelItem item = channels.get(index);
                item.setOrderId(index + 1);
                item.setSelected(selected);
                channelDao.insertChannel(item);
            }
        } else {
            channelDao.deleteChannel("selected=?", new String[]{""+selected});
        }
    }

    /**
     * 按 super 位置排序频道
     */
    Comparator<ChannelItem> sortComparator = new Comparator() {
        // A raw Comparator that casts to ChannelItem and orders by superPosition ascending;
        // Collections.sort is stable, so channels with equal super values keep their JSON order.
        @Override
        public int compare(Object o1, Object o2) {
            ChannelItem channel1 = (ChannelItem) o1;
            ChannelItem channel2 = (ChannelItem) o2;
            return compareByOrder(channel1, channel2);
        }

        public int compareByOrder(ChannelItem channel1, ChannelItem channel2){
            return (channel1.getSuperPosition() - channel2.getSuperPosition());
        }
    };

    /**
     * Told once per syncChannels run that finds stored JSON and a DAO, on the pool thread, and
     * also by the handler for a message with what 1.
     */
    public interface ChannelCallback{
        void onComplete();
    }
}
