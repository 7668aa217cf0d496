/*
 * Shows the help questions from HelpDataManager as a list whose rows expand to show their answers
 * when tapped, with a back button and a link to the feedback screen. Layouts, views and drawables
 * are looked up by name at run time. A missing title, back or feedback view simply leaves that
 * part unset. The open state lives on each MessageInfo, which the adapter reads when it draws a
 * row; loadItems creates fresh items, so each new screen starts with every answer folded.
 */
package com.galtenor.kxqp.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.kxqp.sdk.EventLogger;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.ui.MessageInfo;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.util.List;

public class VipCommonQuestionAskActivity extends BaseActivity
{
    private ListView helpList;
    private List<MessageInfo> helpItems;
    private QuestionAdapter adapter;
    private ImageButton backButton;
    private TextView feedbackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
        requestWindowFeature(1);
        setContentView(getResources().getIdentifier("ly_helpcontent", "layout", getPackageName()));

        helpList = (ListView)findViewById(getResources().getIdentifier("lv_help", "id", getPackageName()));

        // Reloads the shared list, then keeps a reference to it rather than a copy.
        HelpDataManager.getInstance(this).loadItems(this);
        helpItems = HelpDataManager.getInstance(this).helpItems;
        adapter = new QuestionAdapter(this, helpItems);
        helpList.setAdapter(adapter);

        helpList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageInfo messinfo = adapter.getItemAt(position);
                // Toggles only the tapped item; the redraw then shows or hides its answer.
                messinfo.setChecked(!messinfo.isChecked());

                adapter.notifyDataSetChanged();

                // Moves the tapped row to the offset of the current first visible row, so an
                // opened answer comes into view near the top.
                View v = helpList.getChildAt(0);
                int top = v != null ? v.getTop() : 0;

                helpList.setSelectionFromTop(position, top);
            }
        });

        final int titleId = getResources().getIdentifier("title", "id", getPackageName());
        // getIdentifier gives 0 when a name is not found, so the title and the back button are
        // only set up when the layout has them.
        if (titleId > 0) {
            ((TextView)findViewById(titleId)).setText(getResources().getIdentifier("vip_pay_title", "string", getPackageName()));
        }

        int backId = getResources().getIdentifier("ib_back", "id", getPackageName());
        if (backId > 0) {
            backButton = ((ImageButton)findViewById(backId));
            final int backButtonId = getResources().getIdentifier("button_back", "drawable", getPackageName());
            if (backButtonId > 0) {
                Drawable buttonBack = getResources().getDrawable(backButtonId);
                backButton.setImageDrawable(buttonBack);
            }
            backButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden as the activity finishes, using the window token of
                    // the tapped view.
                    finish();
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                        imm.hideSoftInputFromWindow(v
                                .getWindowToken(), 0);
                    }
                }
            });
        }

        final int feedbackTextId = DeviceViewHelper.getViewId(this, "tv_feedback");
        if (feedbackTextId != 0) {
            feedbackView = ((TextView)findViewById(feedbackTextId));
            //添加底图
            int bgId = FlavorUtil.getDrawableId(this, "feedback_bg");
            VmCapFlagBase.applyResource(feedbackView, bgId, "tv_feedback");

            //添加染色
            int colorId = FlavorUtil.getColorId(this, "home_full_bg_mjb");
            // The colour is applied after the background drawable, both through VmCapFlagBase on
            // the same view.
            VmCapFlagBase.applyResource(feedbackView, colorId, "tv_feedback");

            feedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent(VipCommonQuestionAskActivity.this, "460", null, "set_a000", "1", "2", null);
                    // An implicit show_feedback action, limited to this app's own package so only
                    // its own screen can receive it.
                    Intent intent_Feedback = new Intent("show_feedback");
                    if (android.os.Build.VERSION.SDK_INT >= 4) {
                        intent_Feedback.setPackage(getPackageName());
                    }
                    intent_Feedback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_Feedback);
                    // The slide animations are looked up by name; overridePendingTransition must
                    // follow startActivity to affect this transition.
                    int openIdentifier = getResources().getIdentifier("slide_left_in", "anim", getPackageName());
                    int exitIdentifier = getResources().getIdentifier("slide_left_out", "anim", getPackageName());
                    overridePendingTransition(openIdentifier, exitIdentifier);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adapts the shared help list. It holds the list itself, so notifyDataSetChanged reflects both
     * toggles and reloads.
     */
    class QuestionAdapter extends BaseAdapter {
        private Context context;
        private List<MessageInfo> items;

        public QuestionAdapter(Context context, List<MessageInfo> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public MessageInfo getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 建立一个 holder
            QuestionViewHolder qsholder = null;
            //如果当前未复用
            if (convertView == null) {
                // A new row is inflated only when no recycled view is given, and its holder is
                // stored as the tag so later calls skip the id lookups.
                int itemRes = context.getResources().getIdentifier("ly_helpcontent_item", "layout",
                        context.getPackageName());
                convertView = LayoutInflater.from(context).inflate(itemRes, parent, false);
                qsholder = new QuestionViewHolder(convertView);
                convertView.setTag(qsholder);
            } else {
                qsholder = (QuestionViewHolder) convertView.getTag();
            }

            MessageInfo msg = getItemAt(position);
            qsholder.qustionView.setText(msg.getTitle());
            qsholder.askView.setText(msg.getContent());

            // Checked items show their answer and the open arrow, others hide it and show the fold
            // arrow. Both branches set every view, because a recycled row may carry the other
            // state.
            if(msg.isChecked()){
                qsholder.askView.setVisibility(View.VISIBLE);
                final int arrowFullId = context.getResources().getIdentifier("arrow_open", "drawable", context.getPackageName());
                // getResources here belongs to the enclosing activity, while the drawable id is
                // looked up through the adapter's context.
                qsholder.arrowView.setImageDrawable(getResources().getDrawable(arrowFullId));
            }else{
                qsholder.askView.setVisibility(View.GONE);
                final int arrowFullId = context.getResources().getIdentifier("arrow_fold", "drawable", context.getPackageName());
                qsholder.arrowView.setImageDrawable(getResources().getDrawable(arrowFullId));
            }
            return convertView;
        }

        /**
         * Keeps the three row views found by name, so each reuse of a row avoids findViewById.
         */
        private final class QuestionViewHolder {
            TextView qustionView;
            TextView askView;
            ImageView arrowView;

            public QuestionViewHolder(View view) {
                qustionView = (TextView) view.findViewById(QuestionAdapter.this.context.getResources()
                        .getIdentifier("tx_question", "id", QuestionAdapter.this.context.getPackageName()));
                askView = (TextView) view.findViewById(QuestionAdapter.this.context.getResources().getIdentifier(
                        "tx_ask", "id", QuestionAdapter.this.context.getPackageName()));
                arrowView= (ImageView) view.findViewById(QuestionAdapter.this.context.getResources()
                        .getIdentifier("iv_fold", "id", QuestionAdapter.this.context.getPackageName()));
            }
        }
    }
}
