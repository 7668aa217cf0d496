package com.galtenor.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * These helpers set a view background with setBackground from Jelly Bean onward and with the
 * deprecated setter below that.
 */
public class Versioning {

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void setBackgroundDrawable(int id, View target, Resources resources) {
        // An id of zero or a negative id is ignored, and the current background is left unchanged.
        if (id > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                target.setBackground(resources.getDrawable(id));
            } else {
                target.setBackgroundDrawable(resources.getDrawable(id));
            }
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void setBackgroundDrawable(int id, View target, Context resources) {
        if (id > 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    target.setBackground(resources.getResources().getDrawable(id));
                } else {
                    target.setBackgroundDrawable(resources.getResources().getDrawable(id));
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void setBackground(View target, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            target.setBackground(drawable);
        } else {
            target.setBackgroundDrawable(drawable);
        }
    }
}
