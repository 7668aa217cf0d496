package com.galtenor.kxqp.ui.deterrent;

import android.content.Context;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.widget.dialog.CustomDialog;
import com.galtenor.kxqp.ui.widget.dialog.DialogItem;
import com.galtenor.kxqp.util.RewardAdManager2;

/**
 * The dialog of the VIP rights with today's price: the right button opens the pay page
 * (listener.onOpen), the left one closes it, or signs in first when the offer was made to a user
 * who is not signed in ("login_and_limited_time_offer").
 */
public class VipRightsDialogs {

    public static CustomDialog show(Context context, String dailyPrice, String from,
            RewardAdManager2.KeyListener listener) {
        boolean needLogin = "login_and_limited_time_offer".equals(from);
        String message = context.getString(R.string.svip_rights);
        if (dailyPrice != null && dailyPrice.length() > 0) {
            message = message + "\n" + context.getString(R.string.vip_daily_price, dailyPrice);
        }
        return new CustomDialog.Builder(context)
                .setMessage(message)
                .setLeftItem(new DialogItem().setText(context.getString(
                        needLogin ? R.string.user_login : R.string.deterrent_cancel)))
                .setRightItem(new DialogItem().setText(context.getString(R.string.get_vip_member)))
                .setCancelable(true)
                .setListener(listener)
                .show();
    }
}
