/*
 * A TextView that can be collapsed. A click toggles between the line limit set with setMaxLines
 * and no limit, and tells the listener, but only when the text would need more lines than that
 * limit at the width given by setLayoutWidth.
 */
package com.galtenor.kxqp.customer;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 可展开的文本：收起时最多显示 setMaxLines 行，超出时点击展开或收起，并通知展开状态
 */
public class ExpandTextView extends TextView {

    public interface ExpandStateListener {
        void onExpandStateChanged(boolean isExpand);
    }

    /**
     * Integer.MAX_VALUE until setMaxLines is called; until then no text counts as expandable, so
     * clicks do nothing.
     */
    private int collapsedMaxLines = Integer.MAX_VALUE;
    /**
     * Starts at 0, which keeps isExpandable false until setLayoutWidth gives a positive width.
     */
    private int layoutWidth;
    private boolean expanded;
    private ExpandStateListener expandStateListener;

    public ExpandTextView(Context context) {
        this(context, null);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Toggling rides on the view's own click listener, so a later setOnClickListener replaces
        // it and stops toggling.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setExpandStateChange(ExpandStateListener listener) {
        this.expandStateListener = listener;
    }

    /**
     * 文本可用的宽度，用于计算收起时是否超出最大行数
     */
    public void setLayoutWidth(int width) {
        this.layoutWidth = width;
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Kept as the collapsed limit, while the limit applied now depends on the expanded state.
        this.collapsedMaxLines = maxLines;
        applyExpandState();
    }

    public void setSpanText(CharSequence text, boolean isExpand) {
        // Sets the state without calling the listener; only clicks report changes.
        this.expanded = isExpand;
        setText(text);
        applyExpandState();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * 文本超出收起时的最大行数才可展开
     */
    public boolean isExpandable() {
        CharSequence text = getText();
        // The width is the given width minus the horizontal padding. For example, 300 with padding
        // 12 and 12 leaves 276.
        int width = layoutWidth - getPaddingLeft() - getPaddingRight();
        if (TextUtils.isEmpty(text) || width <= 0) {
            return false;
        }
        // The text is laid out with this view's paint and line spacing, so the line count matches
        // what the view would draw.
        StaticLayout layout = new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getLineCount() > collapsedMaxLines;
    }

    private void toggle() {
        if (!isExpandable()) {
            return;
        }
        expanded = !expanded;
        applyExpandState();
        if (expandStateListener != null) {
            expandStateListener.onExpandStateChanged(expanded);
        }
    }

    private void applyExpandState() {
        // Calls super.setMaxLines, because this class's own override would overwrite the stored
        // collapsed limit.
        super.setMaxLines(expanded ? Integer.MAX_VALUE : collapsedMaxLines);
        setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
    }
}
