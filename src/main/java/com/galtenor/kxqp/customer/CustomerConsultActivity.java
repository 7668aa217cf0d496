/*
 * Shows a customer-help chat screen in which the user taps canned questions from cached
 * preferences and gets canned answers, or asks for a human and is sent to a QQ chat or group.
 * onCreate fills the preferences from VersionManager on a worker thread when no question ids are
 * cached, and then calls loadMessages on the main thread. Every message goes into one shared list
 * that ChatAdapter reads directly. Click handlers append user and service messages to that list,
 * and refreshMessages scrolls the view to the last entry. handleServiceAction chooses between the
 * three ways of reaching QQ.
 */
package com.galtenor.kxqp.customer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.app.GameUtil;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.JsonBuilder;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches its own clicks by Integer view tags set in initViews: 1 is back, 2 is manual service
 * and 5 is scroll-to-top.
 */
public class CustomerConsultActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String TAG = "CustomerConsult";

    /**
     * Preferences holding the encrypted user name and login state, read through SpAesUtil.
     */
    private SharedPreferences userInfoPrefs;
    private Context context;
    private ImageView resetTopButton;
    private ListView chatList;
    private CustomerConsultActivity.ChatAdapter chatAdapter;
    /**
     * The single message list; the adapter holds this same reference, so appends here are what the
     * list view renders.
     */
    private ArrayList<CustomerConsultActivity.ChatMessage> messages = new ArrayList<>();
    /**
     * Created during activity construction on the main thread, so posted runnables run on the UI
     * thread.
     */
    Handler handler = new Handler();
    private String userName;
    private String serviceName;
    /**
     * Stays null when no local icon file decodes; the adapter then shows the default login icon.
     */
    private Bitmap userIcon;
    private Bitmap serviceIcon;
    private RelativeLayout progressLayout;
    private ImageView progressImage;
    /**
     * Holds the group number and key under "qg"/"qgk", or "vip_qg"/"vip_qgk" for VIP users.
     */
    private SharedPreferences appsConfigPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_intelligent_layout);
        userInfoPrefs = getSharedPreferences("USERINFO", 0);
        appsConfigPrefs = getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
        userName = SpAesUtil.getInstance().getString2(userInfoPrefs, "USER_NAME");
        serviceName = context.getString(R.string.intelligent_a);
        initViews();
        long now = System.currentTimeMillis();
        Log.d(TAG, "onCreate: displayName=" + now);
        // An empty id list means nothing is cached yet, so the list is loaded only after the
        // worker-thread query.
        String problemIds = PrefsHelper.getString(context, "customer_service_info", "customer_consult_problem_id", "");
        Log.d(TAG, "onCreate: isShow=" + problemIds);
        if (TextUtils.isEmpty(problemIds)) {
            // Shown before the worker starts and hidden in the posted runnable, so the overlay
            // covers the whole query.
            showLoading(true);
            ThreadPoolManager.executeIo(new Runnable() {
                @Override public void run() {
                    // Runs off the main thread; the UI work that follows is posted back through
                    // handler, because views may only be touched on the UI thread.
                    VersionManager.getInstance().init(context);
                    VersionManager.getInstance().queryCustomerService();
                    handler.post(new Runnable() {
                        @Override public void run() {
                            // Reads the same preference keys again after the query, so the
                            // questions appear only if the query stored them.
                            loadMessages();
                            showLoading(false);
                        }
                    });
                }
            });

        } else {
            loadMessages();
        }
    }

    /**
     * Must run before loadMessages, because refreshMessages uses chatAdapter, chatList and
     * resetTopButton.
     */
    private void initViews() {
        ImageView backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        // onClick unboxes the tag as an int, so every view using this listener needs an Integer
        // tag.
        backButton.setTag(1);
        progressLayout = findViewById(R.id.progress_layout);
        progressImage = findViewById(R.id.progerss_img);
        resetTopButton = findViewById(R.id.reset_top);
        resetTopButton.setOnClickListener(this);
        resetTopButton.setTag(5);
        Button manualButton = (Button) findViewById(R.id.to_manual_server);
        manualButton.setBackgroundColor(FlavorUtil.getColor(context, "button_bg_nomal"));
        manualButton.setOnClickListener(this);
        manualButton.setTag(2);

        // Only the label changes here; whether QQ is installed is checked when the button is
        // clicked.
        if (GlobalConfigManager.isQqServiceEnabled(context)) {
            manualButton.setText(DensityUtil.getString(context, "to_manual_qq"));
        }
        chatList = findViewById(R.id.intelligent_chat_list);
        chatAdapter = new CustomerConsultActivity.ChatAdapter();
        chatList.setAdapter(chatAdapter);
    }

    /**
     * Builds the opening service message: a welcome line followed by one tappable line per cached
     * question id. It appends that message to the list and refreshes the view.
     */
    private void loadMessages() {
        // The icon file name is "usericon" followed by the user id, placed under the user icon
        // directory.
        String userIconPath =
                CustomImageUtil.getUserIconPath(context) + "usericon" +
                        SpAesUtil.getInstance().getUserId(context);
        Bitmap bitmap = CustomImageUtil.decodeSampledBitmap(userIconPath, 400, 400);
        if (bitmap != null) {
            // Rounds the sampled 400x400 bitmap; on a failed decode userIcon keeps its previous
            // value, which is null on first load.
            userIcon = CustomImageUtil.createRoundedBitmap(bitmap, 400, 400, 0, 0);
        }
        serviceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        Log.d(TAG, "initData: serviceA=" + serviceIcon);
        // Type 3 messages use the left-hand service layout in ChatAdapter.
        CustomerConsultActivity.ChatMessage chatMessage =
                new CustomerConsultActivity.ChatMessage(3, serviceName, serviceIcon);
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder(
                context.getString(R.string.welcome_to_consult));
        String ids =
                PrefsHelper.getString(context, "customer_service_info", "customer_consult_problem_id",
                        "");
        if (!TextUtils.isEmpty(ids)) {
            // Ids are separated by semicolons, so "3;7" gives questions 3 and 7 and reads keys
            // title_3/content_3 and title_7/content_7. Each segment must parse as an integer, or
            // Integer.valueOf throws.
            String[] idArray = ids.split(";");
            for (String id : idArray) {
                final int problemId = Integer.valueOf(id);
                final String title =
                        PrefsHelper.getString(context, "customer_service_info", "title_" + problemId,
                                "");
                final String answer =
                        PrefsHelper.getString(context, "customer_service_info", "content_" + problemId,
                                "");
                SpannableString spannableString = new SpannableString(title);
                // Each question title becomes a link. Tapping it logs the click, appends the title
                // as a user message and the stored answer as a service reply, then refreshes.
                spannableString.setSpan(new ClickableSpan() {
                    @Override public void onClick(View widget) {
                        // Sends a statistics event with the question id and title as JSON
                        // parameters.
                        StatisticsManager2.getInstance()
                                .newBuilder()
                                .setDescription("每日点击咨询的问题排名")
                                .setPriKey1(61000)
                                .setPriKey2(4)
                                .setParams(JsonBuilder.getInstance()
                                        .newBuilder()
                                        .put("id", Integer.valueOf(problemId))
                                        .put("problem", title)
                                        .build())
                                .build()
                                .send(context);
                        Log.d(TAG, "account = " + userName + ", answer=" + answer);
                        CustomerConsultActivity.ChatMessage myMessage =
                                new CustomerConsultActivity.ChatMessage(4,
                                        userName,
                                        userIcon,
                                        new SpannableStringBuilder(title));
                        messages.add(myMessage);
                        CustomerConsultActivity.ChatMessage service1Message =
                                new CustomerConsultActivity.ChatMessage(3,
                                        serviceName,
                                        serviceIcon,
                                        new SpannableStringBuilder(answer));
                        messages.add(service1Message);
                        refreshMessages();
                        // Sets a transparent highlight so the tapped link is not left tinted.
                        if (widget instanceof TextView) {
                            ((TextView) widget).setHighlightColor(
                                    context.getResources().getColor(android.R.color.transparent));
                        }
                    }

                    // Drawing style for the link: a configured color, 14sp text and no underline.
                    @Override public void updateDrawState(TextPaint ds) {
                        ds.setColor(DefaultUtils.getColor(context, "color_4267b2"));
                        ds.setTextSize(DensityUtil.spToPx(context, 14.0F));
                        ds.setUnderlineText(false);
                    }
                }, 0, title.trim().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Each title starts on a new line and is followed by a zero-width space, which
                // adds no visible width.
                messageBuilder.append("\n").append(spannableString).append("\u200b");
            }
        }
        // The content is set only after the loop, so the message holds every question line at
        // once.
        chatMessage.setContent(messageBuilder);
        messages.add(chatMessage);
        refreshMessages();
    }

    /**
     * Points the adapter at the list, jumps to the last row, then on the next main-loop pass shows
     * the scroll-to-top button unless the top of the first row is already visible.
     */
    private void refreshMessages() {
        chatAdapter.setMessages(messages);
        int size = messages.size();
        Log.d(TAG, "updateMessages: size=" + size);
        // With an empty list this is setSelection(-1); each caller adds at least one message
        // first.
        chatList.setSelection(size - 1);
        // Posted so it runs after the list has laid out its children for the new selection.
        handler.post(new Runnable() {
            @Override public void run() {
                if (chatList.getChildCount() > 0) {
                    int firstPos = chatList.getFirstVisiblePosition();
                    View lastChildItemView = chatList.getChildAt(0);
                    int lastChildTop = lastChildItemView.getTop();
                    // The button is hidden only when row 0 is first visible and its top edge is
                    // not above the list. Any scroll past that shows the button.
                    if (firstPos == 0 && lastChildTop >= 0) {
                        resetTopButton.setVisibility(View.GONE);
                    } else {
                        resetTopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Does nothing until initViews has found both views. The image's drawable must be an
     * AnimationDrawable, because the cast is unchecked.
     */
    private void showLoading(boolean showloading) {
        if (progressLayout != null && progressImage != null) {
            AnimationDrawable anim = (AnimationDrawable) progressImage.getDrawable();
            if (showloading) {
                progressLayout.setVisibility(View.VISIBLE);
                progressLayout.setFocusable(true);
                anim.start();
            } else {
                progressLayout.setVisibility(View.GONE);
                progressLayout.setFocusable(false);
                anim.stop();
            }
        }
    }

    @Override public void onClick(View v) {
        int tag = (int) v.getTag();
        switch (tag) {
            case 1:
                finish();
                break;
            // Manual service: logs the click, appends the user's request, then appends one service
            // reply per configured group or a single fallback reply. It may also open QQ at once.
            case 2:
                StatisticsManager2.getInstance()
                        .newBuilder()
                        .setDescription("每日点击人工客服的人数")
                        .setPriKey1(61000)
                        .setPriKey2(3)
                        .build()
                        .send(context);
                String toManualAnswerGroup =
                        PrefsHelper.getString(context, "customer_service_info",
                                "to_manual_answer_group", "");
                // True only when QQ service is enabled and at least one of the listed QQ client
                // packages is installed.
                boolean hasQQ =
                        GlobalConfigManager.isQqServiceEnabled(context) && (GameUtil.isAppInstalled(context,
                                "com.tencent.mobileqq") || GameUtil.isAppInstalled(context,
                                "com.tencent.minihd.qq") || GameUtil.isAppInstalled(context,
                                "com.tencent.mobileqqi") || GameUtil.isAppInstalled(context,
                                "com.tencent.eim") || GameUtil.isAppInstalled(context, "com.tencent.qq.kddi")
                                || GameUtil.isAppInstalled(context, "com.tencent.tim") || GameUtil.isAppInstalled(context,
                                "com.tencent.qqlite"));
                // Ask the user to install QQ when QQ service is used but no QQ client is present
                if (GlobalConfigManager.isQqServiceEnabled(context)) {
                    // The toast is a hint only; the messages and the automatic QQ launch below
                    // still run.
                    if (!hasQQ) {
                        ToastUtil.showToast(context, R.string.install_qq_first);
                    }
                }
                String customerTitle =
                        PrefsHelper.getString(context, "customer_service_info",
                                "to_manual_title", "");
                // An empty configured title falls back to the built-in "to manual" string.
                if (TextUtils.isEmpty(customerTitle)) {
                    customerTitle = context.getString(R.string.to_manual);
                }
                CustomerConsultActivity.ChatMessage myMessage =
                        new CustomerConsultActivity.ChatMessage(4,
                                userName,
                                userIcon,
                                new SpannableStringBuilder(customerTitle));
                // Added before JSON parsing, so the user's request still shows when parsing fails
                // and no reply is added.
                messages.add(myMessage);
                try {
                    // A non-empty value must be a JSON array of objects with content, qq, qq_key
                    // and types. Only an empty value uses the fallback; an empty array adds no
                    // reply and opens nothing.
                    if (!TextUtils.isEmpty(toManualAnswerGroup)) {
                        JSONArray toManualGroups = new JSONArray(toManualAnswerGroup);
                        for (int i = 0; i < toManualGroups.length(); i++) {
                            JSONObject groupObj = toManualGroups.optJSONObject(i);
                            String content = groupObj.optString("content");
                            final String qq = groupObj.optString("qq");
                            final String qqKey = groupObj.optString("qq_key");
                            // A missing "types" reads as 0 and so reaches the default branch of
                            // handleServiceAction, which joins the locally configured group.
                            final int types = groupObj.optInt("types");
                            CustomerConsultActivity.ChatMessage service1Message =
                                    new CustomerConsultActivity.ChatMessage(3,
                                            serviceName,
                                            serviceIcon);
                            String bottomText =
                                    context.getString(R.string.copy_and_join_qq_group);
                            // Type 1 is a direct chat, so the number is appended to the text and
                            // the link label changes. For example content "Contact " with qq "X"
                            // becomes "Contact X" followed by the copy-and-chat link.
                            if (types == 1) {
                                content = content + qq;
                                bottomText = context.getString(R.string.copy_and_qq);
                            }
                            SpannableStringBuilder stringBuilder =
                                    new SpannableStringBuilder(content);
                            SpannableString joinGroupSpan = new SpannableString(bottomText);
                            // The link copies the number and repeats the group's action, so the
                            // user can retry after returning from QQ.
                            joinGroupSpan.setSpan(new ClickableSpan() {
                                @Override public void onClick(View widget) {
                                    copyToClipboard(qq);
                                    handleServiceAction(types, qq, qqKey);
                                }

                                @Override public void updateDrawState(TextPaint ds) {
                                    ds.setColor(
                                            DefaultUtils.getColor(context, "color_4267b2"));
                                    ds.setTextSize(DensityUtil.spToPx(context, 14.0F));
                                    ds.setUnderlineText(false);
                                }
                            }, 0, joinGroupSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            stringBuilder.append("\n").append(joinGroupSpan);
                            service1Message.setContent(stringBuilder);
                            messages.add(service1Message);
                            // Only the first group's action runs by itself; the other groups are
                            // reached only through their links.
                            if (i == 0) {
                                handleServiceAction(types, qq, qqKey);
                            }
                        }
                    } else {
                        showQqFallbackMessage();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both the success path and the JSONException path, so the user's
                // message is always shown.
                refreshMessages();
                break;
            case 5:
                // Jumps to row 0; the button's visibility is updated only by refreshMessages.
                if (chatList != null) {
                    chatList.setSelection(0);
                }
                break;
        }
    }

    /**
     * Builds the single reply used when no group list is configured. The text is the configured
     * content followed by the number, with a copy-and-chat link. It runs the configured action at
     * once but leaves refreshing to the caller.
     */
    private void showQqFallbackMessage() {
        final String qq = PrefsHelper.getString(context, "customer_service_info", "to_manual_qq", "");
        CustomerConsultActivity.ChatMessage service1Message =
                new CustomerConsultActivity.ChatMessage(3,
                        serviceName,
                        serviceIcon);
        String toManualContent =
                PrefsHelper.getString(context, "customer_service_info",
                        "to_manual_content", "") + qq;
        // A missing type reads as 0, which joins the locally configured group.
        final int type = PrefsHelper.getInt(context, "customer_service_info",
                "to_manual_qq_type", 0);
        final String qqKey = PrefsHelper.getString(context, "customer_service_info",
                "to_manual_qq_key", "");
        // Runs before the reply is added to the list, so QQ may open before the message appears.
        handleServiceAction(type, qq, qqKey);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(toManualContent);
        SpannableString joinGroupSpan =
                new SpannableString(context.getString(R.string.copy_and_qq));
        joinGroupSpan.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                copyToClipboard(qq);
                handleServiceAction(type, qq, qqKey);
            }

            @Override public void updateDrawState(TextPaint ds) {
                ds.setColor(DefaultUtils.getColor(context, "color_4267b2"));
                ds.setTextSize(DensityUtil.spToPx(context, 14.0F));
                ds.setUnderlineText(false);
            }
        }, 0, joinGroupSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append("\n").append(joinGroupSpan);
        service1Message.setContent(stringBuilder);
        messages.add(service1Message);
    }

    // 1: open a QQ chat, 2: open the QQ group QR page, otherwise join the locally configured group
    private void handleServiceAction(int type, final String qq, final String qqKey) {
        switch (type) {
            case 1:
                openQqChat(qq);
                break;
            case 2:
                openQqGroupQr(qqKey);
                break;
            default:
                joinQqLocal();
                break;
        }
    }

    /**
     * Copies the group number from appsConfig and opens the group page using the group key. The
     * "vip_" keys are used only when the user is both logged in and VIP. A missing or empty key
     * falls back to the string resource.
     */
    public void joinQqLocal() {
        String prefix = "";
        if (SpAesUtil.getInstance().getBoolean2(userInfoPrefs, CommonData.USER_STATUS) && SpAesUtil.getInstance().isVipUser(context)) {
            prefix = "vip_";
        }
        String qq_group_key = appsConfigPrefs.getString(prefix + "qgk", null);
        if (qq_group_key == null || qq_group_key.length() == 0) {
            qq_group_key = getResources().getString(R.string.qq_group_key);
        }
        // No fallback for the number: when it is missing, copyToClipboard returns early and
        // nothing is copied.
        String qq_group = appsConfigPrefs.getString(prefix + "qg", null);
        Log.d(TAG, "joinQQLocal:qq_group_key=" + qq_group_key + ", qq_group=" + qq_group);
        copyToClipboard(qq_group);
        boolean networkAvailable = PhoneInfoUser.isNetworkAvailable(this);
        // Without a network, only a toast is shown and no page is opened.
        if (networkAvailable) {
            openQqGroupQr(qq_group_key);
        } else if (R.string.check_network != 0) {
            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a QQ chat through the mqqwpa scheme, with the argument as the uin parameter. Any
     * failure to start it, such as no app handling the scheme, is caught and printed, so the
     * screen stays open.
     */
    private void openQqChat(String key) {
        try {
            String uri = "mqqwpa://im/chat?chat_type=wpa&uin=" + key;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // NEW_TASK plus CLEAR_TOP starts the target in its own task and clears activities
            // above it there.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the key, without further encoding, to a fixed percent-encoded group-QR address and
     * launches it. Start failures are caught and printed, as in openQqChat.
     */
    private void openQqGroupQr(String qqGroupKey) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + qqGroupKey));
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input returns at once with no copy and no toast.
     */
    private void copyToClipboard(String qq) {
        if (TextUtils.isEmpty(qq)) {
            return;
        }
        ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip;
        String text = qq;
        String label = "Label";
        myClip = ClipData.newPlainText(label, text);
        if (myClipboard != null) {
            myClipboard.setPrimaryClip(myClip);
        }
        // The toast shows even when the clipboard service was null and nothing was copied.
        ToastUtil.showToast(context, R.string.copy_to_clipboard);
    }

    /**
     * Formats the time at the moment of the call in the default locale. The adapter calls it on
     * every bind, so the stamp changes as the row is redrawn.
     */
    private String currentTimeText() {
        return SimpleDateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()));
    }

    /**
     * Renders ChatMessage rows. Type 3 uses the left layout with a timestamp view, and every other
     * type uses the right layout, which has no timestamp.
     */
    class ChatAdapter extends BaseAdapter {
        ArrayList<CustomerConsultActivity.ChatMessage> messages = new ArrayList<>();

        public void setMessages(ArrayList<CustomerConsultActivity.ChatMessage> messages) {
            // Keeps the caller's list reference rather than a copy.
            this.messages = messages;
        }

        @Override public int getCount() {
            return messages.size();
        }

        @Override public Object getItem(int position) {
            return messages.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the message's type, 3 or 4, which getView uses to pick a layout.
         */
        @Override public int getItemViewType(int position) {
            CustomerConsultActivity.ChatMessage message = messages.get(position);
            return message.getType();
        }

        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            CustomerConsultActivity.ChatViewHolder viewHolder;
            // Inflates a new row when there is no recycled view or when the recycled holder's
            // layout type differs from this row's. For example a type 4 row offered a recycled
            // type 3 view is inflated again.
            boolean needReCreate = convertView == null
                    || (convertView != null && convertView.getTag() instanceof CustomerConsultActivity.ChatViewHolder
                    && ((CustomerConsultActivity.ChatViewHolder) convertView.getTag()).viewType
                    !=  getItemViewType(position));
            if (needReCreate) {
                int viewType = getItemViewType(position);
                if (viewType == 3) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.intelligent_chat_left, null);
                    viewHolder = new CustomerConsultActivity.ChatViewHolder();
                    viewHolder.avatarView = convertView.findViewById(R.id.server_avatar);
                    viewHolder.nameView = convertView.findViewById(R.id.server_name);
                    viewHolder.timeView = convertView.findViewById(R.id.time_stamp);
                    viewHolder.contentView = convertView.findViewById(R.id.message_content);
                    viewHolder.viewType = 3;
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.intelligent_chat_right, null);
                    viewHolder = new CustomerConsultActivity.ChatViewHolder();
                    viewHolder.avatarView = convertView.findViewById(R.id.server_avatar);
                    viewHolder.nameView = convertView.findViewById(R.id.server_name);
                    // The right layout binds no timestamp, so timeView stays null for type 4
                    // holders.
                    viewHolder.contentView = convertView.findViewById(R.id.message_content);
                    viewHolder.viewType = 4;
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CustomerConsultActivity.ChatViewHolder) convertView.getTag();
            }
            // Only a service message in row 0, normally the welcome message, shows a timestamp.
            // The type check also keeps the null timeView of type 4 rows from being touched.
            if (position == 0 && getItemViewType(position) == 3) {
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.timeView.setText(currentTimeText());
            } else {
                if (getItemViewType(position) == 3) {
                    viewHolder.timeView.setVisibility(View.GONE);
                }
            }
            Log.d(TAG, "getView: position=" + position);
            final CustomerConsultActivity.ChatMessage message = messages.get(position);
            Bitmap avatar = message.getAvatar();
            if (avatar == null) {
                viewHolder.avatarView.setImageResource(R.drawable.icon_login);
            } else {
                viewHolder.avatarView.setImageBitmap(avatar);
            }
            // A new listener is set on every bind, so state changes are stored on the message now
            // bound to the recycled view.
            ExpandTextView expandTextView = viewHolder.contentView;
            expandTextView.setExpandStateChange(new ExpandTextView.ExpandStateListener() {
                @Override public void onExpandStateChanged(boolean isExpand) {
                    Log.d(TAG, "onExpandType: isExpand =" + isExpand + ", position=" + position);
                    // Stored on the message so the expanded or collapsed state survives recycling,
                    // and is restored below through setSpanText.
                    message.setExpanded(isExpand);
                    // Expanding the last row scrolls to it, keeping the longer text in view.
                    if (isExpand && position == getCount() - 1) {
                        chatList.setSelection(position);
                    }
                }
            });
            // The text width is the screen width minus 106dp.
            expandTextView.setLayoutWidth(
                    DensityUtil.getScreenWidth(context) - DensityUtil.dipToPx(context, 106.0F));
            expandTextView.setMaxLines(7);
            SpannableStringBuilder messageContent = message.getContent();
            Log.d(TAG, "getView: messageContent=" + messageContent);
            expandTextView.setSpanText(messageContent, message.isExpanded());
            viewHolder.nameView.setText(message.getName());
            return convertView;
        }
    }

    /**
     * Caches the child views of one inflated row. viewType records which layout was inflated, so
     * recycling can detect a mismatch.
     */
    class ChatViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView timeView;
        ExpandTextView contentView;
        int viewType;
    }

    /**
     * One chat entry: type 3 is drawn on the service side and type 4 on the user side. The name,
     * avatar and content are shown as given, and a null avatar shows the default icon.
     */
    class ChatMessage {

        private int type;
        private String name;
        private Bitmap avatar;
        private SpannableStringBuilder content;
        /**
         * Starts false, so each message is first shown with the collapsed setting.
         */
        boolean expanded = false;

        /**
         * Leaves content null; loadMessages and the reply builders call setContent before the
         * message is added to the list.
         */
        ChatMessage(int type, String name, Bitmap avatar) {
            this.type = type;
            this.name = name;
            this.avatar = avatar;
        }

        public ChatMessage(int type, String name, Bitmap avatar, SpannableStringBuilder content) {
            this.type = type;
            this.name = name;
            this.avatar = avatar;
            this.content = content;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public Bitmap getAvatar() {
            return avatar;
        }

        public SpannableStringBuilder getContent() {
            return content;
        }

        public void setContent(SpannableStringBuilder content) {
            this.content = content;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }
}
