package com.galtenor.kxqp.ui;

import android.content.Context;

import com.galtenor.app.AppItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommended apps shown on the home grid: one row of installed, not yet added apps.
 */
public class RecommendUtil {

    private static final int RECOMMEND_COUNT = 3;

    public static List<AppItem> loadRecommApps(Context context) {
        return new ArrayList<>(RecommendHelper.getRecommendAppInfoList(context, RECOMMEND_COUNT));
    }
}
