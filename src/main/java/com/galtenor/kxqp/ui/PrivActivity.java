package com.galtenor.kxqp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.platforms.AddPrivGameActivity;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The private space, opened behind the secret password (LockAppActivity starts it as its
 * "targetActivity"): the apps of the space that AddPrivGameActivity adds into, each started in its
 * space on a tap, and the entry to AddPrivGameActivity, whose add ("add_game") redraws the grid.
 */
public class PrivActivity extends BaseActivity {

    private final List<GaltenorAppInfo> apps = new ArrayList<>();
    private BaseAdapter adapter;

    private final BroadcastReceiver addReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_priv);
        GridView grid = (GridView) findViewById(R.id.priv_grid);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return apps.size();
            }

            @Override
            public Object getItem(int position) {
                return apps.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(PrivActivity.this);
                GaltenorAppInfo info = apps.get(position);
                cell.setGravity(Gravity.CENTER);
                cell.setText(info.getAppName());
                cell.setCompoundDrawablesWithIntrinsicBounds(null, DeviceViewHelper.getAppIcon(info.getAppPackageName(), PrivActivity.this), null, null);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GaltenorAppInfo info = apps.get(position);
                PlatSdk.getInstance().startApp(PrivActivity.this, info.getPath(), info.getAppPackageName(), info.getUid());
            }
        });
        findViewById(R.id.priv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PrivActivity.this, AddPrivGameActivity.class));
            }
        });
        IntentFilter filter = new IntentFilter(getPackageName() + "add_game");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(addReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(addReceiver, filter);
        }
        reload();
    }

    private void reload() {
        apps.clear();
        for (boolean arm64 : new boolean[]{false, true}) { // the private space's own lists
            apps.addAll(InitialData.getInstance(this).parseLocalConfig(VersionManager.getInstance().getListPath(arm64), -1, 0, null, arm64, false));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(addReceiver);
        super.onDestroy();
    }
}
