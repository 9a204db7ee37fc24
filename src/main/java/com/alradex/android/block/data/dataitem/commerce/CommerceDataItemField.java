/*
 * Shows a bottom-anchored purchase panel for one deal: setValue parses a JSON string holding the
 * data block id, data id and options, and loadDeal asks CommerceHelper for the deal. The deal
 * callback fills the spinner with a prompt entry followed by the deal's products, and sets the
 * purchase button label from the deal state code. Picking a product appends a SelectedOption with
 * quantity 1 and adds a CommerceSelectedOptionView row, which reports deletes and quantity changes
 * back here. The purchase button expands the option group with an animated height, and add-to-cart
 * or instant purchase sends the selections through CommerceHelper.addToCart. The cart callback
 * clears the selection, collapses the panel, then opens the order screen or a dialog; both
 * callbacks broadcast a local intent carrying this view's id.
 */
package com.alradex.android.block.data.dataitem.commerce;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexOrderActivity;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.DataItemFieldDeploymentTarget;
import com.alradex.android.block.data.dataitem.DataItemLoader;
import com.alradex.android.block.data.dataitem.Extension;
import com.alradex.android.block.ui.ListBlockAdapter;
import com.alradex.android.block.ui.SpinnerBlock;
import com.alradex.android.block.ui.SpinnerBlockAdapter;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.commerce.AddToCartData;
import com.alradex.android.service.commerce.AddToCartProductInfoData;
import com.alradex.android.service.commerce.CommerceHelper;
import com.alradex.android.service.commerce.CommerceOptions;
import com.alradex.android.service.commerce.Deal;
import com.alradex.android.service.commerce.Product;
import com.alradex.android.service.commerce.SelectedOption;
import com.alradex.android.util.CurrencyUtils;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommerceDataItemField extends FrameLayout
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        DataItemField<DataItemFieldInfo>, DataItemFieldDeploymentTarget,
        Extension, CommerceSelectedOptionView.SelectedOptionChangeListener,
        CommerceHelper.CommerceCallback, CommerceHelper.CommerceCartCallback {

    /**
     * Duration in milliseconds shared by the two alpha animations and the height animator, so all
     * three finish together.
     */
    private static final long animationDuration = 300;

    /**
     * Both heights are computed once in computeHeights and are the endpoints of the option group's
     * height animation.
     */
    private int collapsedHeight;
    private int expandedHeight;

    /**
     * dataBlockId and dataId come only from the JSON passed to setValue and are the keys loadDeal
     * sends to CommerceHelper.getDeal.
     */
    private String dataBlockId;
    private String dataId;
    private CommerceOptions options;
    /**
     * Set only by applyDeal, which runs only when a deal load returns status 200; it supplies the
     * products for spinner positions and the id for add-to-cart and the order screen.
     */
    private Deal deal;

    private SpinnerBlock optionsSpinner;
    private LinearLayout selectedOptionsLayout;
    private ImageButton optionHolder;
    private View optionGroup;
    private View purchaseOptionGroup;
    private Button purchaseButton;
    private View instantPurchaseButton;
    private View addToCartButton;
    private View placeholder;

    /**
     * True only when the last deal state code was 1; onClick ignores the purchase button while
     * this is false.
     */
    private boolean purchasable;
    private boolean optionsExpanded;
    /**
     * Decides what follows a successful add-to-cart: the order screen when true, the success
     * dialog when false. purchaseNow sets it, the add-to-cart click clears it, and the completion
     * path clears it before opening the order screen.
     */
    private boolean instantPurchase;

    /**
     * Size of selectedOptions at the previous refreshSelectedOptions call; comparing it with the
     * current size tells whether rows must be added or removed.
     */
    private int lastSelectedCount;

    /**
     * Holds at most one entry per product id, because onItemSelected refuses a product that is
     * already present.
     */
    private List<SelectedOption> selectedOptions = new ArrayList<>();

    public CommerceDataItemField(Context context) {
        this(context, null);
    }

    public CommerceDataItemField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommerceDataItemField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    public String getDataBlockId() {
        return dataBlockId;
    }

    @Override
    public String getDataId() {
        return dataId;
    }

    public CommerceOptions getOptions() {
        return options;
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        ViewCompat.setNestedScrollingEnabled(this, false);
        optionHolder = findViewById(R.id.option_holder);
        optionHolder.setOnClickListener(this);
        optionGroup = findViewById(R.id.option_group);
        optionsSpinner = findViewById(R.id.options);
        // Spinner.setDropDownVerticalOffset exists only from API 16, hence the version check; the
        // drop-down is shifted by one option-row height.
        if (Build.VERSION.SDK_INT > 15)
            optionsSpinner.setDropDownVerticalOffset(Utils.getPixels(getContext(), R.dimen.dataItemCommerceOptionsHeight));
        optionsSpinner.setOnItemSelectedListener(this);
        // Consume touches and open the spinner only through a click on release.
        optionsSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    v.performClick();
                return true;
            }
        });
        selectedOptionsLayout = findViewById(R.id.selected_options);
        placeholder = findViewById(R.id.placeholder);
        purchaseButton = findViewById(R.id.purchase);
        purchaseButton.setOnClickListener(this);
        purchaseOptionGroup = findViewById(R.id.purchase_option_group);
        addToCartButton = findViewById(R.id.add_to_cart);
        addToCartButton.setOnClickListener(this);
        instantPurchaseButton = findViewById(R.id.instant_purchase);
        instantPurchaseButton.setOnClickListener(this);
        // Every instance takes this same fixed id; deploy returns it as the anchor id, and both
        // broadcasts send it as "__id".
        setId(R.id.data_item_commerce);
        // Must run after inflation and the context are available, since the heights are read from
        // dimension resources.
        computeHeights();
    }

    @Override
    public int getLayout() {
        return R.layout.data_item_commerce_layout;
    }

    @Override
    public int deploy(int mode, @NonNull ViewGroup viewToDeployOn, int anchorId) {
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ViewCompat.setPaddingRelative(this, 0, 0, 0, 0);
        viewToDeployOn.addView(this);
        return getId();
    }

    @Override
    public void setItemFieldInfo(@NonNull DataItemFieldInfo field, @Nullable Object value) {
        fieldInfo = field;
        setValue(value, true);
    }

    private DataItemFieldInfo fieldInfo;

    @Override
    @Nullable
    public DataItemFieldInfo getDataItemFieldInfo() {
        return this.fieldInfo;
    }

    @Override
    @NonNull
    public View getView() {
        return this;
    }

    @Override
    public void setTitleEnabled(boolean enabled) {

    }

    @Override
    @Nullable
    public Object getValue() {
        // Always returns null; this field exposes no value of its own.
        return null;
    }

    @Override
    public void setValue(Object value) {
        setValue(value, false);
    }

    /**
     * Only a String is parsed; null or any other type hides the view. The expected shape is an
     * object with "datablock_id", "data_id" and an "options" object that Gson maps onto
     * CommerceOptions. On a JSON error the view still becomes visible, and fields assigned before
     * the failing key keep their new values.
     */
    public void setValue(Object value, boolean pending) {
        if (value != null && value instanceof String) {
            try {
                JSONObject object = new JSONObject(String.valueOf(value));
                dataBlockId = object.getString("datablock_id");
                dataId = object.getString("data_id");
                JSONObject jsonObject = object.getJSONObject("options");
                options = new Gson().fromJson(jsonObject.toString(), CommerceOptions.class);
                if (!pending)
                    loadDeal();
            } catch (JSONException e) {
                AlradexLog.d("Failed to get value for commerce (%s).", e.getLocalizedMessage());
            }
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void registerOnLoadCompleteListener(DataItemLoader.OnLoadCompleteListener listener) {

    }

    private void setExpanded(boolean expanded, @Nullable Runnable onEnd) {
        setExpanded(expanded, true, onEnd);
    }

    /**
     * optionsExpanded is written first, so clicks and listeners made during an animation already
     * see the target state. Without animation every property is set directly; with animation the
     * option-group fade, the purchase-button fade and a height ValueAnimator run in parallel, and
     * onEnd is posted only after the height animator ends.
     */
    private void setExpanded(boolean expanded, boolean animate, @Nullable final Runnable onEnd) {
        optionsExpanded = expanded;
        if (!animate) {
            optionGroup.setVisibility(optionsExpanded ? View.VISIBLE : View.INVISIBLE);
            optionGroup.setAlpha(optionsExpanded ? 1.0f : 0.0f);
            optionHolder.setImageResource(optionsExpanded
                    ? R.drawable.ic_commerce_arrow_bottom
                    : R.drawable.ic_commerce_arrow_top);
            purchaseButton.setAlpha(!optionsExpanded ? 1.0f : 0.0f);
            purchaseButton.setClickable(!optionsExpanded);
            ViewGroup.LayoutParams layoutParams = optionGroup.getLayoutParams();
            layoutParams.height = optionsExpanded ? expandedHeight : collapsedHeight;
            optionGroup.setLayoutParams(layoutParams);
            if (onEnd != null) post(onEnd);
        } else {
            optionGroup.animate()
                    .alpha(optionsExpanded ? 1.0f : 0.0f)
                    .setInterpolator(new DecelerateInterpolator(1.2f))
                    .setDuration(animationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The group must be visible at the start, or a fade-in from alpha 0
                            // would not be seen.
                            optionGroup.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Reads the field when the animation ends rather than capturing it, so
                            // a toggle made mid-animation decides the final visibility.
                            optionGroup.setVisibility(optionsExpanded
                                    ? View.VISIBLE
                                    : View.INVISIBLE);
                        }
                    });
            optionHolder.setImageResource(optionsExpanded
                    ? R.drawable.ic_commerce_arrow_bottom
                    : R.drawable.ic_commerce_arrow_top);
            purchaseButton.animate()
                    .alpha(!optionsExpanded ? 1.0f : 0.0f)
                    .setInterpolator(new DecelerateInterpolator(1.2f))
                    .setDuration(animationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Clickability changes only once the fade has finished, so a
                            // collapsing panel does not re-enable the purchase button while it is
                            // still transparent.
                            purchaseButton.setClickable(!optionsExpanded);
                        }
                    });
            // Animates between the two stored heights; expanding goes from collapsedHeight to
            // expandedHeight, collapsing goes the other way.
            ValueAnimator heightAnimator = ValueAnimator.ofInt(
                    optionsExpanded ? collapsedHeight : expandedHeight,
                    optionsExpanded ? expandedHeight : collapsedHeight);
            heightAnimator.setInterpolator(new DecelerateInterpolator(1.2f));
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ViewGroup.LayoutParams layoutParams = optionGroup.getLayoutParams();
                    layoutParams.height = (int) valueAnimator.getAnimatedValue();
                    optionGroup.setLayoutParams(layoutParams);
                }
            });
            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // post defers onEnd to a later pass of the message loop, after the final
                    // layout update has been queued.
                    if (onEnd != null) post(onEnd);
                }
            });
            heightAnimator.setDuration(animationDuration);
            heightAnimator.start();
        }
    }

    private void computeHeights() {
        collapsedHeight = Utils.getPixels(getContext(), R.dimen.dataItemCommerceOptionGroupMinHeight);
        // The expanded height is the sum of the stacked parts of the panel: option row, its bottom
        // margin, option holder, selected-options area and button group.
        expandedHeight = Utils.getPixels(getContext(), R.dimen.dataItemCommerceOptionsHeight)
                + Utils.getPixels(getContext(), R.dimen.dataItemCommerceOptionsMarginBottom)
                + Utils.getPixels(getContext(), R.dimen.dataItemCommerceOptionHolderHeight)
                + Utils.getPixels(getContext(), R.dimen.dataItemCommerceSelectedOptionGroupHeight)
                + Utils.getPixels(getContext(), R.dimen.dataItemCommerceButtonGroupHeight);
    }

    /**
     * Adapter for a list whose entry 0 is the prompt. The closed spinner always shows the prompt
     * text, and the drop-down shows products from position 1 on.
     */
    private static class CommerceOptionAdapter extends SpinnerBlockAdapter {

        private final int dropDownHeight;

        private CommerceOptionAdapter(Context context, int resource, int dropDownResource, List<Product> items) {
            super(context, resource, dropDownResource, items);
            dropDownHeight = Utils.getPixels(getContext(), R.dimen.dataItemCommerceOptionsHeight);
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        protected View bindDropDownView(int position, @NonNull View view, @NonNull ViewGroup parent) {
            // Position 0 is hidden with zero height so the prompt never appears as a choice. Rows
            // are recycled, so the else branch must restore height and visibility on every bind.
            if (position < 1) {
                view.setVisibility(GONE);
                view.getLayoutParams().height = 0;
            } else {
                view.getLayoutParams().height = dropDownHeight;
                view.setVisibility(VISIBLE);
                BaseModel item = getItem(position);
                if (item instanceof Product) {
                    TextView text1 = view.findViewById(android.R.id.text1);
                    TextView text2 = view.findViewById(android.R.id.text2);
                    text1.setText(((Product) item).getProductName());
                    // The drop-down shows the unit price formatted by CurrencyUtils.
                    text2.setText(CurrencyUtils.formatCurrency(getContext(), ((Product) item).getPrice()));
                }
            }
            return view;
        }

        @Override
        protected ListBlockAdapter.ListBlockViewHolder createDropDownViewHolder(@NonNull View view) {
            return null;
        }

        @Override
        protected View bindView(int position, @NonNull View view, @NonNull ViewGroup parent) {
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(R.string.option_prompt);
            return view;
        }

        @Override
        protected ListBlockAdapter.ListBlockViewHolder createViewHolder(@NonNull View view) {
            return null;
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    /**
     * Shows a toast when nothing is selected. Otherwise it requests a progress dialog titled for
     * instant purchase or cart, builds one product entry per selected option with its id and
     * quantity under the current deal id, and sends the request; the answer arrives in onResult
     * with a Parcelable.
     */
    private void addSelectedToCart() {
        if (selectedOptions.isEmpty()) {
            ToastUtils.showToast(getContext(), R.string.empty_selected_options);
        } else {
            AlradexBaseActivity activity = getActivity();
            if (activity != null)
                activity.requestShowProgressBar(
                        ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG,
                        instantPurchase ? R.string.instant_purchase : R.string.cart,
                        R.string.adding_to_cart);
            AddToCartData.Builder builder = new AddToCartData.Builder(deal.getId());
            for (SelectedOption option : selectedOptions) {
                builder.product(new AddToCartProductInfoData.Builder(
                        option.getProduct().getId(),
                        option.getQuantity()).build());
                // Runs on every pass with the same value, so the flag is set whenever at least one
                // option exists.
                builder.instantPurchase(instantPurchase);
            }
            CommerceHelper.addToCart(getContext(), builder.build(), this);
        }
    }

    private void purchaseNow() {
        // The flag must be set before the request so the completion callback routes to the order
        // screen.
        instantPurchase = true;
        addSelectedToCart();
    }

    @Override
    public void onResult(int statusCode, String errorMessage, Deal deal) {
        if (statusCode == 200) applyDeal(deal);
        updatePurchaseButton(deal);

        Intent intent = new Intent();
        intent.setAction("com.alradex.android.intent.action.message.DEAL_LOADED");
        intent.putExtra("__id", getId());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Maps the deal state code to the label: "1" makes the deal purchasable, "0" shows temporarily
     * unavailable, and "2", any other number or text that fails to parse (treated as 2) shows
     * unavailable. A null deal also leaves the unavailable title.
     */
    private void updatePurchaseButton(Deal deal) {
        purchasable = false;
        int resId = R.string.purchase_button_title_unavailable;
        if (deal != null) {
            int code;
            try {
                code = Integer.valueOf(deal.getDealStateCode());
            } catch (NumberFormatException e) {
                code = 2;
            }
            switch (code) {
                case 1:
                    purchasable = true;
                    resId = R.string.purchase;
                    break;
                case 0:
                    resId = R.string.purchase_button_title_temp_unavailable;
                    break;
                case 2:
                    break;
            }
        }
        purchaseButton.setText(resId);
    }

    @Nullable
    private AlradexBaseActivity getActivity() {
        return (getContext() instanceof AlradexBaseActivity) ? (AlradexBaseActivity) getContext() : null;
    }

    @Override
    public void onResult(int statusCode, String errorMessage, Parcelable data) {
        AlradexBaseActivity activity = getActivity();
        if (activity != null)
            activity.requestDismissProgressBar(false);
        if (statusCode == 200)
            onAddToCartCompleted();
        else
            ToastUtils.showToast(getContext(), errorMessage);

        Intent intent = new Intent();
        intent.setAction("com.alradex.android.intent.action.message.ADD_TO_CART_COMPLETED");
        intent.putExtra("__id", getId());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void onAddToCartCompleted() {
        // The list is cleared before the collapse, but the rows are removed only in the Runnable,
        // after the height animation, so they vanish once the panel is hidden.
        selectedOptions.clear();
        setExpanded(false, true, new Runnable() {
            @Override
            public void run() {
                refreshSelectedOptions();
                if (instantPurchase) {
                    // The flag is cleared before navigating so a later add-to-cart is not treated
                    // as an instant purchase.
                    instantPurchase = false;
                    openOrderActivity();
                } else
                    showAddToCartDialog();
            }
        });
    }

    private void openOrderActivity() {
        AlradexBaseActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, AlradexOrderActivity.class);
            // The order screen receives a one-element long array holding this deal's id under
            // "dealIds".
            intent.putExtra("dealIds", new long[] { deal.getId() });
            ActivityCompat.startActivity(activity, intent, null);
        }
    }

    private void showAddToCartDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.add_to_cart_success_msg)
                .setPositiveButton(R.string.add_to_cart_move_to_cart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlradexBaseActivity activity = getActivity();
                        if (activity != null) {
                            // The positive button asks the app to open the cart through an
                            // OPEN_CART message tagged with the activity's uid; the negative
                            // button only dismisses the dialog.
                            MessageHelper.sendMessage(new Message.Builder(activity, activity.getUid())
                                    .type(MessageType.OPEN_CART)
                                    .build());
                        }
                    }
                })
                .setNegativeButton(R.string.add_to_cart_cont_shop, null)
                .show();
    }

    private void loadDeal() {
        CommerceHelper.getDeal(getContext(), dataBlockId, dataId, this);
    }

    /**
     * Public way to reload the deal, and the step that starts loading after setItemFieldInfo
     * stored a value without fetching.
     */
    public void refresh() {
        loadDeal();
    }

    private void applyDeal(Deal deal) {
        this.deal = deal;
        List<Product> products = new ArrayList<>();
        // First entry is the prompt placeholder shown by the spinner.
        products.add(new Product(-1));
        // With a null deal only the prompt remains, so the drop-down shows no choices.
        if (deal != null)
            products.addAll(Arrays.asList(deal.getProducts()));
        setOptionsAdapter(products);
    }

    /**
     * A new adapter is installed on each load, which also resets the spinner to position 0.
     */
    private void setOptionsAdapter(List<Product> products) {
        optionsSpinner.setAdapter(new CommerceOptionAdapter(getContext(),
                R.layout.data_item_commerce_option_layout,
                R.layout.data_item_commerce_option_dropdown_list_item_layout,
                products));
    }

    private boolean isSelected(Product product) {
        return hasSelectedProduct(product.getId());
    }

    /**
     * Linear search by product id; this is the check that keeps selections unique.
     */
    private boolean hasSelectedProduct(long productId) {
        for (SelectedOption option : selectedOptions) {
            if (option.getProduct().getId() == productId) return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (deal != null) {
            if (position >= 1) {
                try {
                    Product[] products = deal.getProducts();
                    if (products != null) {
                        Product p = products[position - 1];
                        if (isSelected(p))
                            ToastUtils.showToast(getContext(), R.string.option_already_selected);
                        else {
                            selectedOptions.add(new SelectedOption.Builder(p).quantity(1).build());
                            refreshSelectedOptions();
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    AlradexLog.e(e, "failed to add the product to basket.");
                }
                // Returning to the prompt lets the same row be picked again, since a spinner does
                // not report a reselection of its current position.
                optionsSpinner.setSelection(0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.purchase) {
            if (purchasable) {
                setExpanded(true, null);
            }
        } else if (v.getId() == R.id.add_to_cart) {
            instantPurchase = false;
            addSelectedToCart();
        } else if (v.getId() == R.id.instant_purchase)
            purchaseNow();
        else if (v.getId() == R.id.option_holder)
            setExpanded(!optionsExpanded, null);
    }

    @Override
    public void onDelete(SelectedOption option) {
        boolean removed = false;
        // Searches from the end and stops at the first id match; since ids are unique, at most one
        // entry is removed.
        for (int i = selectedOptions.size() - 1; i >= 0; i--) {
            if (selectedOptions.get(i).getProduct().getId() == option.getProduct().getId()) {
                selectedOptions.remove(i);
                removed = true;
                break;
            }
        }
        if (removed)
            refreshSelectedOptions();
    }

    @Override
    public boolean onChangeQuantity(SelectedOption option, int previous, int current) {
        // Only approves the change, which the row then applies itself; quantities from 1 up to the
        // product's purchase limit pass. With a limit of 3, going from 3 to 4 is refused, and so
        // is going from 1 to 0.
        return current >= 1 && option.getProduct().getPurchaseLimit() >= current;
    }

    private void refreshSelectedOptions() {
        // The placeholder fades in when the list is empty and out when it has entries.
        placeholder.animate().alpha(selectedOptions.isEmpty() ? 1.0f : 0.0f);
        int effect; //-1 - added, 0 - no change, 1 - deleted.
        if (lastSelectedCount > selectedOptions.size())
            effect = 1;
        else if (lastSelectedCount == selectedOptions.size())
            effect = 0;
        else
            effect = -1;
        lastSelectedCount = selectedOptions.size();

        // On growth, a row is created for each option whose product id has no tagged view yet.
        if (effect < 0) {
            for (SelectedOption option : selectedOptions) {
                if (!isOptionViewPresent(option.getProduct().getId()))
                    addSelectedOptionView(option);
            }
        } else if (effect > 0) {
            // On shrink, child indices whose tag no longer matches a selected product are
            // collected from the highest down, so removing one does not shift the indices still
            // waiting.
            List<Integer> indices = new ArrayList<>();
            for (int i = selectedOptionsLayout.getChildCount() - 1; i >= 0; i--) {
                // The cast relies on each row's tag being a boxed long product id, as set in
                // addSelectedOptionView.
                if (!hasSelectedProduct((long) selectedOptionsLayout.getChildAt(i).getTag()))
                    indices.add(i);
            }
            for (Integer i : indices) selectedOptionsLayout.removeViewAt(i);
        }
    }

    private void addSelectedOptionView(@NonNull SelectedOption option) {
        // The tag stores the product id for the presence and removal checks, and inserting at
        // index 0 puts the newest selection first.
        CommerceSelectedOptionView view = new CommerceSelectedOptionView(getContext());
        view.setTag(option.getProduct().getId());
        view.setSelectedOption(option);
        view.setListener(this);
        selectedOptionsLayout.addView(view, 0);
    }

    private boolean isOptionViewPresent(long productId) {
        boolean present = false;
        for (int i = 0; i < selectedOptionsLayout.getChildCount(); i++) {
            if ((long) selectedOptionsLayout.getChildAt(i).getTag() == productId) {
                present = true;
                break;
            }
        }
        return present;
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if (ViewCompat.isLaidOut(this)) {
            selectedOptionsLayout.animate().cancel();
        }
    }

    public boolean onBackPressed() {
        // Collapses an expanded panel and reports the back press as handled; a collapsed panel
        // leaves it to the caller.
        boolean handled = false;
        if (optionsExpanded) {
            setExpanded(false, null);
            handled = true;
        }
        return handled;
    }
}
