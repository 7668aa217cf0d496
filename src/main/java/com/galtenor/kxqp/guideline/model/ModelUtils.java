/*
 * Resolves the phone model string used to pick a PhoneModel handler: a model saved in preferences
 * wins, otherwise the device model is lowercased and trimmed so it can match the lowercase keys in
 * getModelHandler.
 */
package com.galtenor.kxqp.guideline.model;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.info.PhoneInfoUser;

/**
 * Description 关于 model 的方法集合
 */

public class ModelUtils {

    public static String getModelFromInfo() {
        return PhoneInfoUser.getModel();
    }

    public static String getCurrentModel(Context context) {
        String[] savedInfo = PhoneModel.getSavedModelInfo(context);
        return (savedInfo == null || savedInfo[0] == null) ? getModelFromInfo().toLowerCase().trim() : savedInfo[0];
    }

    public static String getNormalizedModel() {
        String model = getModelFromInfo().toLowerCase().trim();
        Log.d("Phone_Model", "getModel: " + model);
        return model;
    }

}
