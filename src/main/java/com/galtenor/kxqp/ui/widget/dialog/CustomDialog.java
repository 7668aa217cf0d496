/*
 * A Builder collects the text, an optional content view, two DialogItem buttons, flags and one
 * RewardAdManager2.KeyListener; create then lays out a white vertical panel and wires the buttons,
 * keys and dismissal to that listener. Every way of closing ends in the dismiss listener, so
 * onDismiss3 follows a button tap or a back-key cancel alike. show builds a fresh dialog on each
 * call, shows it and only then calls onShow.
 */
package com.galtenor.kxqp.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.util.RewardAdManager2;

/**
 * The app's two-button dialog: a message, an optional content view under it, and a left and a
 * right button. The listener hears onShow when it shows, onClose for the left button, onOpen for
 * the right one, onBack and onKey for the back key, and onDismiss3 when it is gone.
 */
public class CustomDialog extends Dialog {

    /**
     * Set by Builder.create; they stay null on a dialog made with the constructor alone.
     */
    TextView messageView;
    TextView leftButton;
    TextView rightButton;

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private CharSequence message;
        private View contentView;
        private DialogItem leftItem;
        private DialogItem rightItem;
        private boolean showLeft = true;
        private boolean showRight = true;
        private boolean cancelable = true;
        /**
         * By default the back key can cancel, but a touch outside does not close the dialog.
         */
        private boolean canceledOnTouchOutside = false;
        private RewardAdManager2.KeyListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setLeftItem(DialogItem leftItem) {
            this.leftItem = leftItem;
            return this;
        }

        public Builder setRightItem(DialogItem rightItem) {
            this.rightItem = rightItem;
            return this;
        }

        /**
         * Same as setLeftItem, just as setRightButton, setKeyListener and setCallback only forward
         * to their setters.
         */
        public Builder setLeftButton(DialogItem leftItem) {
            return setLeftItem(leftItem);
        }

        public Builder setRightButton(DialogItem rightItem) {
            return setRightItem(rightItem);
        }

        public Builder setShowLeft(boolean showLeft) {
            this.showLeft = showLeft;
            return this;
        }

        public Builder setShowRight(boolean showRight) {
            this.showRight = showRight;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setListener(RewardAdManager2.KeyListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setKeyListener(RewardAdManager2.KeyListener listener) {
            return setListener(listener);
        }

        public Builder setCallback(RewardAdManager2.KeyListener listener) {
            return setListener(listener);
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, since Android rejects window features requested
            // after the content is set.
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            int pad = dp(16);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(pad, pad, pad, pad);
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextColor(Color.BLACK);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                titleView.setGravity(Gravity.CENTER);
                root.addView(titleView);
            }
            // Added even when no message is set, which leaves an empty padded line.
            dialog.messageView = new TextView(context);
            dialog.messageView.setText(message);
            dialog.messageView.setTextColor(Color.DKGRAY);
            dialog.messageView.setPadding(0, pad, 0, pad);
            root.addView(dialog.messageView);
            if (contentView != null) {
                // A view can have only one parent, so the content view is taken out of any earlier
                // parent first; this lets the same view be handed to a later builder.
                if (contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                root.addView(contentView);
            }
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            dialog.leftButton = createButton(leftItem, Color.DKGRAY, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before onClose, and the dismiss listener below then
                    // also calls onDismiss3.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClose();
                    }
                }
            });
            dialog.rightButton = createButton(rightItem, Color.rgb(0x1e, 0x88, 0xe5), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onOpen();
                    }
                }
            });
            // Hidden buttons are GONE, so with equal weights of 1 a single visible button fills
            // the row; with both shown, each takes half.
            dialog.leftButton.setVisibility(showLeft ? View.VISIBLE : View.GONE);
            dialog.rightButton.setVisibility(showRight ? View.VISIBLE : View.GONE);
            buttons.addView(dialog.leftButton, new LinearLayout.LayoutParams(0, dp(44), 1));
            buttons.addView(dialog.rightButton, new LinearLayout.LayoutParams(0, dp(44), 1));
            root.addView(buttons);
            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            // Only ACTION_DOWN is passed on, so a press is reported once and not again on release.
            // Returning false lets the dialog still handle the key, so back cancels it when
            // cancelable.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                    if (listener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        listener.onKey(event);
                        listener.onKeyAction(keyCode, event);
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            listener.onBack();
                        }
                    }
                    return false;
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (listener != null) {
                        listener.onDismiss3();
                    }
                }
            });
            return dialog;
        }

        /**
         * Each call creates a new dialog, so two calls give two dialogs.
         */
        public CustomDialog show() {
            CustomDialog dialog = create();
            dialog.show();
            if (listener != null) {
                listener.onShow();
            }
            return dialog;
        }

        private TextView createButton(DialogItem item, int defaultColor, View.OnClickListener onClick) {
            TextView button = new TextView(context);
            button.setGravity(Gravity.CENTER);
            button.setText(item != null ? item.getText() : null);
            // A colour of 0 means unset and takes the default, so fully transparent black can't be
            // chosen for a button.
            button.setTextColor(item != null && item.getTextColor() != 0 ? item.getTextColor() : defaultColor);
            button.setOnClickListener(onClick);
            return button;
        }

        /**
         * Converts dp to pixels and truncates: dp(16) at a density of 2.75 gives 44.
         */
        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
