/*
 * Shows one selected product as a row with its name, quantity and price, and buttons to delete it
 * or step the quantity by one. Every click goes through the listener: a delete is forwarded, and a
 * quantity step is applied only when onChangeQuantity approves it. The approved quantity is
 * written into the SelectedOption object, and the counter and price text are updated, the price as
 * quantity times unit price. Without a listener, clicks do nothing.
 */
package com.alradex.android.block.data.dataitem.commerce;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.service.commerce.SelectedOption;
import com.alradex.android.util.CurrencyUtils;

public class CommerceSelectedOptionView extends FrameLayout implements View.OnClickListener {

    private TextView nameView;
    private TextView counterView;
    private TextView priceView;

    private ImageButton deleteButton;
    private ImageButton decreaseButton;
    private ImageButton increaseButton;

    private SelectedOption selectedOption;

    private SelectedOptionChangeListener listener;

    public CommerceSelectedOptionView(Context context) {
        this(context, null);
    }

    public CommerceSelectedOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommerceSelectedOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation is skipped in the layout editor preview, so the child views stay null there.
        if (!isInEditMode()) initialize(context);
    }

    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(R.layout.commerce_selected_option_item_layout, this, true);
        nameView = findViewById(R.id.name);
        counterView = findViewById(R.id.counter);
        priceView = findViewById(R.id.price);
        deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        decreaseButton = findViewById(R.id.decrease);
        decreaseButton.setOnClickListener(this);
        increaseButton = findViewById(R.id.increase);
        increaseButton.setOnClickListener(this);
    }

    public void setSelectedOption(@NonNull SelectedOption option) {
        selectedOption = option;
        bindOption(selectedOption);
    }

    public void setListener(SelectedOptionChangeListener listener) {
        this.listener = listener;
    }

    private void bindOption(SelectedOption option) {
        // The initial bind shows the unit price; for an option created with quantity 1 this equals
        // the total shown after quantity steps.
        if (option != null) {
            nameView.setText(option.getProduct().getProductName());
            counterView.setText(String.valueOf(option.getQuantity()));
            priceView.setText(CurrencyUtils.formatCurrency(getContext(), option.getProduct().getPrice()));
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v.getId() == R.id.delete)
                listener.onDelete(selectedOption);
            else if (v.getId() == R.id.increase) {
                // With quantity 2 and unit price 5, the listener is asked about 2 to 3; if it
                // approves, the counter shows 3 and the price shows 15.
                int newQuantity = selectedOption.getQuantity() + 1;
                if (listener.onChangeQuantity(selectedOption, selectedOption.getQuantity(), newQuantity)) {
                    // The quantity is written into the same object the host keeps in its list, so
                    // a later add-to-cart sends the new value.
                    selectedOption.setQuantity(newQuantity);
                    counterView.setText(String.valueOf(selectedOption.getQuantity()));
                    priceView.setText(CurrencyUtils.formatCurrency(getContext(), newQuantity * selectedOption.getProduct().getPrice()));
                }
            } else if (v.getId() == R.id.decrease) {
                // Stepping down from 1 asks about 1 to 0, which the host refuses, so the quantity
                // stays at 1.
                int newQuantity = selectedOption.getQuantity() - 1;
                if (listener.onChangeQuantity(selectedOption, selectedOption.getQuantity(), newQuantity)) {
                    selectedOption.setQuantity(newQuantity);
                    counterView.setText(String.valueOf(selectedOption.getQuantity()));
                    priceView.setText(CurrencyUtils.formatCurrency(getContext(), newQuantity * selectedOption.getProduct().getPrice()));
                }
            }
        }
    }

    /**
     * The host receives deletes and decides through the boolean result whether a quantity change
     * is applied.
     */
    public interface SelectedOptionChangeListener {
        void onDelete(SelectedOption option);
        boolean onChangeQuantity(SelectedOption option, int previous, int current);
    }
}
