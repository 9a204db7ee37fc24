/*
 * Shows one order's detail, fetched by the id passed in the "__id" extra, and lets the user
 * request a status change for it. Loading goes through CommerceHelper.getOrderDetail with this
 * activity as the callback. A 200 result binds order info, deals, shipping, status, payment and
 * action buttons, then fades the detail in over the placeholder. Each action button carries the
 * target status as its tag. Confirming the dialog sends that status through
 * CommerceHelper.updateOrderDetail, and resultCallback then marks the activity result OK and
 * reloads the detail so the buttons match the new status. Tapping a deal row sends a message to
 * show that deal's data item.
 */
package com.alradex.android.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.AlradexServiceConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.commerce.CommerceHelper;
import com.alradex.android.service.commerce.OrderDeal;
import com.alradex.android.service.commerce.OrderHistoryDetail;
import com.alradex.android.service.commerce.OrderHistoryPaymentInfo;
import com.alradex.android.service.commerce.OrderHistoryShippingInfo;
import com.alradex.android.service.commerce.OrderInfo;
import com.alradex.android.service.commerce.OrderProduct;
import com.alradex.android.util.CurrencyUtils;
import com.alradex.android.util.DateTimeUtils;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.alradex.android.widget.TextEditorView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class AlradexOrderHistoryDetailActivity extends AlradexBaseActivity implements View.OnClickListener, CommerceHelper.CommerceOrderCallback {

  private View detailGroup;
  private View placeholderView;
  private TextView orderIdText;
  private TextView orderDateText;
  private LinearLayout dealsContainer;
  private TextView priceText;
  private TextView shippingCostText;
  private TextView totalPriceText;
  private TextView recipientNameText;
  private TextView recipientContact1Text;
  private TextView recipientContact2Text;
  private TextView recipientAddressText;
  private TextView recipientMessageText;
  private TextView statusText;
  private View shippingInfoGroup;
  private TextView shipperText;
  private TextView invoiceNumberText;
  private View paymentGroup;
  private TextView bankAmountText;
  private TextView bankDepositDeadlineText;
  private TextView bankNameText;
  private TextView bankAccountText;
  private TextView bankAccountHolderText;
  private Button leftButton;
  private Button rightButton;

  /**
   * Null until the first successful load. The action button handlers read it, so they rely on the
   * buttons only being shown after a bind.
   */
  private OrderHistoryDetail orderDetail;
  /**
   * -1 means no id read yet. readOrderId only fills the field while it is negative, so an id
   * already set is kept.
   */
  private long orderId = -1;

  @Override protected int getTitleResourceId() { return R.string.order_history; }

  @Override protected int getContentViewResourceId() {
    return R.layout.activity_order_history_detail;
  }

  private void setToolbarOpaque(boolean opaque) {
    if (opaque) {
      toolbar.setBackgroundColor(Utils.getAttrColor(this, R.attr.colorPrimary));
    } else {
      toolbar.setBackgroundColor(Color.parseColor("#32000000"));
    }
  }

  @Override protected void onToolbarInitialized(@NonNull Toolbar toolbar) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
      ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
      if (lp != null) {
        ((ViewGroup.MarginLayoutParams) lp).topMargin = getStatusBarHeight();
      }
    }
  }

  @Override protected void onPreInitialized(Bundle savedInstanceState) {
    readOrderId(savedInstanceState, getIntent());
  }

  @Override protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restoring overwrites whatever readOrderId chose, and falls back to -1 when no id was saved.
    orderId = savedInstanceState.getLong("__id", -1);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The id is saved under the same "__id" key the intent uses, so restoring and readOrderId read
    // one key name.
    outState.putLong("__id", orderId);
  }

  /**
   * Prefers the intent extra. Only when the extra is missing or negative does it fall back to the
   * saved state, where getLong(key) returns 0 if the key is absent. Example: no extra and a saved
   * id of 42 gives 42, while an extra of 7 gives 7 whatever was saved.
   */
  private void readOrderId(@Nullable Bundle savedInstanceState, @NonNull Intent intent) {
    if (orderId < 0) {
      long intentId = intent.getLongExtra("__id", -1);
      orderId = (intentId < 0 && savedInstanceState != null) ? savedInstanceState.getLong("__id") : intentId;
    }
  }

  @Override protected void onPostInitialized(Bundle savedInstanceState) {
    // Only the intent is checked here, not the saved id. Without the extra the screen shows a
    // toast and closes without loading anything.
    if (hasOrderIdExtra()) {
      setTranslucentStatus(true);
      setToolbarOpaque(false);
      initViews();
      loadOrderDetail();
    } else {
      ToastUtils.showToast(this, R.string.load_data_item_failed_empty_id);
      ActivityCompat.finishAfterTransition(this);
    }
  }

  private boolean hasOrderIdExtra() {
    // When AlradexLog.DEBUG is set, the whole intent is dumped to the log before the check.
    if (AlradexLog.DEBUG) {
      if (getIntent() != null) {
        Utils.dumpIntent(getIntent());
      } else {
        AlradexLog.d("intent is null!");
      }
    }
    Intent intent = getIntent();
    return (intent != null && intent.hasExtra("__id"));
  }

  private void initViews() {
    detailGroup = findViewById(R.id.detail_group);
    placeholderView = findViewById(R.id.placeholder);
    orderIdText = findViewById(R.id.order_id);
    orderDateText = findViewById(R.id.order_date);
    dealsContainer = findViewById(R.id.order_deals);
    priceText = findViewById(R.id.price);
    shippingCostText = findViewById(R.id.shipping_cost);
    totalPriceText = findViewById(R.id.total_price);
    recipientNameText = findViewById(R.id.recipient_name);
    recipientContact1Text = findViewById(R.id.recipient_contact1);
    recipientContact2Text = findViewById(R.id.recipient_contact2);
    recipientAddressText = findViewById(R.id.recipient_address);
    recipientMessageText = findViewById(R.id.recipient_message);
    statusText = findViewById(R.id.status);
    shippingInfoGroup = findViewById(R.id.shipping_info_group);
    shipperText = findViewById(R.id.shipper);
    invoiceNumberText = findViewById(R.id.invoice_number);
    paymentGroup = findViewById(R.id.payment_group);
    bankAmountText = findViewById(R.id.bank_amount);
    bankDepositDeadlineText = findViewById(R.id.bank_deposit_deadline);
    bankNameText = findViewById(R.id.bank_name);
    bankAccountText = findViewById(R.id.bank_account);
    bankAccountHolderText = findViewById(R.id.bank_account_holder);
    leftButton = findViewById(R.id.left_btn);
    rightButton = findViewById(R.id.right_btn);

    // Pads the content by status bar plus action bar height so it starts below the overlaid
    // toolbar.
    ViewCompat.setPaddingRelative(findViewById(R.id.content),
        0,
        getStatusBarHeight() + Utils.getAttrPixels(this, R.attr.actionBarSize),
        0,
        0);
  }

  /**
   * Shows the spinner on the toolbar. onResult dismisses it whatever the outcome.
   */
  private void loadOrderDetail() {
    requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR);
    CommerceHelper.getOrderDetail(this, orderId, this);
  }

  @Override public void onResult(int result, String message, Parcelable data) {
    requestDismissProgressBar(false);
    // 200 is the only success code. A success without an OrderHistoryDetail shows the load
    // failure toast and does not request again.
    if (result == 200) {
      if (data != null && data instanceof OrderHistoryDetail) {
        orderDetail = (OrderHistoryDetail) data;
        bindDetail(orderDetail);
        // Only alpha is animated, so both views keep their visibility. A later failed load runs
        // the two fades the other way.
        detailGroup.animate()
            .alpha(1f);
        placeholderView.animate()
            .alpha(0f);
      } else {
        ToastUtils.showToast(this, R.string.load_order_history_detail_failed);
      }
    } else {
      ToastUtils.showToast(this, R.string.load_order_history_detail_failed);
      detailGroup.animate()
          .alpha(0f);
      placeholderView.animate()
          .alpha(1f);
    }
  }

  /**
   * Each binder uses its part of the detail without a null check. The detail must therefore carry
   * order info, shipping info and payment info.
   */
  private void bindDetail(@NonNull OrderHistoryDetail detail) {
    bindOrderInfo(detail.getOrderInfo());
    bindDeals(detail);
    bindShippingInfo(detail.getShippingInfo());
    bindStatus(detail);
    bindPaymentInfo(detail.getPaymentInfo());
    bindButtons(detail);
  }

  private void bindOrderInfo(OrderInfo info) {
    orderIdText.setText(getString(R.string.order_history_id_format, info.getId()));
    priceText.setText(CurrencyUtils.formatCurrency(this, info.getPrice()));
    shippingCostText.setText(CurrencyUtils.formatCurrency(this, info.getShippingCost()));
    totalPriceText.setText(CurrencyUtils.formatCurrency(this, info.getTotalPrice()));
    orderDateText.setText(DateTimeUtils.getHumanReadableDate(info.getCreatedAt()));
  }

  private void bindDeals(OrderHistoryDetail detail) {
    // Clears earlier rows first. A reload after an update binds into the same container and would
    // otherwise append a second copy of every deal.
    dealsContainer.removeAllViews();
    OrderDeal[] deals = detail.getOrderDeals();
    if (!ArrayUtils.isEmpty(deals)) {
      LayoutInflater inflater = LayoutInflater.from(this);
      for (OrderDeal deal : deals) {
        View dealView = createDealView(inflater, dealsContainer, deal);
        dealsContainer.addView(dealView);
      }
    }
  }

  private View createDealView(LayoutInflater inflater, ViewGroup parent, OrderDeal deal) {
    // Inflated with attachToRoot false, so the parent supplies layout params while the caller adds
    // the view itself.
    LinearLayout dealView = (LinearLayout) inflater.inflate(R.layout.order_history_detail_deal_list_item_layout, parent, false);
    ImageView imageView = dealView.findViewById(R.id.image);
    TextView nameText = dealView.findViewById(R.id.name);
    TextView priceText = dealView.findViewById(R.id.price);
    TextView shippingText = dealView.findViewById(R.id.shipping_cost);
    TextView totalPriceText = dealView.findViewById(R.id.total_price);

    nameText.setText(deal.getDisplayTitle());
    priceText.setText(CurrencyUtils.formatCurrency(this, deal.getProductPrice()));
    shippingText.setText(CurrencyUtils.formatCurrency(this, deal.getShippingCost()));
    totalPriceText.setText(CurrencyUtils.formatCurrency(this, deal.getTotalPrice()));

    String imageUrl = deal.getDisplayImage();
    // GIF images are replaced by their thumbnail URL before Glide loads them. Other images load
    // from the URL as given.
    if (ImageUtils.isTypeOf(this, deal.getDisplayImage(), "gif")) {
      imageUrl = ImageUtils.getThumbnailUrl(this, imageUrl);
    }
    ImageUtils.getGlideRequestManager(this)
        .load(imageUrl)
        .into(imageView);

    LinearLayout productsView = dealView.findViewById(R.id.products);
    // A deal with no products keeps an empty products container.
    if (!ArrayUtils.isEmpty(deal.getOrderProducts())) {
      OrderProduct[] products = deal.getOrderProducts();
      for (OrderProduct product : products) {
        productsView.addView(createProductView(inflater, dealView, product));
      }
    }

    // The deal stored as tag is what onClick reads to open the deal's data item.
    dealView.setTag(deal);
    dealView.setOnClickListener(this);

    return dealView;
  }

  private View createProductView(LayoutInflater inflater, ViewGroup parent, OrderProduct product) {
    LinearLayout productView = (LinearLayout) inflater.inflate(R.layout.order_history_detail_deal_product_list_item_layout, parent, false);
    TextView nameText = productView.findViewById(R.id.name);
    TextView countText = productView.findViewById(R.id.count);
    nameText.setText(product.getProductName());
    // The quantity is filled into the count_format string resource.
    countText.setText(getString(R.string.count_format, product.getQuantity()));
    return productView;
  }

  private void bindShippingInfo(OrderHistoryShippingInfo info) {
    recipientNameText.setText(info.getRecipient());
    recipientAddressText.setText(formatAddress(info));
    recipientContact1Text.setText(info.getPrimaryContact());
    recipientContact2Text.setText(info.getSecondaryContact());
    recipientMessageText.setText(info.getStatement());
  }

  /**
   * The layout depends on the default locale being exactly Locale.KOREA. There the zip comes first
   * in parentheses and the detail last; elsewhere the order is reversed. Example: zip 12345,
   * address Main St and detail Apt 2 give "(12345) Main St Apt 2" in that locale and "Apt 2 Main
   * St 12345" elsewhere. An empty zip or detail is left out together with its separator.
   */
  private static String formatAddress(OrderHistoryShippingInfo info) {
    StringBuilder sb = new StringBuilder();
    if (Locale.KOREA.equals(Locale.getDefault())) {
      if (!TextUtils.isEmpty(info.getZipCode())) {
        sb.append("(")
            .append(info.getZipCode())
            .append(") ");
      }
      sb.append(info.getAddress());
      if (!TextUtils.isEmpty(info.getAddressDetail())) {
        sb.append(" ")
            .append(info.getAddressDetail());
      }
    } else {
      if (!TextUtils.isEmpty(info.getAddressDetail())) {
        sb.append(info.getAddressDetail())
            .append(" ");
      }
      sb.append(info.getAddress());
      if (!TextUtils.isEmpty(info.getZipCode())) {
        sb.append(" ")
            .append(info.getZipCode());
      }
    }
    return sb.toString();
  }

  private void bindStatus(OrderHistoryDetail detail) {
    OrderInfo info = detail.getOrderInfo();
    statusText.setText(info.getStatus());
    OrderDeal[] deals = detail.getOrderDeals();
    // Tracking info comes only from the first product of the first deal. The group is shown only
    // when that product has an invoice number; other products are not checked.
    if (!ArrayUtils.isEmpty(deals) && !ArrayUtils.isEmpty(deals[0].getOrderProducts()) && !TextUtils.isEmpty(deals[0].getOrderProducts()[0].getInvoiceNumber())) {
      OrderProduct product = deals[0].getOrderProducts()[0];
      shipperText.setText(product.getShippingCompany());
      invoiceNumberText.setText(product.getInvoiceNumber());
      shippingInfoGroup.setVisibility(View.VISIBLE);
    } else {
      shippingInfoGroup.setVisibility(View.GONE);
    }
  }

  private void bindPaymentInfo(OrderHistoryPaymentInfo info) {
    // Only the vbank method shows the deposit details. The three other listed codes hide them, and
    // any other code leaves the group's visibility as it was.
    if (TextUtils.equals(info.getMethodCode(), "vbank")) {
      try {
        // The amount arrives as a string. A value that does not parse blanks the amount field
        // instead of failing the whole bind.
        float amount = Float.parseFloat(info.getAmount());
        bankAmountText.setText(CurrencyUtils.formatCurrency(this, amount));
      } catch (NumberFormatException e) {
        bankAmountText.setText(null);
      }
      bankDepositDeadlineText.setText(DateTimeUtils.getHumanReadableDate(info.getBankDate(), 1, 2));
      bankNameText.setText(info.getBankName());
      bankAccountText.setText(info.getBankAccount());
      bankAccountHolderText.setText(info.getBankDepositor());
      paymentGroup.setVisibility(View.VISIBLE);
    } else if (TextUtils.equals(info.getMethodCode(), "card")) {
      paymentGroup.setVisibility(View.GONE);
    } else if (TextUtils.equals(info.getMethodCode(), "trans")) {
      paymentGroup.setVisibility(View.GONE);
    } else if (TextUtils.equals(info.getMethodCode(), "phone")) {
      paymentGroup.setVisibility(View.GONE);
    }
  }

  private void bindButtons(OrderHistoryDetail detail) {
    try {
      // A non-numeric status code offers no action, like a code without a case.
      int statusCode = Integer.parseInt(detail.getOrderInfo().getStatusCode());
      bindActionButtons(statusCode);
    } catch (NumberFormatException e) {
      bindActionButtons(-1);
    }
  }

  // Maps the order status code to the request type and label of the action buttons
  private void bindActionButtons(int statusCode) {
    // Each case tags the left button with the status to request next; for example, waiting deposit
    // offers deposit cancelled. Only shipping finished also shows the right button, with return
    // requested on the left and order finished on the right.
    switch (statusCode) {
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_WAITING_DEPOSIT:
        leftButton.setTag(AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_DEPOSIT_CANCELLED);
        leftButton.setText(R.string.cancel_deposit);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        break;
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_PAYMENT_FINISHED:
        leftButton.setTag(AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_PAYMENT_CANCELLED);
        leftButton.setText(R.string.cancel_payment);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        break;
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_PREPARING_PRODUCTS:
        leftButton.setTag(AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_CANCEL_REQUESTED);
        leftButton.setText(R.string.request_order_cancel);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        break;
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_SHIPPING:
        leftButton.setTag(AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_SHIPPING_FINISHED);
        leftButton.setText(R.string.product_received);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        break;
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_SHIPPING_FINISHED:
        leftButton.setTag(AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_RETURN_REQUESTED);
        leftButton.setText(R.string.request_return);
        rightButton.setTag(AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_FINISHED);
        rightButton.setText(R.string.complete_order);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        break;
      // Returns early so the button group stays hidden instead of reaching the final VISIBLE call.
      default:
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        findViewById(R.id.button_group).setVisibility(View.GONE);
        return;
    }
    findViewById(R.id.button_group).setVisibility(View.VISIBLE);
  }

  public void onLeftButtonClick(View view) {
    // The tag must be an Integer set by bindActionButtons, since it is unboxed directly.
    int type = (int) view.getTag();
    showRequestDialog(orderDetail, type);
  }

  /**
   * The right button is visible only in the shipping finished case, the only case that tags it.
   */
  public void onRightButtonClick(View view) {
    int type = (int) view.getTag();
    showRequestDialog(orderDetail, type);
  }

  /**
   * Only views tagged with an OrderDeal react, which are the deal rows. The message carries the
   * deal's data block id first, then its data id.
   */
  @Override public void onClick(View v) {
    if (v.getTag() != null && v.getTag() instanceof OrderDeal) {
      OrderDeal deal = (OrderDeal) v.getTag();
      MessageHelper.sendMessage(new Message.Builder(this, getUid())
          .type(MessageType.SHOW_DATA_ITEM)
          .addArgument(deal.getDataBlockId())
          .addArgument(deal.getDataId())
          .build()
      );
    }
  }

  /**
   * Returns 0 for any type without a case here.
   */
  private static int getRequestTitleResId(int type) {
    int resId = 0;
    switch (type) {
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_DEPOSIT_CANCELLED:
        resId = R.string.order_request_cancel_deposit;
        break;
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_PAYMENT_CANCELLED:
        resId = R.string.order_request_cancel_payment;
        break;
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_CANCEL_REQUESTED:
        resId = R.string.order_request_cancel;
        break;
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_SHIPPING_FINISHED:
        resId = R.string.order_request_finish_shipment;
        break;
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_RETURN_REQUESTED:
        resId = R.string.order_request_return;
        break;
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_FINISHED:
        resId = R.string.order_request_finish_order;
        break;
    }
    return resId;
  }

  /**
   * Cancel and return requests get a memo editor, whose text is sent as process_memo. Other types
   * show only a title and the OK and Cancel buttons. On OK the type is sent as its decimal string
   * (a type of 5 goes as "5"), and the reply goes to resultCallback.
   */
  private void showRequestDialog(final OrderHistoryDetail detail, final int type) {
    View requestView = null;
    switch (type) {
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_ORDER_CANCEL_REQUESTED:
      case AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_RETURN_REQUESTED:
        requestView = new TextEditorView(this, "");
        break;
    }
    final View memoView = requestView;
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(getRequestTitleResId(type))
        .setView(requestView)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            Map<String, String> params = new HashMap<>();
            if (memoView != null) {
              params.put("process_memo", ((TextEditorView) memoView).getContent());
            }
            // Uses the id from the loaded detail rather than the orderId field.
            CommerceHelper.updateOrderDetail(AlradexOrderHistoryDetailActivity.this,
                detail.getOrderInfo().getId(),
                Integer.toString(type),
                params,
                resultCallback
            );
          }
        });
    builder.show();
  }

  /**
   * Sets RESULT_OK on every reply, success or not, so the order list refreshes when this screen
   * returns. A 200 reply reloads the detail, which rebinds the buttons for the new status.
   */
  private final CommerceHelper.CommerceOrderCallback resultCallback = new CommerceHelper.CommerceOrderCallback() {
    @Override public void onResult(int result, String message, Parcelable data) {
      setResult(RESULT_OK);
      requestDismissProgressBar(false);
      if (result == 200) {
        ToastUtils.showToast(AlradexOrderHistoryDetailActivity.this, R.string.order_request_updated);
        loadOrderDetail();
      } else {
        ToastUtils.showToast(AlradexOrderHistoryDetailActivity.this, R.string.order_request_failed_to_update);
      }
    }
  };
}
