/*
 * A stepper for a count from 1 to 10. It inflates its own layout holding an amount text and
 * decrease and increase buttons. Button clicks change the count and write it into the text. Each
 * text change then sets which buttons look activated. Taps that would leave the range are ignored.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galtenor.kxqp.res.R;
public class BatchAddingSameAppView extends LinearLayout implements TextWatcher, View.OnClickListener {
    private TextView amountView;
    private Button decreaseButton;
    private Button increaseButton;
    /**
     * The clicks keep this between 1 and 10, but setAmount stores any value unchecked.
     */
    private int amount = 1;

    /**
     * This constructor runs init with no attributes, so the child views are set up as in the
     * other constructors.
     */
    public BatchAddingSameAppView(Context context) {
        super(context);
        init(context, null);
    }

    public BatchAddingSameAppView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BatchAddingSameAppView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this view, so the
     * findViewById calls below only work after it.
     */
    public void init(Context context, @Nullable AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.batch_adding_same_app_view,
                this, true);

        amountView = findViewById(R.id.amount_app);
        decreaseButton = findViewById(R.id.decrease);
        increaseButton = findViewById(R.id.increase);
        findViewById(R.id.multi_open_batch_layout);

        decreaseButton.setOnClickListener(this);
        increaseButton.setOnClickListener(this);
        amountView.addTextChangedListener(this);

        // From a constructor amount is still 1 and no text change has fired yet, so this sets the
        // starting look: decrease off, increase on.
        if (amount == 1) {
            decreaseButton.setActivated(false);
            increaseButton.setActivated(true);
        }

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is read as a whole number, as written by onClick or setAmount. A value outside
        // 1..10 matches no branch, so the buttons keep their previous state.
        int i = Integer.parseInt(s.toString());
        if (i == 10) {
            decreaseButton.setActivated(true);
            increaseButton.setActivated(false);
        }
        if (i == 1) {
            decreaseButton.setActivated(false);
            increaseButton.setActivated(true);
        }
        if (i > 1 && i < 10) {
            decreaseButton.setActivated(true);
            increaseButton.setActivated(true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.decrease) {
            // Decrease works only from 2..10. For example, 5 becomes 4 and the text "4" turns both
            // buttons on through afterTextChanged, while at 1 a tap does nothing.
            if (amount > 1 && amount <= 10) {
                amount--;
                amountView.setText(String.valueOf(amount));
            }
        }
        else if (id == R.id.increase) {
            // Increase works only below 10. For example, 9 becomes 10 and the text change then
            // turns increase off.
            if (amount >= 1 && amount < 10) {
                amount++;
                amountView.setText(String.valueOf(amount));
            }
        }
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Setting the text also runs afterTextChanged, so the button states follow the new value.
     */
    public void setAmount(int amount) {
        this.amount = amount;
        amountView.setText(String.valueOf(amount));
    }
}
