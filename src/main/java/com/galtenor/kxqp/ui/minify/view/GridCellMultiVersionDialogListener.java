/*
 * Answers the multi version update dialog shown by GridCellClickListener.checkImportLogin. The
 * left button dismisses the dialog and launches the app as it is. The right button dismisses it,
 * marks multi payment as forced for ApkDownloader and starts the engine download.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.app.Dialog;
import android.view.View;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.multi.MultiInfoBean;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.NoticeDialogUtil;

class GridCellMultiVersionDialogListener implements NoticeDialogUtil.DialogClickListener {
    final GridCellClickListener click;
    final View view;
    final String pkg;

    GridCellMultiVersionDialogListener(GridCellClickListener click, View view, String pkg) {
        this.click = click;
        this.view = view;
        this.pkg = pkg;
    }

    @Override
    public void onClickLeft(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        this.click.launchApp(this.view);
    }

    @Override
    public void onClickRight(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The static flag is set even when no fragment is attached, and in that case nothing is
        // downloaded.
        ApkDownloader.isMultiPayForced = true;
        if (this.click.adapter.mFragment != null) {
            // Reads the same pkg + "_multi_json" entry that checkImportLogin logged, which is
            // empty when unset.
            String extraMultiVersionInfo = PrefsHelper.getString(this.click.adapter.outerGrid.context, "ext_pay_app_info", this.pkg + "_multi_json", "");
            MultiInfoBean multiInfo = MultiPayUtil.parseMultiInfo(extraMultiVersionInfo);
            this.click.adapter.mFragment.downloadMultiEngine(multiInfo, null);
        }
    }
}
