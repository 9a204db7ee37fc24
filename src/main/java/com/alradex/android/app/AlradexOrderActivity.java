/*
 * Builds and places an order for a chosen subset of cart deals. onPreInitialized reads the ids.
 * onPostInitialized binds the form with the order button disabled and loads the whole cart.
 * onResult keeps only the deals whose ids were passed, sums their prices and enables the button. A
 * click checks the three required fields, and placeOrder posts one JSON body. orderListener then
 * either reports paid or unpaid, returns RESULT_OK and opens the detail screen, or shows the error
 * and enables the button again. The button's enabled state keeps the form from being sent before
 * the deals are shown or while a request is in flight.
 */
package com.alradex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.block.data.Response;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.constants.AlradexApiConstants;
import com.alradex.android.constants.AlradexServiceConstants;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkManager;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;
import com.alradex.android.net.ResponseHandler;
import com.alradex.android.service.commerce.CartData;
import com.alradex.android.service.commerce.CartDeal;
import com.alradex.android.service.commerce.CartProduct;
import com.alradex.android.service.commerce.CommerceHelper;
import com.alradex.android.service.commerce.OrderHistoryDetail;
import com.alradex.android.service.commerce.OrderInfo;
import com.alradex.android.util.CommerceUtils;
import com.alradex.android.util.CurrencyUtils;
import com.alradex.android.util.ImageUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.android.volley.VolleyError;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order form for the cart deals whose ids come in "dealIds" (long[]): shows the deals, takes the
 * shipping fields of OrderHistoryShippingInfo and a payment method, and posts the order to
 * commerce/orders/payment. The reply is read as an OrderHistoryDetail; the order counts as paid
 * only when the server reports status 20 (payment finished). On success it returns RESULT_OK and
 * opens the order's detail screen.
 */
public class AlradexOrderActivity extends AlradexBaseActivity implements View.OnClickListener, CommerceHelper.CommerceCartCallback {

  /**
   * Null or empty closes the screen in onPostInitialized. Otherwise the same array both filters
   * the cart and fills deal_ids.
   */
  private long[] dealIds;

  private LinearLayout dealsContainer;
  private TextView priceText;
  private TextView shippingCostText;
  private TextView totalPriceText;
  private EditText recipientNameField;
  private EditText zipCodeField;
  private EditText addressField;
  private EditText addressDetailField;
  private EditText recipientPhoneField;
  private EditText additionalPhoneField;
  private EditText requestMemoField;
  private RadioGroup paymentMethodGroup;
  private View orderButton;

  @Override protected int getTitleResourceId() { return R.string.order_title; }

  @Override protected int getContentViewResourceId() {
    return R.layout.activity_order;
  }

  @Override protected void onPreInitialized(Bundle savedInstanceState) {
    // getLongArrayExtra gives null when the extra is missing, which onPostInitialized treats like
    // an empty array.
    dealIds = getIntent().getLongArrayExtra("dealIds");
  }

