package com.galtenor.kxqp.pay.share;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享得会员的信息：上报给分享服务器的设备与用户参数，以及服务器返回的邀请码、分享次数和优惠券状态
 */
public class ShareInfo {
    private String rid;
    private String code;
    private String sdkVer;
    private String versionCode;
    private String versionName;
    private int compVer;
    private String mainVer;
    private String chid;
    private String subChid;
    private String uid;
    private String userId;
    private String aid;
    private String imei;
    private String shareCode;
    private String inviteCode;
    private String otherCode;
    private String shareNum;
    private int couponNum;
    private int remaining;
    private int receiveState;
    private int sign;
    private int time;
    private int update;
    private boolean isIn;
    private String msg;
    private int version;
    private String shareContent;

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getRid() {
        return rid;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setCompVer(int compVer) {
        this.compVer = compVer;
    }

    public void setMainVer(String mainVer) {
        this.mainVer = mainVer;
    }

    public void setChid(String chid) {
        this.chid = chid;
    }

    public void setSubChid(String subChid) {
        this.subChid = subChid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setOtherCode(String otherCode) {
        this.otherCode = otherCode;
    }

    public String getOtherCode() {
        return otherCode;
    }

    public void setShareNum(String shareNum) {
        this.shareNum = shareNum;
    }

    public String getShareNum() {
        return shareNum;
    }

    public void setCouponNum(int couponNum) {
        this.couponNum = couponNum;
    }

    public int getCouponNum() {
        return couponNum;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public int getRemaining() {
        return remaining;
    }

    public void setReceiveState(int receiveState) {
        this.receiveState = receiveState;
    }

    public int getReceiveState() {
        return receiveState;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public int getSign() {
        return sign;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public void setIsIn(boolean isIn) {
        this.isIn = isIn;
    }

    public boolean isIn() {
        return isIn;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    /** The entered invitation code is the other account's code. */
    public void setInputCode(String inputCode) {
        this.otherCode = inputCode;
    }

    /**
     * 上报给分享服务器的 JSON，type 为请求类型（2 提交邀请码，3 领取优惠券）
     */
    public String toPostJson(String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("sdkver", sdkVer);
            json.put("vc", versionCode);
            json.put("vn", versionName);
            json.put("compver", compVer);
            json.put("mainver", mainVer);
            json.put("chid", chid);
            json.put("subchid", subChid);
            json.put("uid", uid);
            json.put("userid", userId);
            json.put("rid", rid);
            json.put("aid", aid);
            json.put("im", imei);
            json.put("code", code);
            json.put("sharecode", shareCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
