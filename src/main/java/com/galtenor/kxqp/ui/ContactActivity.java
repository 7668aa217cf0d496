/*
 * Shows a list of contact entries (phone, qq group, official account, email) built from the
 * "appsConfig" preferences, with string resources as fallback, and acts on taps. onCreate fills
 * displayItems and subtitles in parallel, one subtitle per entry, so the adapter can read both by
 * position. When the user status flag read through SpAesUtil is set and isVip is true, keys and
 * resource names are read with a "vip_" prefix. handleItemClick works out which entry was tapped
 * by substring match against label or value strings that onCreate stored in fields, then opens the
 * dialer, opens the group through GameUtil, or starts a mailto intent.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends BaseActivity {

    /**
     * Must stay the same length and order as subtitles, because getView reads both lists at the
     * same position.
     */
    private List<String> displayItems;

    private Context context;
    private SharedPreferences userPrefs;

    private ListView listView;
    private ContactAdapter adapter;

    /**
     * Scratch holder reused for one resource id after another throughout onCreate, handleItemClick
     * and initBackButton.
     */
    private int resId;
    private String wechatValue;
    private String qqGroupName;
    private String emailName;
    private String phoneName;

    private String wechatAccount;
    private String qqGroup;
    private String email;
    private String telephone;

    private List<String> subtitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        // Holds the user status flag that decides whether the "vip_" keys are used.
        userPrefs = getSharedPreferences("USERINFO", MODE_MULTI_PROCESS);
        View contentView = FlavorUtil.getLayoutView(context, "lyl_contact");
        // If the layout view cannot be obtained, the activity is left without content, no list is
        // built and no taps can reach handleItemClick.
        if (contentView == null){
            return;
        }
        setContentView(contentView);
        initBackButton();
        TextView tv_title = (TextView) findViewById(R.id.title);
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ContactActivity", "onClick: BuildConfig.BUILD_LOG_SWITCH = false");
            }
        });
        displayItems = new ArrayList<>();
        SharedPreferences spAppsConfig = getSharedPreferences("appsConfig", Context.MODE_PRIVATE);

        // This local shadows the telephone field; the field is set only when a non-empty number is
        // found, and handleItemClick relies on that.
        String telephone = spAppsConfig.getString("tel", null);
        Log.d("ContactActivity", "telephone = " + telephone);

        resId = R.string.work_time;
        String workTime = "";
        if (resId != 0) {
            workTime = getResources().getString(resId);
        }
        // The phone entry is the only one given a non-empty subtitle, the working hours; every
        // other entry adds "".
        subtitles.clear();
        resId = R.string.phone_name;
        if (resId > 0) {
            phoneName = getResources().getString(resId);
            resId = R.layout.lyl_contact;
            if (telephone != null && telephone.length() != 0 && resId > 0) {
                this.telephone = telephone;
                displayItems.add(phoneName + this.telephone);
                subtitles.add(workTime);
            }
        }
        boolean status = SpAesUtil.getInstance().readBoolean(userPrefs, CommonData.USER_STATUS);
        Log.d("ContactActivity", "status = " + status);

        // Example: for a vip user the group comes from key "vip_qg", falling back to the resource
        // "vip_qq_group", and vipDesc is appended to the shown text; other users read "qg" and
        // "qq_group" with nothing appended.
        String sVip = "";
        String vipDesc = "";
        if (status && SpAesUtil.getInstance().isVip(context)) {
            sVip = "vip_";
            vipDesc = DeviceViewHelper.getString(context, "vip_qq");
        }
        String qq_group = spAppsConfig.getString(sVip + "qg", null);
        Log.d("ContactActivity", "qq_group = " + qq_group);
        if (qq_group != null && qq_group.length() != 0) {
            resId = R.string.qq_group_name;
            if (resId > 0) {
                qqGroupName = getResources().getString(resId);
                qqGroup = qq_group;
                displayItems.add(qqGroupName + this.qqGroup + vipDesc);
                subtitles.add("");
            }
        } else {
            // getIdentifier returns 0 when no resource has that name, so the group entry is left
            // out.
            resId = getResources().getIdentifier(sVip + "qq_group", "string", getPackageName());
            if (resId > 0) {
                qqGroup = getResources().getString(resId);
                resId = R.string.qq_group_name;
                if (resId > 0) {
                    qqGroupName = getResources().getString(resId);
                    displayItems.add(qqGroupName + this.qqGroup + vipDesc);
                    subtitles.add("");
                }
            }
        }
        resId = R.string.wechat_official_accounts_value;
        if (resId > 0) {
            wechatValue = getResources().getString(resId);
            // handleItemClick has no branch of its own for this entry.
            wechatAccount = DeviceViewHelper.getString(context, "wechat_official_accounts");
            displayItems.add(wechatAccount + this.wechatValue);
            subtitles.add("");
        }
        resId = R.string.email;
        if (resId > 0) {
            email = getResources().getString(resId);
            resId = R.string.email_name;
            if (resId > 0) {
                emailName = getResources().getString(resId);
                displayItems.add(emailName + this.email);
                subtitles.add("");
            }
        }

        resId = R.id.lv_contact;
        if (resId > 0) {
            listView = (ListView) findViewById(resId);
            adapter = new ContactAdapter(this, displayItems, subtitles);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleItemClick(displayItems, position);
                }
            });
        }
    }

    long[] clickTimes = new long[3];

    /**
     * Branches are checked in order (phone, then group, then email), so the first substring that
     * matches decides the action; nothing at all happens unless phoneName is non-empty.
     */
    public void handleItemClick(List<String> displayItems, int position) {
        if (displayItems != null && displayItems.size() > 0 && phoneName != null && phoneName.length() > 0) {
            if (displayItems.get(position).toString().contains(phoneName)) {
                if (telephone != null && telephone.length() > 0) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call; a missing dialer app ends up in the catch block.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone));
                        startActivity(callIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ContactActivity", "e:" + e.getLocalizedMessage());
                    }
                }
            } else if (qqGroup != null && this.displayItems.get(position).toString().contains(qqGroup)) {
                // The vip prefix is worked out again at tap time, so the key matches the user's
                // status at that moment, not at onCreate.
                SharedPreferences spAppsConfig = getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
                String sVip = "";
                if (SpAesUtil.getInstance().readBoolean(userPrefs, CommonData.USER_STATUS) && SpAesUtil.getInstance().isVip(context)) {
                    sVip = "vip_";
                }
                String qq_group_key = spAppsConfig.getString(sVip + "qgk", null);
                // Falls back from the "qgk" preference to the "qq_group_key" string resource; if
                // neither exists, null is passed on to openQqQrCode.
                if (qq_group_key == null || qq_group_key.length() == 0) {
                    resId = getResources().getIdentifier(sVip + "qq_group_key", "string", getPackageName());
                    if (resId > 0) {
                        qq_group_key = getResources().getString(resId);
                    }
                }
                GameUtil.openQqQrCode(context, qq_group_key);
            } else if (displayItems.get(position).toString().contains(this.emailName)) {
                Log.d("ContactActivity", "email");
                if (TextUtils.isEmpty(this.email)) {
                    return;
                }
                // SENDTO with a mailto URI limits the chooser to email apps; if none is installed
                // the Throwable is caught and only logged.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + this.email));
                try {
                    startActivity(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.d("ContactActivity", "exception = " + e.getMessage());
                }
            }
        }
    }

    /**
     * Sets the back icon, makes the button close the screen and hide the keyboard, and paints the
     * button's parent with the flavor drawable "add_title_bg_blue".
     */
    private void initBackButton() {
        resId = R.id.ib_conact_back;
        if (resId > 0) {
            ImageButton backButton = (ImageButton) findViewById(resId);
            resId = R.drawable.button_back;
            if (resId > 0) {
                backButton.setImageDrawable(getResources().getDrawable(resId));
            }
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish() does not end this method, so the keyboard is still hidden using the
                    // button's window token.
                    finish();
                    // Hide soft keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (Build.VERSION.SDK_INT >= 3) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });
            String title_bg_blue = "add_title_bg" + "_blue";
            // The background goes on the button's container, not on the button itself, and only
            // when that parent is a View.
            Object parent = backButton.getParent();
            if (parent != null && parent instanceof View) {
                View viewParent = (View) parent;
                VmCapFlagBase.setBackground(viewParent, FlavorUtil.getDrawable(context, title_bg_blue),
                        "viewParent");
            }
        }
    }

    /**
     * Renders each contact string with its subtitle at the same index; it keeps the activity's own
     * lists, so both must have an entry for each position it shows.
     */
    public class ContactAdapter extends BaseAdapter {

        private Context context = null;

        private List<String> contacts = null;
        private List<String> subtitles;

        public ContactAdapter(Context context, List<String> contacts, List<String> subtitles) {
            super();
            this.context = context;
            this.contacts = contacts;
            this.subtitles = subtitles;
        }

        @Override
        public int getCount() {
            return this.contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return this.contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when there is no convertView to reuse, and caches the two text views
         * in the row's tag so recycled rows skip findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.lyl_contact_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.titleView.setText(this.contacts.get(position));
            viewHolder.subtitleView.setText(this.subtitles.get(position));
            return convertView;
        }

        class ViewHolder {

            public ViewHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.tv_contact_item);
                subtitleView = (TextView) view.findViewById(R.id.tv_contact_item2);
            }

            TextView titleView;
            TextView subtitleView;
        }
    }
}
