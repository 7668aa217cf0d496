package com.android.spush.parser;

import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushItem;
import com.android.spush.bean.ActivityBean;
import com.android.spush.bean.MessageBean;
import com.android.spush.bean.NewsBean;
import com.android.spush.bean.SkipTargetBean;
import com.android.spush.bean.ThirdAppBean;
import com.android.spush.bean.UpdateBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static parsers that turn a PushItem into a typed bean. Each one reads only the first element of
 * the payload's JSON array and starts with read and show set to 0.
 */
public class PlatformPushUtil {
    /*活动类型消息体*/
    public static ActivityBean parseActivityMessage(PushItem item) {
        ActivityBean activityBean = new ActivityBean();
        if (item != null) {
            // item.getData() must not be null here. Its toString() result is what gets parsed, and
            // a null would throw before the isEmpty check and outside the try.
            String data = item.getData().toString();
            int index = item.getIndex();
            String type = item.getType();

            // On empty data the bean is returned with no index, type or data list set, so callers
            // get a blank ActivityBean rather than null.
            if (!TextUtils.isEmpty(data)) {
                activityBean.setIndex(index);
                activityBean.setRead(0);
                activityBean.setShow(0);
                activityBean.setType(type);
                ArrayList<ActivityBean.ActivityDataBean> dataBeans = new ArrayList<>();
                try {
                    // Any failure from here on, such as bad JSON, an empty array, a non-numeric id
                    // or a missing msg object, is only logged. The bean still comes back with
                    // index and type set but no data list.
                    JSONArray jsonArray = new JSONArray(data);
                    ActivityBean.ActivityDataBean activityDataBean = new ActivityBean.ActivityDataBean();
                    // Only element 0 is read, and any further elements in the array are ignored.
                    JSONObject jo = jsonArray.getJSONObject(0);
                    activityDataBean.setPeriod(jo.optString("period"));
                    activityDataBean.setNetwork(jo.optString("network"));
                    // optString returns "" for a missing id, and parseInt("") throws
                    // NumberFormatException, so a missing id aborts the whole parse.
                    activityDataBean.setId(Integer.parseInt(jo.optString("id")));
                    activityDataBean.setUrl(jo.optString("url"));
                    activityDataBean.setTargetActivity(jo.optString("targetActivity"));
                    ActivityBean.ActivityDataBean.ActivityMsgBean msgBean = new ActivityBean.ActivityDataBean.ActivityMsgBean();
                    // optJSONObject returns null when "msg" is absent, so this line throws
                    // NullPointerException and the data list is never set.
                    msgBean.setTitle(jo.optJSONObject("msg").optString("title"));
                    msgBean.setContent(jo.optJSONObject("msg").optString("content"));
                    activityDataBean.setMsg(msgBean);

                    dataBeans.add(activityDataBean);
                    // The list is attached only after every field has parsed, so a half-built
                    // entry never reaches the bean.
                    activityBean.setDataList(dataBeans);

                } catch (Exception e) {
                    Log.d("PlatformPushUtil", "exception = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return activityBean;
    }

    /*URL类型消息体*/
    public static NewsBean parseUrlMessage(PushItem item) {
        // Same contract as parseActivityMessage, minus targetActivity. A blank NewsBean comes back
        // for null input or empty data.
        NewsBean newsBean = new NewsBean();
        if (item != null) {
            String data = item.getData().toString();
            int index = item.getIndex();
            String type = item.getType();

            if (!TextUtils.isEmpty(data)) {
                newsBean.setIndex(index);
                newsBean.setRead(0);
                newsBean.setShow(0);
                newsBean.setType(type);
                ArrayList<NewsBean.NewsDataBean> dataBeans = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    NewsBean.NewsDataBean newsDataBean = new NewsBean.NewsDataBean();
                    JSONObject jo = jsonArray.getJSONObject(0);
                    newsDataBean.setPeriod(jo.optString("period"));
                    newsDataBean.setNetwork(jo.optString("network"));
                    // A missing or non-numeric id throws here, and the data list stays unset.
                    newsDataBean.setId(Integer.parseInt(jo.optString("id")));
                    newsDataBean.setUrl(jo.optString("url"));
                    NewsBean.NewsDataBean.NewsMsgBean msgBean = new NewsBean.NewsDataBean.NewsMsgBean();
                    // A missing "msg" object throws NullPointerException, which the catch below
                    // absorbs.
                    msgBean.setTitle(jo.optJSONObject("msg").optString("title"));
                    msgBean.setContent(jo.optJSONObject("msg").optString("content"));
                    newsDataBean.setMsg(msgBean);

                    dataBeans.add(newsDataBean);
                    newsBean.setDataList(dataBeans);

                } catch (Exception e) {
                    Log.d("PlatformPushUtil", "exception = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return newsBean;
    }

    /*更新类型消息体*/
    public static UpdateBean parseUpdateMessage(PushItem item) {
        // Same contract as the other parsers, plus the update fields md5, verName, verCode and
        // size, all kept as strings.
        UpdateBean updateBean = new UpdateBean();
        if (item != null) {
            String data = item.getData().toString();
            int index = item.getIndex();
            String type = item.getType();

            if (!TextUtils.isEmpty(data)) {
                updateBean.setIndex(index);
                updateBean.setRead(0);
                updateBean.setShow(0);
                updateBean.setType(type);
                ArrayList<UpdateBean.UpdateDataBean> dataBeans = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    UpdateBean.UpdateDataBean updateDataBean = new UpdateBean.UpdateDataBean();
                    JSONObject jo = jsonArray.getJSONObject(0);
                    updateDataBean.setPeriod(jo.optString("period"));
                    updateDataBean.setNetwork(jo.optString("network"));
                    // The id is parsed before url and md5, so a bad id leaves every update field
                    // unset.
                    updateDataBean.setId(Integer.parseInt(jo.optString("id")));
                    updateDataBean.setUrl(jo.optString("url"));
                    updateDataBean.setMd5(jo.optString("md5"));
                    updateDataBean.setVerName(jo.optString("verName"));
                    // verCode and size are stored unparsed, so a non-numeric value does not fail
                    // here.
                    updateDataBean.setVerCode(jo.optString("verCode"));
                    updateDataBean.setSize(jo.optString("size"));

                    UpdateBean.UpdateDataBean.UpdateMsgBean msgBean = new UpdateBean.UpdateDataBean.UpdateMsgBean();
                    msgBean.setTitle(jo.optJSONObject("msg").optString("title"));
                    msgBean.setContent(jo.optJSONObject("msg").optString("content"));
                    updateDataBean.setMsg(msgBean);

                    dataBeans.add(updateDataBean);
                    updateBean.setDataList(dataBeans);

                } catch (Exception e) {
                    Log.d("PlatformPushUtil", "exception = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return updateBean;
    }

    /*尾信息消息体*/
    public static MessageBean parseTailMessage(PushItem item) {
        // Parses a tail message. The msg object carries a third field, "tail", next to title and
        // content.
        MessageBean messageBean = new MessageBean();
        if (item != null) {
            String data = item.getData().toString();
            int index = item.getIndex();
            String type = item.getType();

            if (!TextUtils.isEmpty(data)) {
                messageBean.setIndex(index);
                messageBean.setRead(0);
                messageBean.setShow(0);
                messageBean.setType(type);
                ArrayList<MessageBean.MessageDataBean> dataBeans = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    MessageBean.MessageDataBean messageDataBean = new MessageBean.MessageDataBean();
                    JSONObject jo = jsonArray.getJSONObject(0);
                    messageDataBean.setPeriod(jo.optString("period"));
                    messageDataBean.setNetwork(jo.optString("network"));
                    // A bad id throws before any msg field is read.
                    messageDataBean.setId(Integer.parseInt(jo.optString("id")));

                    MessageBean.MessageDataBean.MessageMsgBean msgBean = new MessageBean.MessageDataBean.MessageMsgBean();
                    msgBean.setTitle(jo.optJSONObject("msg").optString("title"));
                    msgBean.setContent(jo.optJSONObject("msg").optString("content"));
                    // "msg" is looked up again for each field, so all three lookups depend on the
                    // same object being present.
                    msgBean.setTail(jo.optJSONObject("msg").optString("tail"));

                    messageDataBean.setMsg(msgBean);

                    dataBeans.add(messageDataBean);
                    messageBean.setDataList(dataBeans);

                } catch (Exception e) {
                    Log.d("PlatformPushUtil", "exception = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return messageBean;
    }

    /*内部跳转页面消息体*/
    public static SkipTargetBean parseSkipActivityMessage(PushItem item) {
        // Unlike SkipTargetUtil.parseSkipTargetMessage, this version does not keep the raw JSON as
        // extra and always resets read and show to 0.
        SkipTargetBean skipTargetBean = new SkipTargetBean();
        if (item != null) {
            String data = item.getData().toString();
            int index = item.getIndex();
            String type = item.getType();

            if (!TextUtils.isEmpty(data)) {
                skipTargetBean.setIndex(index);
                skipTargetBean.setRead(0);
                skipTargetBean.setShow(0);
                skipTargetBean.setType(type);
                ArrayList<SkipTargetBean.SkipTargetDataBean> dataBeans = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    SkipTargetBean.SkipTargetDataBean skipTargetDataBean = new SkipTargetBean.SkipTargetDataBean();
                    JSONObject jo = jsonArray.getJSONObject(0);
                    skipTargetDataBean.setPeriod(jo.optString("period"));
                    skipTargetDataBean.setNetwork(jo.optString("network"));
                    // targetActivity is set before the id is parsed, but the list is still dropped
                    // if the id fails.
                    skipTargetDataBean.setTargetActivity(jo.optString("targetActivity"));
                    skipTargetDataBean.setId(Integer.parseInt(jo.optString("id")));

                    SkipTargetBean.SkipTargetDataBean.SkipTargetMsgBean msgBean = new SkipTargetBean.SkipTargetDataBean.SkipTargetMsgBean();
                    msgBean.setTitle(jo.optJSONObject("msg").optString("title"));
                    msgBean.setContent(jo.optJSONObject("msg").optString("content"));
                    skipTargetDataBean.setMsg(msgBean);

                    dataBeans.add(skipTargetDataBean);
                    skipTargetBean.setDataList(dataBeans);

                } catch (Exception e) {
                    Log.d("PlatformPushUtil", "exception = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return skipTargetBean;
    }

    /*第三方应用页面消息体*/
    public static ThirdAppBean parseThirdAppMessage(PushItem item) {
        // Parses a third-party app message. appName and pkgName are copied as given, with "" when
        // missing.
        ThirdAppBean thirdAppBean = new ThirdAppBean();
        if (item != null) {
            String data = item.getData().toString();
            int index = item.getIndex();
            String type = item.getType();

            if (!TextUtils.isEmpty(data)) {
                thirdAppBean.setIndex(index);
                thirdAppBean.setRead(0);
                thirdAppBean.setShow(0);
                thirdAppBean.setType(type);
                ArrayList<ThirdAppBean.ThirdAppDataBean> dataBeans = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    ThirdAppBean.ThirdAppDataBean dataBean = new ThirdAppBean.ThirdAppDataBean();
                    JSONObject jo = jsonArray.getJSONObject(0);
                    dataBean.setPeriod(jo.optString("period"));
                    dataBean.setNetwork(jo.optString("network"));

                    dataBean.setAppName(jo.optString("appName"));
                    dataBean.setPkgName(jo.optString("pkgName"));

                    String deepLink = jo.optString("deepLink");
                    // deepLink is trimmed and stored only when it is non-empty. Otherwise the bean
                    // keeps whatever default it was built with.
                    if (!TextUtils.isEmpty(deepLink)) dataBean.setDeepLink(deepLink.trim());

                    // The id is parsed after the app fields. A bad id still discards the whole
                    // entry, because the list is set last.
                    dataBean.setId(Integer.parseInt(jo.optString("id")));

                    ThirdAppBean.ThirdAppDataBean.ThirdAppMsgBean msgBean = new ThirdAppBean.ThirdAppDataBean.ThirdAppMsgBean();
                    msgBean.setTitle(jo.optJSONObject("msg").optString("title"));
                    msgBean.setContent(jo.optJSONObject("msg").optString("content"));
                    dataBean.setMsg(msgBean);

                    dataBeans.add(dataBean);
                    thirdAppBean.setDataList(dataBeans);

                } catch (Exception e) {
                    Log.d("PlatformPushUtil", "exception = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return thirdAppBean;
    }
}
