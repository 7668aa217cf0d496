/*
 * Hosts RankingGroupFragment as a screen's whole content: it clears fullscreen, applies the window
 * setup and the status mode from GlobalConfigManager, inflates "ly_mainactivity", then places the
 * fragment into the container found by name.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.yingyongbao.ui.imp.RankingGroupFragment;

public class ContainActivity extends BaseFragmentActivity{

    private Context context;
    private int statusMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this;

        DefaultUtils.initWindow(getWindow());
        DisplayUtil.setStatusMode(GlobalConfigManager.getStatusMode(context));


        statusMode = GlobalConfigManager.getStatusMode(context);

        setContentView(DefaultUtils.getLayout(context, "ly_mainactivity"));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        RankingGroupFragment mainFragment = new RankingGroupFragment();
        // The container id is resolved by name at runtime, so the inflated layout must contain a
        // view whose id is "mainactivity".
        transaction.replace(getResources().getIdentifier("mainactivity", "id", getPackageName()), mainFragment).commit();

    }
}
