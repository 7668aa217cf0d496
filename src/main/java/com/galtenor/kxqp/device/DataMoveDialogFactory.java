/*
 * Builds the notice dialog for a data move, choosing the title and button texts from the numeric
 * type and passing them with the caller's listener to NoticeDialogUtil.createSimpleNoticeDialog.
 */
package com.galtenor.kxqp.device;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.NoticeDialogUtil;

public class DataMoveDialogFactory {
    private static final int TYPE_FOR_CHINESE_SYSTEM = 1;
    private static final int TYPE_FOR_FOREIGN_SYSTEM = 2;
    private static final int TYPE_FOR_MULTI_WECHAT = 3;

    public static Dialog createDataMoveDialog(Context context, int type,
                                              NoticeDialogUtil.DialogClickListener listener) {
        // All three texts stay null unless a case below sets them, so an unknown type yields a
        // dialog with no title and no button texts.
        String title = null;
        String left = null;
        String right = null;

        switch (type) {
            case TYPE_FOR_CHINESE_SYSTEM:
                title = DefaultUtils.getString(context, "data_move_dialog_01");
                left = DefaultUtils.getString(context, "data_move_ignore");
                right = DefaultUtils.getString(context, "data_move_install");
                break;
            case TYPE_FOR_FOREIGN_SYSTEM:
                title = DefaultUtils.getString(context, "data_move_dialog_02");
                left = DefaultUtils.getString(context, "data_move_ignore");
                right = DefaultUtils.getString(context, "data_move_think_about");
                break;
            // Only the title and the right button are set here, so left stays null.
            case TYPE_FOR_MULTI_WECHAT:
                title = DefaultUtils.getString(context, "data_move_for_multi_wechat");
                right = DefaultUtils.getString(context, "data_move_for_multi_wechat_button_ok");
                break;
            default:
                break;
        }

        // The third argument is true exactly when no left text was set, which is the case for
        // TYPE_FOR_MULTI_WECHAT and for unknown types; both system types pass false.
        return NoticeDialogUtil.createSimpleNoticeDialog(
                context, title, TextUtils.isEmpty(left),
                left, right, listener);
    }
}
