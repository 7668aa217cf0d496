package com.galtenor.kxqp.ui.minify.util;

import android.content.Context;

import com.galtenor.kxqp.res.R;

/**
 * Default names of the folders of the minify grid: the folder of uid n - 1 is named after n.
 */
public class FolderNames {

    public static String getFolderName(Context context, int number) {
        return context.getString(R.string.minify_folder_name, number);
    }
}
