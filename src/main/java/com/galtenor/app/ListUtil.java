package com.galtenor.app;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class ListUtil {
    private static String processName = null;

    /**
     * 是否处于主进程
     *
     * @param context context
     * @return true-主进程.false-非主进程
     */
    public static boolean isMainProcess(Context context) {
        // The process name is cached in a static field after the first successful read. If the
        // read fails, the cached value stays null and this returns false.
        if (processName == null) {
            processName = getProcessName();
        }
        return processName != null && context != null && TextUtils.equals(processName, context.getPackageName());
    }

    private static String readProcessName() {
        try {
            // /proc/<pid>/cmdline pads the name with NUL characters, and trim removes them. If the
            // file is empty or can't be read, the name comes from Android 9 and later, else null.
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            String processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            // Where /proc can't be read, Android (9 and later) gives the name itself.
            return android.os.Build.VERSION.SDK_INT >= 28 ? android.app.Application.getProcessName() : null;
        }
    }

    /**
     * 获取进程名称
     *
     * @return 进程名
     */
    public static String getProcessName() {
        // A null or empty cache is read again on each call.
        if (TextUtils.isEmpty(processName)) {
            processName = readProcessName();
        }
        return processName;
    }

    /**
     * 将字符串首字符大写
     *
     * @param src 字符串
     * @return 处理后的字符串
     */
    public static String capitalize(String src) {
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        char[] cs = src.toCharArray();
        // Only the first char is changed. A surrogate pair at the start is left as it is.
        cs[0] = Character.toUpperCase(cs[0]);
        return String.valueOf(cs);
    }

    /**
     * 将集合转换成json数组
     *
     * @param list 字符串集合
     * @return 转换结果
     */
    public static String toJsonArray(List<String> list) {
        // A null or empty list gives an empty string, not "[]".
        if (list == null || list.size() == 0) {
            return "";
        }
        return new JSONArray(list).toString();
    }

    public static List<String> fromJsonList(String json) {
        if (TextUtils.isEmpty(json)) {
            // The empty result is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
        try {
            return new Gson().fromJson(json, new TypeToken<List<String>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * 将集合转换成字符串数组
     *
     * @param list 字符串集合
     * @return 转换结果
     */
    public static String[] toStringArray(List<String> list) {
        if (list == null || list.size() == 0) {
            return new String[0];
        }
        String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * 通过 hashSet 去重
     *
     * @param list 待处理的集合
     * @return 去重的集合
     */
    public static <T> List<T> unique(List<T> list) {
        // Duplicates are removed, but the original order is lost. A null list throws.
        return new ArrayList<T>(new HashSet<T>(list));
    }

    /**
     * @param list 待处理的集合
     * @param <T>  泛型
     * @return 去空的集合
     */
    public static <T> List<T> removeNulls(List<T> list) {
        // The list is changed in place and returned. Immutable lists throw.
        Iterator<T> iterator = list.iterator();
        while (iterator.hasNext()) {
            T t = iterator.next();
            if (t == null) {
                iterator.remove();
            }
        }
        return list;
    }
    
    public static List<String> sortStrings(List<String> list) {
        // Sorts in place. Nulls go last, and strings compare by UTF-16 code unit, then by length,
        // so "ab" comes before "abc" because 2-3 is negative.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStrings((String) o1, (String) o2);
            }
    
            public int compareStrings(String string1, String string2) {
                if (string1 == null && string2 == null) {
                    return 0;
                }
                if (string1 == null) {
                    return 1;
                }
                if (string2 == null) {
                    return -1;
                }
                try {
                    int i = 0;
                    int length = Math.min(string1.length(), string2.length());
                    while (i < length) {
                        char c1 = string1.charAt(i);
                        char c2 = string2.charAt(i);
                        if (c1 != c2) {
                            return c1 - c2;
                        }
                        i++;
                    }
                    length = string1.length();
                    int length2 = string2.length();
                    return length - length2;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });
        return list;
    }
}
