/*
 * Dialog body that shows a 200 dp square QR image centred in the inherited root view. Tapping the
 * image opens the website, and tapping elsewhere on the root dismisses the dialog.
 */
package com.galtenor.kxqp.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.DensityUtil;

public class QrCodeDialog extends BaseDialog{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView qrcode = new ImageView(context);
        FrameLayout.LayoutParams lp =new FrameLayout.LayoutParams(DensityUtil.dpToPx(context,200),DensityUtil.dpToPx(context,200));
        lp.gravity = Gravity.CENTER;
        qrcode.setLayoutParams(lp);
        // Looks the drawable up by name; 0 means it is absent, so the image stays empty, gets no
        // click listener and only an error is logged.
        int id = DeviceViewHelper.getDrawableId(context,"download_qrcode");
        if(id!=0){
            Drawable icon = context.getResources().getDrawable(id);
            qrcode.setImageDrawable(icon);
            qrcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AboutActivity.openWebsite(v.getContext());
                }
            });
        }else{
            Log.e("QRCodeDialog","download_qrcode is not exist");
        }
        // The image's own click listener takes taps on the image, so only taps on the surrounding
        // root reach dismiss.
        if(rootView!=null){
            rootView.addView(qrcode);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
