/*
 * Fills the helper's abstract hooks with empty bodies and changes message parsing for the activity
 * type only. Such an item becomes an InfoItemBeanChild that also keeps the "web" and "wx" integer
 * flags; all other types, and activity items whose JSON fails to parse, go to the base parser.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushItem;
import com.android.spush.bean.BaseBean;
import com.galtenor.kxqp.bean.InfoItemBean;
import com.galtenor.kxqp.bean.InfoItemBeanChild;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * initList, onLoaded and showMessage do nothing here, and getDetailClass returns null.
 */
public class InformationCenterActivityHelperImpl extends InformationCenterActivityHelper{
    @Override
    protected void initList() {

    }

    @Override
    protected void onLoaded() {

    }

    @Override
    protected InfoItemBean parseMessage(BaseBean bean) {
        String data = bean.getData();
        Log.d("InformationCenterActivityHelperImpl", "data = " + data + ",type = " + bean.getType());
        if (!TextUtils.isEmpty(data)) {
            try {
                // Only this type is parsed here; every other type falls through to the base
                // parser.
                if(TextUtils.equals(bean.getType(), PushItem.ACTIVITY_TYPE)){
                    InfoItemBeanChild informationBeanChild  = new InfoItemBeanChild();
                    informationBeanChild.setReadStatus((bean.getRead() == 1 ? true : false));
                    informationBeanChild.setType(bean.getType());

                    JSONArray array = new JSONArray(data);
                    JSONObject object = array.getJSONObject(0);
                    String url = object.optString("url");
                    // optInt yields 0 when the key is missing or not a number.
                    int web = object.optInt("web");
                    int wx = object.optInt("wx");
                    // A missing "msg" throws a JSONException, which is caught here, so the base
                    // parser handles the message.
                    JSONObject msg = object.getJSONObject("msg");
                    String title = msg.optString("title");
                    String content = msg.optString("content");


                    informationBeanChild.setTitle(title);
                    informationBeanChild.setContent(content);
                    informationBeanChild.setUrl(url);
                    informationBeanChild.setWeb(web);
                    informationBeanChild.setWx(wx);

                    String targetActivity = object.optString("targetActivity");
                    Log.d("InformationCenterActivityHelperImpl", "targetActivity = " + targetActivity);
                    informationBeanChild.setTargetActivity(targetActivity);
                    // The index is in seconds, and formatDate turns it into a yyyy/MM/dd date.
                    informationBeanChild.setTime(formatDate(bean.getIndex() + ""));
                    informationBeanChild.setIndex(bean.getIndex());
                    informationBeanChild.setSortOrder(bean.getOrder());
                    // Returned directly, so the base parser's activity branch is not used for this
                    // item.
                    return informationBeanChild;
                }

            } catch (JSONException e) {
                // After a parse error, control falls through to the base parser, which reads the
                // same data again.
                e.printStackTrace();
            }
        }
        return super.parseMessage(bean);
    }

    @Override
    public void showMessage(Context activity, String message) {
    }

    @Override
    protected Class getDetailClass() {
        return null;
    }
}
