package com.galtenor.kxqp.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.NoticeDialogUtil;

/**
 * The dialog that offers a new app version, from the data that the version check put in a
 * Bundle (verName, content, showDialog). showDialog "3" is a forced update: no button to skip it.
 */
public class UpdateDialogUtil {

    public static Dialog createUpdateDialog(Context context, Bundle data,
                                            NoticeDialogUtil.DialogClickListener clickListener) {
        String verName = data.getString("verName");
        String content = data.getString("content");
        StringBuilder message = new StringBuilder(context.getString(R.string.new_version_update));
        if (!TextUtils.isEmpty(verName)) {
            message.append(' ').append(verName);
        }
        if (!TextUtils.isEmpty(content)) {
            message.append('\n').append(content);
        }
        boolean forced = TextUtils.equals(data.getString("showDialog"), "3");
        return NoticeDialogUtil.createSimpleNoticeDialog(context, message, forced,
                context.getString(R.string.dialog_cancel), context.getString(R.string.update_now), clickListener);
    }
}
