package com.galtenor.kxqp.ui.deterrent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.freetrial.FreeTrialCallbacks;
import com.galtenor.kxqp.freetrial.FreeTrialManager;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.widget.dialog.CustomDialog;
import com.galtenor.kxqp.ui.widget.dialog.DialogItem;
import com.galtenor.kxqp.util.RewardAdManager2;

/**
 * The deterrent dialogs: shown where the user is about to leave or is refused something, they
 * offer what is left to take (a free trial, an unused ticket) before the user goes.
 */
public class DialogBuilder {

    /**
     * Told when the user confirms the dialog.
     */
    public abstract static class Action1 {
        public abstract void onOkClick(Action1 action);
    }

    private static DialogBuilder instance;

    private final Context context;
    private Dialog dialog;

    private DialogBuilder(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DialogBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new DialogBuilder(context);
        }
        return instance;
    }

    /**
     * The pay page is left while a ticket is unused: the user stays, or leaves through the action.
     * The dialog is shown once.
     */
    public void show(Activity activity, final Action1 action) {
        PrefsHelper.putBoolean(activity, "alipay", "ticket_deterrent_dialog_need_show", false);
        dialog = new CustomDialog.Builder(activity)
                .setTitle(activity.getString(R.string.deterrent_title))
                .setMessage(activity.getString(R.string.deterrent_ticket_left))
                .setLeftItem(new DialogItem().setText(activity.getString(R.string.deterrent_cancel)))
                .setRightItem(new DialogItem().setText(activity.getString(R.string.deterrent_leave)))
                .setListener(new RewardAdManager2.KeyListener() {
                    @Override
                    public void onOpen() {
                        if (action != null) {
                            action.onOkClick(action);
                        }
                    }
                })
                .show();
    }

    /**
     * Something was refused: the tips say why, and the user may take a free trial instead. The
     * callback gets true when the trial was granted.
     */
    public void show(Activity activity, String tips, RewardAdManager2.PayCallback callback) {
        showTrialDialog(activity, tips, callback, null);
    }

    /**
     * As show with tips, with the default text when tips is empty, and the key listener told of
     * closing and of the back key.
     */
    public void showTrialDialog(Activity activity, String tips, final RewardAdManager2.PayCallback callback,
            final RewardAdManager2.KeyListener keyListener) {
        String message = TextUtils.isEmpty(tips) ? activity.getString(R.string.free_trial_vip_dialog) : tips;
        dialog = new CustomDialog.Builder(activity)
                .setTitle(activity.getString(R.string.deterrent_title))
                .setMessage(message)
                .setLeftItem(new DialogItem().setText(activity.getString(R.string.deterrent_cancel)))
                .setRightItem(new DialogItem().setText(activity.getString(R.string.deterrent_try_free)))
                .setListener(new RewardAdManager2.KeyListener() {
                    @Override
                    public void onOpen() {
                        tryFreeTrial(callback);
                    }

                    @Override
                    public void onClose() {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                        if (keyListener != null) {
                            keyListener.onClose();
                        }
                    }

                    @Override
                    public void onBack() {
                        if (keyListener != null) {
                            keyListener.onBack();
                        }
                    }
                })
                .show();
    }

    /**
     * The same dialog as showTrialDialog.
     */
    public void showDialog(Activity activity, String tips, RewardAdManager2.PayCallback callback,
            RewardAdManager2.KeyListener keyListener) {
        showTrialDialog(activity, tips, callback, keyListener);
    }

    /**
     * The app is already added: the callback gets true when the user adds it once more.
     */
    public void showDialog(Activity activity, final RewardAdManager2.PayCallback callback) {
        dialog = new CustomDialog.Builder(activity)
                .setMessage(activity.getString(R.string.deterrent_repeat_add))
                .setLeftItem(new DialogItem().setText(activity.getString(R.string.deterrent_cancel)))
                .setRightItem(new DialogItem().setText(activity.getString(R.string.deterrent_ok)))
                .setListener(new RewardAdManager2.KeyListener() {
                    @Override
                    public void onOpen() {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }

                    @Override
                    public void onClose() {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                })
                .show();
    }

    /**
     * Closes the dialog shown last, if it is still up.
     */
    public void clear() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        dialog = null;
    }

    /**
     * The view of the rights of the SVIP, with the free trial offer when withTrial is set.
     */
    public static TextView createView(Context context, boolean withTrial) {
        TextView view = new TextView(context);
        view.setTextColor(Color.DKGRAY);
        String text = context.getString(R.string.svip_rights);
        if (withTrial) {
            text = text + "\n" + context.getString(R.string.free_trial_vip_dialog2);
        }
        view.setText(text);
        return view;
    }

    private void tryFreeTrial(final RewardAdManager2.PayCallback callback) {
        FreeTrialManager.getInstance().tryFreePay(context, new FreeTrialCallbacks.StatusCallback() {
            @Override
            public void onStatusChanged(int status) {
                if (callback == null) {
                    return;
                }
                // 1: the trial was granted, 2: none is left, 3: the request failed.
                if (status == 3) {
                    callback.onFailure();
                }
                callback.onResult(status == 1);
            }
        });
    }
}
