/*
 * Renders one cart deal as a list row: a selection checkbox, an image, the title, product price,
 * shipping and total, plus one CartDealProductListElementView per CartProduct inside the products
 * layout. The row registers itself as the listener of each product row and turns a delete or
 * quantity change into a CommerceHelper cart call. Its callbacks copy the returned amounts into
 * the held CartDeal before redrawing. After a successful change it reports onUpdate; when a delete
 * leaves no products in the response, it reports onDelete instead so the owner can drop the whole
 * row. Checkbox clicks go to the CartDealOptionChangeListener.
 */
package com.alradex.android.service.commerce;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.util.CurrencyUtils;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.ToastUtils;

public class CartDealListElementView extends FrameLayout implements View.OnClickListener, CartDealProductListElementView.CartDealProductOptionChangeListener {

    private CartDealOptionChangeListener listener;
    private OnDeleteListener deleteListener;
    private OnUpdateListener updateListener;
    private CartDeal cartDeal;
    private CheckBox selectBox;
    private ImageView imageView;
    private TextView nameView;
    private TextView priceView;
    private TextView shippingCostView;
    private TextView totalPriceView;
    private LinearLayout productsLayout;

    public CartDealListElementView(Context context) {
        this(context, null);
    }

    public CartDealListElementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartDealListElementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In the layout editor nothing is inflated and every view field stays null. The other
        // methods use those fields without checks, so they work only outside edit mode.
        if (!this.isInEditMode()) {
            this.initialize(context);
        }
    }

    protected void initialize(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cart_deal_list_item_layout, this, true);

        selectBox = findViewById(R.id.select);
        selectBox.setOnClickListener(this);
        imageView = findViewById(R.id.image);
        nameView = findViewById(R.id.name);
        priceView = findViewById(R.id.price);
        shippingCostView = findViewById(R.id.shipping_cost);
        totalPriceView = findViewById(R.id.total_price);
        productsLayout = findViewById(R.id.products);
    }

    /**
     * A null deal clears only the product rows. The text and image views keep whatever the
     * previous deal showed.
     */
    public void setCartDeal(CartDeal cartDeal) {
        this.cartDeal = cartDeal;

        if (this.cartDeal != null) {
            bindDeal(this.cartDeal);
        } else {
            productsLayout.removeAllViews();
        }
    }

    public CartDeal getCartDeal() {
        return this.cartDeal;
    }

    /**
     * Sets both the checkbox and the deal's included flag. setChecked does not fire the click
     * listener, so onCheck is not reported for this call. A deal must be set first.
     */
    public void setSelect(boolean selected) {
        selectBox.setChecked(selected);
        cartDeal.setIncluded(selected);
    }

    private void bindDeal(@NonNull CartDeal cartDeal) {
        addProductViews(cartDeal);
        updateDisplay();
    }

    /**
     * Rebuilds the product rows from scratch and tags each row with its product id. Returns true
     * whenever the products array is non-null, even if it is empty.
     */
    private boolean addProductViews(@NonNull CartDeal cartDeal) {
        boolean added = false;
        productsLayout.removeAllViews();
        CartProduct[] cartProducts = cartDeal.getCartProducts();

        if (cartProducts != null) {
            for (CartProduct cartProduct : cartProducts) {
                CartDealProductListElementView cartDealProductListElementView = new CartDealProductListElementView(this.getContext());
                cartDealProductListElementView.setTag(cartProduct.getId());
                cartDealProductListElementView.setCartProduct(cartProduct);
                cartDealProductListElementView.setListener(this);
                productsLayout.addView(cartDealProductListElementView);
            }
            added = true;
        }

        return added;
    }

    private void updateDisplay() {
        if (cartDeal != null) {
            nameView.setText(cartDeal.getDisplayTitle());
            priceView.setText(CurrencyUtils.formatCurrency(this.getContext(), cartDeal.getProductPrice()));
            shippingCostView.setText(CurrencyUtils.formatCurrency(this.getContext(), cartDeal.getShippingCost()));
            totalPriceView.setText(CurrencyUtils.formatCurrency(this.getContext(), cartDeal.getTotalPrice()));
            String iconUrl = cartDeal.getDisplayImage();
            // When ImageUtils reports the image as a gif, the thumbnail URL from ImageUtils is
            // loaded instead of the original.
            if (ImageUtils.isTypeOf(getContext(), iconUrl, "gif")) {
                iconUrl = ImageUtils.getThumbnailUrl(getContext(), iconUrl);
            }
            ImageUtils.getGlideRequestManager(getContext()).load(iconUrl).into(imageView);
        }
    }

    @Override
    public void onDelete(CartDealProductListElementView view, CartProduct product) {
        // The server call takes the cart entry id, not the product id. The callback keeps the
        // product and its row so it can remove both once the server answers.
        CommerceHelper.deleteFromCart(this.getContext(), product.getCartId(), new DeleteCallback(view, product));
    }

    @Override
    public void onChangeQuantity(CartDealProductListElementView view, CartProduct product, int old, int newQuantity) {
        // Only the requested quantity is sent. Nothing changes locally until QuantityCallback
        // reads the quantity the server returns.
        CommerceHelper.updateCart(this.getContext(), product.getCartId(), newQuantity, new QuantityCallback(view, product));
    }

    public void setListener(CartDealOptionChangeListener listener) {
        this.listener = listener;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        this.updateListener = listener;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // The checked state passed on is the box's state after the click. The deal's included flag
        // is not changed here.
        if (id == R.id.select) {
            //选择复选框
            if (listener != null) {
                listener.onCheck(CartDealListElementView.this, cartDeal, ((CheckBox) view).isChecked());
            }
        }
    }

    public interface CartDealOptionChangeListener {

        void onCheck(CartDealListElementView view, CartDeal deal, boolean isChecked);
    }

    public interface OnDeleteListener {

        void onDelete(CartDealListElementView view, CartDeal deal);
    }

    public interface OnUpdateListener {

        void onUpdate(CartDealListElementView view, CartDeal deal);
    }

    private final class DeleteCallback implements CommerceHelper.CommerceCartCallback {

        private final CartProduct cartProduct;
        private CartDealProductListElementView productView;

        private DeleteCallback(CartDealProductListElementView cartDealProductListElementView, CartProduct cartProduct) {
            this.productView = cartDealProductListElementView;
            this.cartProduct = cartProduct;
        }

        @Override
        public void onResult(int resultCode, String message, Parcelable result) {
            // Success needs code 200 and a CartDeal result. Anything else only shows the server
            // message as a toast and leaves the row unchanged.
            if (resultCode == 200 && result != null && result instanceof CartDeal) {
                CartDeal cartDeal = (CartDeal) result;
                // The amounts are copied into the deal this row already holds rather than
                // replacing it with the response object. The deal passed to setCartDeal therefore
                // stays the one that changes.
                CartDealListElementView.this.cartDeal.setProductPrice(cartDeal.getProductPrice());
                CartDealListElementView.this.cartDeal.setShippingCost(cartDeal.getShippingCost());
                CartDealListElementView.this.cartDeal.setTotalPrice(cartDeal.getTotalPrice());
                // If the response still lists products, the deleted product is dropped from the
                // array, its row is removed, and onUpdate follows. If the list is empty or
                // missing, the row is not redrawn and onDelete goes to the owner.
                if (cartDeal.getCartProducts() != null && cartDeal.getCartProducts().length > 0) {
                    CartDealListElementView.this.cartDeal.removeCartProduct(cartProduct);
                    productsLayout.removeView(productView);
                    updateDisplay();
                    if (updateListener != null) {
                        updateListener.onUpdate(CartDealListElementView.this, CartDealListElementView.this.cartDeal);
                    }
                } else {
                    if (deleteListener != null) {
                        deleteListener.onDelete(CartDealListElementView.this, CartDealListElementView.this.cartDeal);
                    }
                }
            } else {
                ToastUtils.showToast(CartDealListElementView.this.getContext(), message);
            }
        }
    }

    private final class QuantityCallback implements CommerceHelper.CommerceCartCallback {

        private final CartProduct product;
        private CartDealProductListElementView view;

        private QuantityCallback(CartDealProductListElementView view, CartProduct product) {
            this.view = view;
            this.product = product;
        }

        @Override
        public void onResult(int resultCode, String message, Parcelable result) {
            if (resultCode == 200 && result != null && result instanceof CartDeal) {
                CartDeal cartDeal = (CartDeal) result;
                CartDealListElementView.this.cartDeal.setProductPrice(cartDeal.getProductPrice());
                CartDealListElementView.this.cartDeal.setShippingCost(cartDeal.getShippingCost());
                CartDealListElementView.this.cartDeal.setTotalPrice(cartDeal.getTotalPrice());
                // Matches by product id, not cart id, and copies the server's quantity into the
                // same CartProduct the deal holds before rebinding its row. Example: quantity 2
                // with the plus button pressed asks for 3. If the response lists that product with
                // 3, the row shows 3 and price times 3. If the product is absent, the quantity
                // stays 2 while the amounts still update.
                for (CartProduct cartProduct : cartDeal.getCartProducts() != null ? cartDeal.getCartProducts() : new CartProduct[0]) {
                    if (cartProduct.getId() == product.getId()) {
                        product.setQuantity(cartProduct.getQuantity());
                        view.setCartProduct(product);
                        break;
                    }
                }
                updateDisplay();
                if (updateListener != null) {
                    updateListener.onUpdate(CartDealListElementView.this, CartDealListElementView.this.cartDeal);
                }
            } else {
                ToastUtils.showToast(CartDealListElementView.this.getContext(), message);
            }
        }
    }
}
