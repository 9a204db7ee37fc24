/*
 * Shows the cart as one row view per deal and keeps a running total of the selected deals.
 * loadCart asks CommerceHelper for the cart with this screen as the callback. onResult stores the
 * CartData, and bindCart builds the rows. After that, the row callbacks (check, delete, update)
 * only adjust the rows or cartData and then recompute the total. The order button collects the ids
 * of included deals and starts AlradexOrderActivity for a result; a RESULT_OK reply loads the cart
 * again.
 */
package com.alradex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.service.commerce.CartData;
import com.alradex.android.service.commerce.CartDeal;
import com.alradex.android.service.commerce.CartDealListElementView;
import com.alradex.android.service.commerce.CommerceHelper;
import com.alradex.android.util.CurrencyUtils;
import com.alradex.android.util.ToastUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The signed-in user's cart (message 2819). One CartDealListElementView per deal does the line
 * deletes and quantity changes; this screen keeps the selection and the total, and orders the
 * selected deals. The cart is loaded again when an order was placed.
 */
public class AlradexCartActivity extends AlradexBaseActivity implements View.OnClickListener,
    CommerceHelper.CommerceCartCallback,
    CartDealListElementView.CartDealOptionChangeListener,
    CartDealListElementView.OnDeleteListener,
    CartDealListElementView.OnUpdateListener {

  private LinearLayout dealsContainer;
  private View emptyView;
  private TextView totalPriceText;

  /**
   * Null until the first successful load; updateTotal and onClick treat null as an empty cart.
   */
  private CartData cartData;

  @Override protected int getTitleResourceId() { return R.string.cart; }

  @Override protected int getContentViewResourceId() {
    return R.layout.activity_cart;
  }

  @Override protected void onPostInitialized(Bundle savedInstanceState) {
    dealsContainer = findViewById(R.id.cart_deals);
    emptyView = findViewById(R.id.empty);
    totalPriceText = findViewById(R.id.total_price);
    findViewById(R.id.order).setOnClickListener(this);
    loadCart();
  }

  private void loadCart() {
    // The spinner is dismissed in onResult on both the success and the failure branch.
    requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR);
    CommerceHelper.getCart(this, this);
  }

  @Override public void onResult(int resultCode, String errorMessage, @Nullable Parcelable data) {
    requestDismissProgressBar(false);
    // A code other than 200, or a payload of another type, keeps the previous cartData and rows
    // and only shows the server's message.
    if (resultCode == 200 && data instanceof CartData) {
      cartData = (CartData) data;
      bindCart();
    } else {
      ToastUtils.showToast(this, errorMessage);
    }
  }

  private void bindCart() {
    // Rows are rebuilt from scratch on each load, so a reload after ordering drops deals that have
    // left the cart.
    dealsContainer.removeAllViews();
    CartDeal[] deals = cartData.getCartDeals();
    if (!ArrayUtils.isEmpty(deals)) {
      for (CartDeal deal : deals) {
        CartDealListElementView dealView = new CartDealListElementView(this);
        dealView.setCartDeal(deal);
        // The check state starts from the deal's included flag, the same flag updateTotal and
        // onClick read.
        dealView.setSelect(deal.isIncluded());
        dealView.setListener(this);
        dealView.setOnDeleteListener(this);
        dealView.setOnUpdateListener(this);
        dealsContainer.addView(dealView);
      }
    }
    updateTotal();
  }

  /**
   * The total is the sum of the selected deals' totals.
   */
  private void updateTotal() {
    // Example: included deals with totals 12.5 and 7.5, plus an excluded deal of 30, give 20. With
    // no deals the total is 0.
    float total = 0;
    CartDeal[] deals = cartData != null ? cartData.getCartDeals() : null;
    if (!ArrayUtils.isEmpty(deals)) {
      for (CartDeal deal : deals) {
        if (deal.isIncluded()) {
          total += deal.getTotalPrice();
        }
      }
    }
    totalPriceText.setText(CurrencyUtils.formatCurrency(this, total));
    // Emptiness follows the rows shown, not the selection, so a cart with every deal unchecked
    // still hides the empty view.
    emptyView.setVisibility(dealsContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);
  }

  @Override public void onCheck(CartDealListElementView view, CartDeal deal, boolean isChecked) {
    // The row does not store its own selection.
    view.setSelect(isChecked);
    updateTotal();
  }

  @Override public void onDelete(CartDealListElementView view, CartDeal deal) {
    // The deal's last line was deleted, so the deal has left the cart.
    dealsContainer.removeView(view);
    // Also removed from cartData, so neither the total nor the ids sent with an order count this
    // deal any more.
    cartData.removeCartDeal(deal);
    updateTotal();
  }

  @Override public void onUpdate(CartDealListElementView view, CartDeal deal) {
    // A quantity change alters the deal's total price, so only the sum is redone here.
    updateTotal();
  }

  @Override public void onClick(View v) {
    // Starts empty and grows by one id per included deal. With none included, the user is told to
    // select a deal and no screen opens.
    long[] dealIds = new long[0];
    CartDeal[] deals = cartData != null ? cartData.getCartDeals() : null;
    if (!ArrayUtils.isEmpty(deals)) {
      for (CartDeal deal : deals) {
        if (deal.isIncluded()) {
          dealIds = ArrayUtils.add(dealIds, deal.getId());
        }
      }
    }
    if (dealIds.length == 0) {
      ToastUtils.showToast(this, R.string.cart_no_deal_selected);
      return;
    }
    Intent intent = new Intent(this, AlradexOrderActivity.class);
    intent.putExtra("dealIds", dealIds);
    ActivityCompat.startActivityForResult(this, intent, ActivityConstants.RequestCode.REQUEST_ORDER_DEALS, null);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case ActivityConstants.RequestCode.REQUEST_ORDER_DEALS:
        // The ordered deals have left the cart.
        if (resultCode == RESULT_OK) {
          loadCart();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }
}
