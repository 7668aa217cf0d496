/*
 * Shows a horizontally paged guide whose content depends on an integer type read from the
 * launching intent: 1 for quick start, 2 for membership rights and 3 for usage tips. onCreate
 * reads the type, binds the views and builds the item list in that order, because prepareData
 * depends on the type and writes into the title view. createItem builds each page's GuideItem from
 * parallel string arrays and URL tables indexed by page position, and the pager adapter hands each
 * item to a fragment. refreshItems patches the shared item list in place, and the adapter returns
 * POSITION_NONE so that a later notify can rebuild the pages from it.
 */
package com.galtenor.kxqp.ui.userguide;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.util.SpAesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UserGuideContentActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ViewPager viewPager;
    /**
     * Shared page model: prepareData rebuilds it, refreshItems patches it, and the adapter reads
     * both its count and its contents.
     */
    private List<GuideItem> items = new ArrayList<>();
    /**
     * Its length sets the page count, so every array and URL table that createItem indexes by
     * position must have at least this many entries for the current type.
     */
    private String[] functionNames;
    private int guideType = 1;
    private ImageView backButton;
    private TextView titleView;

    /**
     * Indexed by page position for type 1, so its length caps how many quick start pages can be
     * built without an out-of-bounds error.
     */
    public static final String[] quickStartImages = new String[]{
            "https://img.example/app_img/49/1601364783488381.png",
            "https://img.example/app_img/50/1601364826393801.png",
            "https://img.example/app_img/47/1601364732702408.png",
            "https://img.example/app_img/45/1601364645760751.png"
    };

    public static final String[] userTipsImages = new String[]{
            "https://img.example/app_img/48/1601364753375821.png",
            "https://img.example/app_img/46/1601364684607129.png"
    };

    public static final String[] vipRightsImages = new String[]{
            "https://img.example/app_img/62/1602300608913268.png",
            "https://img.example/app_img/59/1602299288157654.png",
            "https://img.example/app_img/61/1602300596478719.png",
            "https://img.example/app_img/60/1602300580737899.png"
    };

    /**
     * Indexed by page position for type 2 alongside vipRightsImages, one avatar per rights page.
     */
    public static final String[] vipUserAvatars = new String[]{
            "https://img.example/app_img/63/1602491080124525.png",
            "https://img.example/app_img/64/1602491090727472.png",
            "https://img.example/app_img/65/1602491102391394.png",
            "https://img.example/app_img/66/1602491111706482.png"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide_content);
        // Must run before prepareData, which branches on guideType, and initViews must also come
        // first because prepareData sets text on titleView.
        readGuideType();
        initViews();
        prepareData();
        viewPager = this.findViewById(R.id.vg_user_guide);
        // The fixed-duration scroller is swapped in before the adapter is attached, so every later
        // page change uses 1500 ms.
        new FixedDurationScroller(this).installScroller(viewPager);
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Builds a new fragment on each call. The item, its position and the total count
                // go in through the constructor, which keeps them in the arguments.
                return new UserGuideContentFragment(position, items.get(position), items.size());
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // Marking every page as gone makes the pager recreate each fragment from the
                // current items after notifyDataSetChanged, instead of keeping fragments built
                // from stale data.
                return POSITION_NONE;
            }
        };
        viewPager.setAdapter(adapter);
    }

    private void initViews() {
        backButton = this.findViewById(R.id.user_guide_back);
        backButton.setOnClickListener(this);
        titleView = this.findViewById(R.id.user_guide_content_title);
    }

    /**
     * 读取引导类型，决定显示的标签页内容类型
     */
    private void readGuideType() {
        // Falls back to 1, quick start, when the extra is absent.
        guideType = getIntent().getIntExtra("user_guide_type", 1);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * 数据准备
     */
    public void prepareData() {
        String[] titleArray = getResources().getStringArray(R.array.user_tips_function_name_array);
        String resultTitle = "";
        // Each type takes its page names and screen title from its own resources; the names array
        // also fixes how many pages createItem is asked for.
        if (guideType == 1) { // 1 快速启动
            functionNames = getResources().getStringArray(R.array.start_quickly_function_name_array);
            resultTitle = getString(R.string.start_quickly_title);
        } else if (guideType == 2) { // 2 会员权益
            functionNames = getResources().getStringArray(R.array.vip_rights_function_name_array);
            resultTitle = getString(R.string.user_guide_vip_rights_title);
        } else if (guideType == 3) { // 3 使用贴士
            functionNames = getResources().getStringArray(R.array.user_tips_function_name_array);
            resultTitle = getString(R.string.user_tips_title);
        }
        titleView.setText(resultTitle);
        int pageCount = functionNames.length; // 创建标签页数量
        // Clearing first lets this method run again without duplicating pages.
        items.clear(); // 清空之前的数据
        for (int i = 0; i < pageCount; i++) {
            items.add(createItem(i));
        }

    }

    /**
     * 创建向导项数据
     *
     * @param position 索引
     * @return 生成的向导项数据
     */
    public GuideItem createItem(int position) {
        // For example, type 1 at position 2 takes quickStartImages[2] and the third entry of each
        // start_quickly array.
        GuideItem guideItem = new GuideItem();
        Resources resources = getResources();
        GuideItem.GuideHeader header = new GuideItem.GuideHeader();
        guideItem.setType(guideType);
        if (guideType == 1) { // 1 快速启动
            // 设置标题
            header.title = getString(R.string.start_quickly_title);
            // 配置图片
            header.imageUrl = quickStartImages[position];
            // 配置功能名称
            header.functionName = functionNames[position];
            // 配置功能描述
            header.description = resources.getStringArray(R.array.start_quickly_description_array)[position];
            GuideItem.InstructionState state = new GuideItem.InstructionState();
            // 配置操作说明标题
            state.title = resources.getStringArray(R.array.start_quickly_instruction_array)[position];
            // 配置“立即使用”文字
            state.useImmediatelyText = resources.getStringArray(R.array.start_quickly_use_immediately_array)[position];
            // A logged-in user gets the login variant of the text, which replaces the value read
            // just above.
            boolean isLogin = SpAesUtil.getInstance().isUserStatus(this);
            if (isLogin) {
                state.useImmediatelyText = getResources().getStringArray(R.array.start_quickly_use_immediately_login_array)[position];
            }
            // Display style 8 selects the purple color; every other style gets color_4b74c8.
            int style = GlobalConfigManager.getDisplayStyle2(this);
            if (style == 8) {
                state.colorRes = R.color.standard_position_text_checked_purple;
            } else {
                state.colorRes = R.color.color_4b74c8;
            }
            // 配置卡片信息
            guideItem.setInfo(header);
            // 配置指令信息
            guideItem.setInstruction(state);
        } else if (guideType == 2) { // 2 会员权益
            // 设置标题
            header.title = getString(R.string.user_guide_vip_rights_title);
            header.imageUrl = vipRightsImages[position];
            // 配置功能名称
            header.functionName = functionNames[position];
            // 配置功能描述
            header.description = resources.getStringArray(R.array.vip_rights_description_array)[position];
            GuideItem.VipCardState state = new GuideItem.VipCardState();
            // 默认按钮显示
            state.payRequired = false;
            state.highlighted = false;
            // 计算按钮文字
            boolean isCanFreeTrial = FreeTrialStatus.getInstance(this).isFreeTrialPossible();
            // This status is only logged and plays no part in the button choice.
            int trialStatus = FreeTrialStatus.getInstance(this).getCanFreeTrialStatus();
            Log.d("UserGuideContentActivity", "prepareData: isCanFreeTrial = " + isCanFreeTrial);
            Log.d("UserGuideContentActivity", "prepareData: trialStatus1 = " + trialStatus);
            String buttonText = resources.getString(R.string.free_trial);
            if (isCanFreeTrial) {
                buttonText = resources.getString(R.string.free_trial);//免费试用
            } else {
                state.payRequired = true;
                boolean isVip = VipManager.isVipWithRefresh(this);
                if (isVip) {
                    buttonText = resources.getString(R.string.vip_pay_again);//会员续费
                } else {
                    buttonText = resources.getString(R.string.time_limit_to_pay);//限时购买
                }
            }
            state.buttonText = buttonText;
            // 头像链接
            state.avatarUrl = vipUserAvatars[position];
            // 用户名
            state.userName = resources.getStringArray(R.array.vip_rights_user_name_array)[position];
            // 用户职业
            state.userCareer = resources.getStringArray(R.array.vip_rights_user_career_array)[position];
            // 配置用户评价
            state.userComment = resources.getStringArray(R.array.vip_rights_user_comments_array)[position];
            // This local array hides the field of the same name and is read again from resources
            // just for the highlight check.
            String[] functionNames = resources.getStringArray(R.array.vip_rights_function_name_array);
            // 判断内容是否需要高亮
            if (functionNames.length >= 4 /* 防止数组越界*/) {
                // Only the page whose name equals the fourth entry is highlighted; when the arrays
                // line up, that is position 3.
                if (functionNames[3].equals(header.functionName)) {
                    state.highlighted = true;
                }
            }
            // 配置卡片信息
            guideItem.setInfo(header);
            // 配置会员卡信息
            guideItem.setState(state);
        } else if (guideType == 3) { // 3 使用贴士
            // 设置标题
            header.title = getString(R.string.user_tips_title);
            header.imageUrl = userTipsImages[position];
            // 配置功能名称
            header.functionName = functionNames[position];
            // 配置功能描述
            header.description = resources.getStringArray(R.array.user_tips_description_array)[position];
            GuideItem.InstructionState state = new GuideItem.InstructionState();
            // 配置操作说明标题
            state.title = resources.getStringArray(R.array.user_tips_instruction_array)[position];
            // 配置“立即使用”文字
            state.useImmediatelyText = resources.getStringArray(R.array.user_tips_use_immediately_array)[position];
            int style = GlobalConfigManager.getDisplayStyle2(this);
            if (style == 8) {
                state.colorRes = R.color.standard_position_text_checked_purple;
            } else {
                state.colorRes = R.color.color_4b74c8;
            }
            // 配置卡片信息
            guideItem.setInfo(header);
            // 配置指令信息
            guideItem.setInstruction(state);
        }
        return guideItem;
    }

    /**
     * 刷新数据
     */
    public void refreshItems() {
        // 快速启动需要动态更新“立即使用”
        if (guideType == 1) {
            // For example, with four pages only items[3] is patched, and only when the login array
            // also has exactly as many entries as there are items.
            if (items.size() < 4) { // 防止不必要的出错
                return;
            }
            String[] texts = getResources().getStringArray(R.array.start_quickly_use_immediately_login_array);
            if (texts.length < 4 || texts.length != items.size()) { // 防止越界
                return;
            }
            GuideItem item = items.get(3);
            GuideItem.InstructionState state = item.getInstruction();
            boolean isLogin = SpAesUtil.getInstance().isUserStatus(this);
            // If the user is not logged in, the text is left alone, so logging out after the pages
            // were built does not bring back the default text.
            if (isLogin) {
                state.useImmediatelyText = getResources().getStringArray(R.array.start_quickly_use_immediately_login_array)[3];
            }
            // The state object was already changed in place, so these writes store the same
            // references again.
            item.setInstruction(state);
            items.set(3, item);
        }
        // 重新计算会员按钮
        if (guideType == 2) {
            // Applies the same decision as createItem but updates only buttonText; payRequired and
            // highlighted keep the values they got when the items were built.
            boolean isCanFreeTrial = FreeTrialStatus.getInstance(this).isFreeTrialPossible();
            String buttonText = getResources().getString(R.string.free_trial);
            if (isCanFreeTrial) {
                buttonText = getResources().getString(R.string.free_trial);//免费试用
            } else {
                boolean isVip = VipManager.isVipWithRefresh(this);
                if (isVip) {
                    buttonText = getResources().getString(R.string.vip_pay_again);//会员续费
                } else {
                    buttonText = getResources().getString(R.string.time_limit_to_pay);//限时购买
                }
            }
            // Every page gets the same text, and each type 2 item must already carry a card state,
            // since getState is used without a null check.
            for (int i = 0; i < items.size(); i++) {
                GuideItem item = items.get(i);
                GuideItem.VipCardState state = item.getState();
                state.buttonText = buttonText;
                items.set(i, item);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // The back arrow is the only view registered with this listener.
        if (v.getId() == R.id.user_guide_back) { // 返回页面
            onBackPressed();
        }
    }

    /**
     * 固定滚动时长的 Scroller，通过反射替换 ViewPager 的滚动器
     */
    public class FixedDurationScroller extends Scroller {

        // 固定1.5秒切换
        private int scrollDuration = 1500;

        public FixedDurationScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Calls without a duration also get scrollDuration, so page changes started in code
            // take 1.5 seconds.
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The passed duration is ignored and scrollDuration is used instead, which overrides
            // the pager's own speed-based timing.
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

        /**
         * Swaps out the ViewPager's scroller through reflection on its field named "mScroller",
         * or "m" when that name is absent. If neither field exists, the error is printed and the
         * default scroller stays.
         */
        public void installScroller(ViewPager viewPager) {
            Field field;
            try {
                try {
                    field = ViewPager.class.getDeclaredField("mScroller");
                } catch (NoSuchFieldException e) {
                    // Falls back to a field named "m"; if that lookup also fails, the outer catch
                    // handles it.
                    field = ViewPager.class.getDeclaredField("m");
                }
                // Access has to be granted before the scroller field can be written from outside
                // ViewPager.
                field.setAccessible(true);
                field.set(viewPager, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
