/*
 * Stateless helpers that check text values and turn a current and maximum pair into a percent
 * label.
 */
package com.galtenor.kxqp.yingyongbao.ui.util;

/**
 * 字符串检查与进度文字
 */
public class FeedbackIdChecker {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * 空串、空白或 "null" 都不是有效值
     */
    public static boolean isInvalid(String text) {
        return text == null || text.trim().length() == 0 || "null".equalsIgnoreCase(text.trim());
    }

    /**
     * 百分比文字，例如 (30, 120) 为 "25%"
     */
    public static CharSequence buildProgressText(int cur, int max) {
        if (max <= 0) {
            return "0%";
        }
        // Multiplying as long keeps cur times 100 from overflowing int for large counts before the
        // division.
        return (int) (cur * 100L / max) + "%";
    }
}
