/*
 * Parses an update-description XML stream into an AppUpdateInfo with an XmlPullParser reading
 * UTF-8. Each "infopack" start tag creates a new info object, and "upl" start tags fill it from
 * their attributes. The method returns the last object created, null when no infopack appears, and
 * null when any exception is thrown while parsing.
 */
package com.galtenor.kxqp.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApkXmlReadUtil {
    private static ApkXmlReadUtil instance;

    private ApkXmlReadUtil() {
    }

    /**
     * Lazy creation without synchronization; the object holds no state beyond this reference.
     */
    public static ApkXmlReadUtil getInstance() {
        if (instance == null) {
            instance = new ApkXmlReadUtil();
        }
        return instance;
    }

    /**
     * The stream is closed after the document end is reached, and the caller gets the parsed
     * result or null.
     */
    public AppUpdateInfo parseXml(InputStream inputStream) {
        Log.d("ApkXMLReadUtil", "readXML: ");
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int eventType = parser.getEventType();
            AppUpdateInfo info = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // Each infopack replaces the previous object, so with several infopack
                        // tags only the last is returned.
                        if ("infopack".equals(tag)) {
                            //实例化数据
                            info = new AppUpdateInfo();
                        } else if ("upl".equals(tag)) {
                            // getAttributeValue returns null for an absent attribute, so missing
                            // fields are set to null. A upl before any infopack has no object to
                            // fill, and the resulting exception makes the method return null.
                            info.setPackageName(parser.getAttributeValue(null, "pkg"));
                            info.setVersionCode(parser.getAttributeValue(null, "vc"));
                            info.setVersionName(parser.getAttributeValue(null, "vn"));
                            info.setUrl(parser.getAttributeValue(null, "url"));
                            info.setMd5(parser.getAttributeValue(null, "md5"));
                            info.setSize(parser.getAttributeValue(null, "sz"));
                            info.setShowDialog(parser.getAttributeValue(null, "showDialog"));
                            info.setContent(parser.getAttributeValue(null, "content"));
                            String str = parser.getAttributeValue(null, "targetUpdate");
                            // A missing or non-numeric targetUpdate becomes 0, while a bad
                            // targetId is left unset. isDigitsOnly is true for an empty string, so
                            // an empty value is checked separately, here and for targetId.
                            if (TextUtils.isEmpty(str) || !TextUtils.isDigitsOnly(str)) {
                                str = "0";
                            }
                            // An all-digit value beyond int range, e.g. "99999999999", throws
                            // NumberFormatException, which also makes the whole parse return null.
                            int targetUpdate = Integer.valueOf(str).intValue();
                            info.setTargetUpdate(targetUpdate);
                            str = parser.getAttributeValue(null, "targetId");
                            if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)) {
                                int targetId = Integer.valueOf(str).intValue();
                                info.setTargetId(targetId);
                            }
                        }
                        break;
                }
                // Only START_TAG events are acted on; text, end tags and other events are skipped
                // by advancing here.
                eventType = parser.next();
            }
            inputStream.close();
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