  @Override protected void onPostInitialized(Bundle savedInstanceState) {
    // Checked before any view is bound, so when the screen closes here none of the fields below is
    // ever set.
    if (ArrayUtils.isEmpty(dealIds)) {
      ToastUtils.showToast(this, R.string.order_no_deals);
      ActivityCompat.finishAfterTransition(this);
      return;
    }
    dealsContainer = findViewById(R.id.deals);
    priceText = findViewById(R.id.price);
    shippingCostText = findViewById(R.id.shipping_cost);
    totalPriceText = findViewById(R.id.total_price);
    recipientNameField = findViewById(R.id.recipient_name);
    zipCodeField = findViewById(R.id.zip_code);
    addressField = findViewById(R.id.recipient_address);
    addressDetailField = findViewById(R.id.recipient_address_detail);
    recipientPhoneField = findViewById(R.id.recipient_contact1);
    additionalPhoneField = findViewById(R.id.recipient_contact2);
    requestMemoField = findViewById(R.id.recipient_message);
    paymentMethodGroup = findViewById(R.id.payment_method);
    orderButton = findViewById(R.id.order);
    orderButton.setOnClickListener(this);
    // Enabled once the deals are shown.
    orderButton.setEnabled(false);

    requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_SPINNER_ON_TOOLBAR);
    // This screen receives only ids, not deal data, so the whole cart is fetched and filtered in
    // onResult.
    CommerceHelper.getCart(this, this);
  }

  /**
   * The deals come from the cart; only those named in dealIds are shown.
   */
  @Override public void onResult(int resultCode, String errorMessage, @Nullable Parcelable data) {
    requestDismissProgressBar(false);
    // On failure the button stays disabled, so the form cannot be sent without the deals shown.
    if (resultCode != 200 || !(data instanceof CartData)) {
      ToastUtils.showToast(this, errorMessage);
      return;
    }
    float price = 0;
    float shippingCost = 0;
    float totalPrice = 0;
    dealsContainer.removeAllViews();
    CartDeal[] deals = ((CartData) data).getCartDeals();
    if (!ArrayUtils.isEmpty(deals)) {
      LayoutInflater inflater = LayoutInflater.from(this);
      for (CartDeal deal : deals) {
        // Cart deals not named in dealIds are skipped. Example: ids {4, 9} against a cart holding
        // 4 and 7 show only deal 4, and all three sums are deal 4's alone.
        if (ArrayUtils.contains(dealIds, deal.getId())) {
          dealsContainer.addView(createDealView(inflater, dealsContainer, deal));
          // The three sums run side by side. Example: prices 10 and 5 with shipping 3 and 0 give
          // 15 and 3, while the total is the sum of the deals' own totals rather than price plus
          // shipping worked out here.
          price += deal.getProductPrice();
          shippingCost += deal.getShippingCost();
          totalPrice += deal.getTotalPrice();
        }
      }
    }
    // If no passed id is still in the cart, there is nothing left to order.
    if (dealsContainer.getChildCount() == 0) {
      ToastUtils.showToast(this, R.string.order_no_deals);
      ActivityCompat.finishAfterTransition(this);
      return;
    }
    priceText.setText(CurrencyUtils.formatCurrency(this, price));
    shippingCostText.setText(CurrencyUtils.formatCurrency(this, shippingCost));
    totalPriceText.setText(CurrencyUtils.formatCurrency(this, totalPrice));
    orderButton.setEnabled(true);
  }

  /**
   * Same rows as the order detail screen.
   */
  private View createDealView(LayoutInflater inflater, ViewGroup parent, CartDeal deal) {
    // Inflated against the parent for its layout params but not attached; onResult adds it.
    LinearLayout dealView = (LinearLayout) inflater.inflate(R.layout.order_history_detail_deal_list_item_layout, parent, false);
    ((TextView) dealView.findViewById(R.id.name)).setText(deal.getDisplayTitle());
    ((TextView) dealView.findViewById(R.id.price)).setText(CurrencyUtils.formatCurrency(this, deal.getProductPrice()));
    ((TextView) dealView.findViewById(R.id.shipping_cost)).setText(CurrencyUtils.formatCurrency(this, deal.getShippingCost()));
    ((TextView) dealView.findViewById(R.id.total_price)).setText(CurrencyUtils.formatCurrency(this, deal.getTotalPrice()));

    String imageUrl = deal.getDisplayImage();
    // GIF images are swapped for their thumbnail URL before Glide loads them; other types load as
    // given.
    if (ImageUtils.isTypeOf(this, imageUrl, "gif")) {
      imageUrl = ImageUtils.getThumbnailUrl(this, imageUrl);
    }
    ImageUtils.getGlideRequestManager(this)
        .load(imageUrl)
        .into((ImageView) dealView.findViewById(R.id.image));

    LinearLayout productsView = dealView.findViewById(R.id.products);
    // A deal without products gets no product rows, and its products list stays empty.
    if (!ArrayUtils.isEmpty(deal.getCartProducts())) {
      for (CartProduct product : deal.getCartProducts()) {
        LinearLayout productView = (LinearLayout) inflater.inflate(R.layout.order_history_detail_deal_product_list_item_layout, productsView, false);
        ((TextView) productView.findViewById(R.id.name)).setText(product.getProductName());
        ((TextView) productView.findViewById(R.id.count)).setText(getString(R.string.count_format, product.getQuantity()));
        productsView.addView(productView);
      }
    }
    return dealView;
  }

  private String getPaymentMethod() {
    // Card is the fallback, so both no selection (-1) and an unrecognised button pay by card.
    int checkedId = paymentMethodGroup.getCheckedRadioButtonId();
    if (checkedId == R.id.pay_vbank) {
      return AlradexServiceConstants.Commerce.PaymentMethod.BANK;
    } else if (checkedId == R.id.pay_phone) {
      return AlradexServiceConstants.Commerce.PaymentMethod.PHONE;
    } else if (checkedId == R.id.pay_trans) {
      return AlradexServiceConstants.Commerce.PaymentMethod.RT_BANK_TRANSFER;
    }
    return AlradexServiceConstants.Commerce.PaymentMethod.CARD;
  }

  @Override public void onClick(View v) {
    Utils.hideKeyboard(this, v.getWindowToken());
    // Only the name, the address and the main phone are required. The zip code, address detail,
    // second phone and memo may be empty and are sent as empty strings.
    if (TextUtils.isEmpty(recipientNameField.getText())
        || TextUtils.isEmpty(addressField.getText())
        || TextUtils.isEmpty(recipientPhoneField.getText())) {
      ToastUtils.showToast(this, R.string.order_required_fields);
      return;
    }
    placeOrder();
  }

  /**
   * Body: {"deal_ids": [..], "payMethod": "card|vbank|phone|trans", "deliveryInfo": {the
   * OrderHistoryShippingInfo keys}}.
   */
  private void placeOrder() {
    JSONObject body = new JSONObject();
    try {
      JSONArray ids = new JSONArray();
      // The ids are sent exactly as passed in, in the same order.
      for (long dealId : dealIds) {
        ids.put(dealId);
      }
      JSONObject deliveryInfo = new JSONObject();
      deliveryInfo.put("recipientName", recipientNameField.getText().toString());
      deliveryInfo.put("zipCode", zipCodeField.getText().toString());
      deliveryInfo.put("recipientAddress_1", addressField.getText().toString());
      deliveryInfo.put("recipientAddress_2", addressDetailField.getText().toString());
      deliveryInfo.put("recipientPhone", recipientPhoneField.getText().toString());
      deliveryInfo.put("additionalRecipientPhone", additionalPhoneField.getText().toString());
      deliveryInfo.put("requestMemo", requestMemoField.getText().toString());
      body.put("deal_ids", ids);
      body.put("payMethod", getPaymentMethod());
      body.put("deliveryInfo", deliveryInfo);
    } catch (JSONException e) {
      // A JSON failure only logs and returns before any request is made, so the button stays
      // enabled and no progress dialog appears.
      AlradexLog.e(e, "failed to build the order.");
      return;
    }

    // The payment path is joined to Utils.getBaseUrl with a single slash.
    final NetworkRequestInfo networkInfo = new NetworkRequestInfo(this, NetworkConstants.Http.Method.POST,
        Utils.getBaseUrl(this) + "/" + AlradexApiConstants.Commerce.Order.Payment.API,
        null, null);
    // No retry: a repeated POST would place the order twice.
    networkInfo.setRetryCount(0);
    NetworkRequest<JSONObject> request = new JsonNetworkRequest(this, body, networkInfo);
    request.addListener(orderListener);

    requestShowProgressBar(ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.order_title, R.string.order_placing);
    // Disabled before the request is queued, so a second tap cannot post the order again; only an
    // error enables it again.
    orderButton.setEnabled(false);
    NetworkManager.getInstance(this).add(request);
  }

  private final NetworkRequest.NetworkRequestListener<JSONObject> orderListener = new NetworkRequest.NetworkRequestListener<JSONObject>() {
    @Override public void onResponse(int method, @NonNull String url, @NonNull JSONObject response) {
      requestDismissProgressBar(true);
      // RESULT_OK is set as soon as any success response arrives, even one that cannot be read as
      // an order; the cart screen reloads on it.
      setResult(RESULT_OK);
      OrderHistoryDetail detail = CommerceUtils.getOrderHistoryDetail(response);
      OrderInfo orderInfo = detail != null ? detail.getOrderInfo() : null;
      // Unpaid unless the server says the payment is finished.
      boolean paid = orderInfo != null && TextUtils.equals(orderInfo.getStatusCode(),
          Integer.toString(AlradexServiceConstants.Commerce.OrderStatus.ORDER_STATUS_PAYMENT_FINISHED));
      ToastUtils.showToast(AlradexOrderActivity.this, paid ? R.string.order_placed_paid : R.string.order_placed_unpaid);
      // Without order info there is no id to open, so the screen only closes.
      if (orderInfo != null) {
        Intent intent = new Intent(AlradexOrderActivity.this, AlradexOrderHistoryDetailActivity.class);
        intent.putExtra("__id", orderInfo.getId());
        startActivity(intent);
      }
      // Closes in both cases; when the detail screen was started, it takes this screen's place.
      ActivityCompat.finishAfterTransition(AlradexOrderActivity.this);
    }

    @Override public void onErrorResponse(int method, @NonNull String url, @Nullable Exception error) {
      requestDismissProgressBar(false);
      // Enabled again so the user can correct the form and retry by hand, since the request itself
      // has no retries.
      orderButton.setEnabled(true);
      // The generic message stays when the error is not a VolleyError or carries no parsed error.
      String message = getString(R.string.unknown_error);
      if (error instanceof VolleyError) {
        Response errorResponse = ResponseHandler.getErrorResponse(AlradexOrderActivity.this, (VolleyError) error);
        if (errorResponse != null && errorResponse.getError() != null) {
          message = errorResponse.getError().getMessage();
        }
      }
      ToastUtils.showToast(AlradexOrderActivity.this, message);
    }
  };
}
