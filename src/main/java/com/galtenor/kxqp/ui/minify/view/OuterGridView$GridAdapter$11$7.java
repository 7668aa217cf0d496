/*
 * Handles the two buttons of the multi-version update dialog raised from checkImportLogin. The
 * left button dismisses the dialog and launches the app as it is. The right button dismisses it,
 * sets ApkDownloader's forced multi-pay flag, and asks the fragment to download the engine that
 * the stored info describes.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.app.Dialog;
import android.view.View;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.multi.MultiInfoBean;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.NoticeDialogUtil;

class OuterGridView$GridAdapter$11$7 implements NoticeDialogUtil.DialogClickListener {
    final OuterGridView$GridAdapter$11 this$2;
    final View val$view;
    final String val$pkg;

    OuterGridView$GridAdapter$11$7(OuterGridView$GridAdapter$11 this$2, View val$view, String val$pkg) {
        this.this$2 = this$2;
        this.val$view = val$view;
        this.val$pkg = val$pkg;
    }

    @Override
    public void onClickLeft(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        this.this$2.launchApp(this.val$view);
    }

    @Override
    public void onClickRight(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The flag is set even when no fragment is attached, in which case nothing is downloaded.
        ApkDownloader.isMultiPayForced = true;
        if (this.this$2.this$1.mFragment != null) {
            // The stored info is read from the ext_pay_app_info prefs under the package name
            // followed by "_multi_json", the same key that checkImportLogin logs. For example, for
            // package p the key is "p_multi_json".
            String extraMultiVersionInfo = PrefsHelper.getString(this.this$2.this$1.this$0.context, "ext_pay_app_info", this.val$pkg + "_multi_json", "");
            MultiInfoBean multiInfo = MultiPayUtil.parseMultiInfo(extraMultiVersionInfo);
            this.this$2.this$1.mFragment.downloadMultiEngine(multiInfo, null);
        }
    }
}
