/*
 * Shows one product of a cart deal: its name, its quantity and a line price, with delete, decrease
 * and increase buttons. The view never changes the quantity itself. Each button press goes to the
 * single CartDealProductOptionChangeListener, and the new state appears only when the owner calls
 * setCartProduct again.
 */
package com.alradex.android.service.commerce;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.util.CurrencyUtils;

public class CartDealProductListElementView extends FrameLayout implements View.OnClickListener {

    private CartProduct cartProduct;
    private TextView nameView;
    private TextView counterView;
    private ImageButton decreaseButton;
    private ImageButton increaseButton;
    private TextView priceView;
    private ImageButton deleteButton;
    private CartDealProductOptionChangeListener listener;

    public CartDealProductListElementView(Context context) {
        this(context, null);
    }

    public CartDealProductListElementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartDealProductListElementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Skipped in the layout editor, which leaves the view fields null.
        if (!this.isInEditMode()) {
            this.initialize(context);
        }
    }

    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cart_deal_product_list_item_layout, this, true);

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

    public void setCartProduct(@NonNull CartProduct cartProduct) {
        this.cartProduct = cartProduct;

        bindProduct(this.cartProduct);
    }

    public CartProduct getCartProduct() {
        return this.cartProduct;
    }

    public void setListener(CartDealProductOptionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The line price is the unit price from getPrice() times the quantity, formatted by
     * CurrencyUtils. For example, a price of 12.5 and a quantity of 3 show as 37.5 in the current
     * currency format.
     */
    private void bindProduct(CartProduct cartProduct) {
        if (cartProduct != null) {
            nameView.setText(cartProduct.getProductName());
            counterView.setText(String.valueOf(cartProduct.getQuantity()));
            priceView.setText(CurrencyUtils.formatCurrency(this.getContext(), cartProduct.getPrice() * cartProduct.getQuantity()));
        }
    }

    @Override
    public void onClick(View view) {
        // With no listener set, every button press is ignored, since the row has no action of its
        // own.
        if (listener != null) {
            final int id = view.getId();
            if (id == R.id.delete) {
                //删除选项
                listener.onDelete(CartDealProductListElementView.this, cartProduct);
            } else if (id == R.id.increase) {
                //增加数量
                int newQuantity = cartProduct.getQuantity() + 1;
                // Reports the current quantity as old and one more as new. For quantity 2 this
                // asks for 3, while the counter on screen still shows 2.
                listener.onChangeQuantity(CartDealProductListElementView.this, cartProduct, cartProduct.getQuantity(), newQuantity);
            } else if (id == R.id.decrease) {
                //减少数量
                int newQuantity = cartProduct.getQuantity() - 1;
                // Reports one less than the current quantity as the new value; for example, 1
                // gives 0.
                listener.onChangeQuantity(CartDealProductListElementView.this, cartProduct, cartProduct.getQuantity(), newQuantity);
            }
        }
    }

    public interface CartDealProductOptionChangeListener {

        /**
         * Both callbacks pass this row and its product, so the listener can update or remove
         * exactly that row.
         */
        void onDelete(CartDealProductListElementView view, CartProduct product);

        void onChangeQuantity(CartDealProductListElementView view, CartProduct product, int oldQuantity, int newQuantity);
    }
}
