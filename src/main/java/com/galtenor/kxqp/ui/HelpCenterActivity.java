/*
 * Shows a help list whose entries come from the HelpData singleton and expand or collapse in place
 * when tapped. The item click listener flips the item's checked flag and refreshes the adapter.
 * The adapter's getView then shows the answer with an open arrow for checked items and hides it
 * for the rest. The back button finishes the screen and hides the keyboard, and the feedback
 * button launches the "show_feedback" action inside this package with a slide animation.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.view.TextViewFixTouchConsume;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.util.List;

public class HelpCenterActivity extends BaseActivity {
    
    private ListView listView;
    private List<MessageInfo> items;
    private HelpAdapter adapter;
    private ImageButton backButton;
    private TextView feedbackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but still before setContentView, which is the point by which
        // a window feature must be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ly_helpcontent);
        listView = (ListView) findViewById(R.id.lv_help);
        // loadItems runs before items is read. The adapter receives that same list reference from
        // HelpData, so the checked flags it toggles are stored on the MessageInfo objects HelpData
        // holds.
        HelpData.getInstance().loadItems(this);
        items = HelpData.getInstance().items;
        adapter = new HelpAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                MessageInfo item = adapter.getItemAt(position);
                item.setChecked(!item.isChecked());
                adapter.notifyDataSetChanged();
                // Offset of the first visible row, which is negative when that row is partly
                // scrolled off, or 0 when the list has no children. setSelectionFromTop then
                // places the tapped row at that offset. For example, tapping position 5 while the
                // first child's top is -12 puts row 5 twelve pixels above the list's top edge.
                View itemView = listView.getChildAt(0);// 获取第一项的视图
                //偏移位置, 默认为0
                int top = (itemView == null) ? 0 : itemView.getTop();
                listView.setSelectionFromTop(position, top);
            }
        });
        
        int iconBackId = R.id.ib_back;
        if (iconBackId > 0) {
            backButton = (ImageButton) findViewById(iconBackId);
            int backIcon = R.drawable.button_back;
            if (backIcon > 0) {
                Drawable drawable = getResources().getDrawable(backIcon);
                backButton.setImageDrawable(drawable);
            }
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                    // The soft keyboard is hidden using the tapped button's window token. The SDK
                    // check is true on every release from CUPCAKE on.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // 隐藏软键盘 
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.CUPCAKE) {
                        imm.hideSoftInputFromWindow(
                                view.getWindowToken(), 0);
                    }
                }

            });
        }
        
        int feedbackTvId = R.id.tv_feedback;
        if (0 != feedbackTvId) {
            feedbackButton = (TextView) findViewById(feedbackTvId);
            VmCapFlagBase.setViewBackground(feedbackButton, FlavorUtil.getBgDrawable(this,
                    "feedback_bg"), "tv_feedback");
            VmCapFlagBase.setViewBackground(feedbackButton, FlavorUtil.getDrawableByName(this,
                    "home_full_bg_mjb"), "tv_feedback");
            feedbackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Implicit intent for the "show_feedback" action. setPackage limits resolution
                    // to this app's own components, and FLAG_ACTIVITY_NEW_TASK is set before
                    // starting it.
                    Intent intent = new Intent("show_feedback");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT) {
                        intent.setPackage(getPackageName());
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in,
                            R.anim.slide_left_out);
                }

            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Adapter over the list passed in; it returns items by index and uses the position as the item
     * id.
     */
    class HelpAdapter extends BaseAdapter {
        private Context context;
        private List<MessageInfo> items;
        
        public HelpAdapter(Context context, List<MessageInfo> items) {
            this.context = context;
            this.items = items;
        }
        
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        public MessageInfo getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ItemHolder holder = null;
            // Rows are recycled. A new row is inflated, with an ItemHolder stored as its tag, only
            // when convertView is null; otherwise the holder is read back from the tag, so every
            // recycled row must have been built by this method.
            if(convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(R.layout.ly_helpcontent_item, parent, false);
                holder = new ItemHolder(view);
                view.setTag(holder);
            }else {
                view = convertView;
                holder = (ItemHolder) view.getTag();
            }
            MessageInfo item = getItemAt(position);
            holder.question.setText(item.getTitle());
            holder.answer.setText(item.getContent());
            // setMovementMethod makes the TextView focusable, so focus is turned off right after;
            // a focusable child would keep the row from receiving the list's item clicks.
            holder.answer.setMovementMethod(TextViewFixTouchConsume.FixedMovementMethod.getInstance());
            holder.answer.setFocusable(false);
            // Expanded state comes only from item.isChecked, so a recycled row always has both its
            // answer visibility and its arrow reset.
            if(item.isChecked()) {
                holder.answer.setVisibility(View.VISIBLE);
                holder.arrow.setImageDrawable(getResources().getDrawable(
                        R.drawable.arrow_open));
            }else {
                holder.answer.setVisibility(View.GONE);
                holder.arrow.setImageDrawable(getResources().getDrawable(
                        R.drawable.arrow_fold));
            }
            return view;
        }
        
        /**
         * Holds the question, answer and arrow views of one row, found once when the row is
         * inflated.
         */
        private final class ItemHolder {
            TextView question;
            TextView answer;
            ImageView arrow;
            
            public ItemHolder(View view) {
                question = (TextView) view.findViewById(R.id.tx_question);
                answer = (TextView) view.findViewById(R.id.tx_ask);
                arrow = (ImageView) view.findViewById(R.id.iv_fold);
            } 
        }
    }
}
