/*
 * Parses replies for the request classes and for reports. parse posts the request, checks head.ret
 * and hands the body to the subclass's parseData. It then copies the paging fields hasNext,
 * contextData and pageContext back onto the same request object for its next page. isSuccess and
 * requestWithRetry check and resend report posts, calling back once with the outcome.
 */
package com.galtenor.kxqp.yingyongbao;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.yingyongbao.ui.util.FeedbackIdChecker;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseResponse {
    /**
     * 将网络请求数据转为javaBean对象
     *
     * @param context
     * @param request
     * @return
     */
    public boolean parse(Context context, BaseRequest request) {
        return parse(context, request, 0);
    }

    /**
     * 将网络请求数据转为javaBean对象
     *
     * @param context
     * @param request
     * @param type
     * @return
     */
    public boolean parse(Context context, BaseRequest request, int type) {
        //获取网络请求返回的数据，json格式
        String data = request.post(context, type);
        Log.d("BaseResponse", "parseResponse: " + data);
        // FeedbackIdChecker.isInvalid gates parsing; data it rejects returns false without
        // touching the request.
        if (!FeedbackIdChecker.isInvalid(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject head = jsonObject.optJSONObject("head");
                //获取data数据
                int ret = head.optInt("ret");
                if (ret == 0) {
                    JSONObject bodyData = jsonObject.optJSONObject("body");
                    //据具体接口返回对象的属性值
                    parseData(bodyData);

                    //获取是否有下一页
                    request.hasNext = bodyData.optInt("hasNext");
                    //获取下次请求的context
                    request.contextData = bodyData.optJSONArray("contextData");
                    //获取下次请求的pageContext
                    request.pageContext = bodyData.optJSONArray("pageContext");
                    Log.d("BaseResponse", "parseResponse: " + request.contextData + "\t" + request.pageContext);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * 上报是否成功
     *
     * @param data
     * @return
     */
    public boolean isSuccess(String data) {
        Log.d("BaseResponse", "reportSuccess: " + data);
        if (!FeedbackIdChecker.isInvalid(data)) {
            try {
                // Parsing starts at the first {, skipping any prefix. With no { at all,
                // substring(-1) throws and the catch returns false. Here ret is read at the top
                // level, not under head.
                String jsonStr = data.substring(data.indexOf("{"));
                JSONObject jsonObject = new JSONObject(jsonStr);
                int ret = jsonObject.optInt("ret");
                return ret == 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void requestWithRetry(final Context context, BaseResponse response, final BaseRequest request, final ReportBean reportBean,
                                        final JSONArray actionList, RetryCallback callback) {
        // Convenience form with type 0 and three attempts.
        requestWithRetry(context, response, request, reportBean, actionList, 0, 3, callback);
    }


    /**
     * 重试
     *
     * @param context
     * @param response
     * @param request
     * @param reportBean
     * @param actionList
     * @param retryCount 重试次数
     * @param callback
     */
    public static void requestWithRetry(final Context context, BaseResponse response, final BaseRequest request, final ReportBean reportBean,
                                        final JSONArray actionList, int type, int retryCount, RetryCallback callback) {
        // retryCount counts the remaining attempts: with 3, the report is sent up to three times,
        // and onFailure fires when the count reaches 0. A starting count of 0 fails without
        // sending. Retries follow at once, by recursion on the calling thread, with no delay.
        if (retryCount <= 0) {
            callback.onFailure();
            return;
        }
        String data;
        data = request.sendReport(context, reportBean, actionList, type);

        if (response.isSuccess(data)) {
            callback.onSuccess();
        } else {
            requestWithRetry(context, response, request, reportBean, actionList, type, retryCount - 1, callback);
        }
    }

    /**
     * 创建空response
     *
     * @return
     */
    public static BaseResponse createEmpty() {
        // parseData does nothing and getItems returns null, so parse with this response only
        // checks ret and updates the paging fields.
        return new BaseResponse() {
            @Override
            public void parseData(JSONObject bodyData) {
            }

            @Override
            public JSONArray getItems() {
                return null;
            }
        };
    }

    public interface RetryCallback {
        void onSuccess();

        void onFailure();
    }

    public abstract void parseData(JSONObject bodyData);

    public abstract JSONArray getItems();
}
