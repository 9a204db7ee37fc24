/*
 * Binds OrderInfo items into order-history rows and opens the order detail screen when a row is
 * tapped. On bind, each row's view is tagged with its OrderInfo. The adapter itself is the click
 * listener: it reads that tag back and puts the order id into the Intent under "__id". The status
 * text colour comes from the order's numeric status code, with a default colour when the code does
 * not parse.
 */
package com.alradex.android.service.commerce;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexOrderHistoryDetailActivity;
import com.alradex.android.block.data.BaseModel;
import com.alradex.android.block.ui.RecyclerBlockAdapter;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.util.CommerceUtils;
import com.alradex.android.util.CurrencyUtils;
import com.alradex.android.util.DateTimeUtils;

import java.util.List;

public class CommerceOrderHistoryListAdapter extends RecyclerBlockAdapter
        implements View.OnClickListener {

    /**
     * Set to the tapped order on every click, before the detail screen is started.
     */
    private OrderInfo clickedOrder;

    private OrderInfo pendingOrder;

    public CommerceOrderHistoryListAdapter(
            @NonNull Context context, int viewTypeId, @Nullable List<BaseModel> objects) {
        super(context, viewTypeId, objects);
    }

    @Override
    public RecyclerBlockViewHolder createViewHolder(@NonNull View itemView) {
        return new OrderHistoryViewHolder(itemView, this);
    }

    @Override
    public void onBindRecyclerBlockViewHolder(RecyclerBlockViewHolder viewHolder, int position) {
        // Both casts assume that every item is an OrderInfo and that the holder came from
        // createViewHolder.
        OrderHistoryViewHolder holder = (OrderHistoryViewHolder) viewHolder;
        OrderInfo order = (OrderInfo) getItem(position);
        // The tag is set before binding so that onClick can recover this row's order from the
        // clicked view.
        holder.itemView.setTag(order);
        bindItemView(holder, order);
    }

    private void bindItemView(OrderHistoryViewHolder viewHolder, OrderInfo order) {

        Context context = getContext();

        // Installs the adapter as the row's listener, replacing the null listener set in the
        // holder constructor.
        viewHolder.itemView.setOnClickListener(this);

        viewHolder.orderIdText.setText(context.getString(R.string.order_history_id_format, order.getId()));

        viewHolder.titleText.setText(order.getName());
        viewHolder.priceText.setText(CurrencyUtils.formatCurrency(context, order.getTotalPrice()));
        viewHolder.statusText.setText(order.getStatus());

        viewHolder.orderDateText.setText(DateTimeUtils.getHumanReadableDate(order.getCreatedAt()));

        // For example, a status code of "3" parses to 3 and is passed to getColorForOrderStatus. A
        // null, empty or non-numeric code throws NumberFormatException and gets the default status
        // colour.
        try {
            int statusCodeInt = Integer.parseInt(order.getStatusCode());
            int color = CommerceUtils.getColorForOrderStatus(context, statusCodeInt);
            viewHolder.statusText.setTextColor(color);
        } catch (NumberFormatException exception) {
            viewHolder.statusText.setTextColor(ResourcesCompat.getColor(
                    context.getResources(), R.color.orderHistoryItemInfoStatusDefault, null));
        }

    }

    @Override
    public void onClick(View v) {
        OrderInfo orderInfo = (OrderInfo) v.getTag();
        // A view with no tag, such as a row that has not been bound yet, is ignored.
        if (orderInfo != null) {
            clickedOrder = orderInfo;
            Context context = getContext();
            Intent intent = new Intent(context, AlradexOrderHistoryDetailActivity.class);
            intent.putExtra("__id", clickedOrder.getId());
            // Request code 129 is used only when the context is a AlradexBaseActivity. Other
            // contexts start the screen without expecting a result.
            if (context instanceof AlradexBaseActivity) {
                ActivityCompat.startActivityForResult(
                        (AlradexBaseActivity) context,
                        intent,
                        ActivityConstants.RequestCode.REQUEST_ORDER_HISTORY,
                        null);
            } else {
                ActivityCompat.startActivity(context, intent, null);
            }
        }
    }

    /**
     * Caches the row's text views so that binding does no view lookups.
     */
    private static final class OrderHistoryViewHolder extends RecyclerBlockViewHolder {
        TextView orderIdText;
        TextView orderDateText;
        TextView titleText;
        TextView priceText;
        TextView statusText;

        private OrderHistoryViewHolder(View itemView, RecyclerBlockAdapter adapter) {
            super(itemView, adapter);
            // Clears any click listener present after the superclass constructor runs. Clicks are
            // handled only through the listener that bindItemView sets.
            itemView.setOnClickListener(null);
            orderIdText = itemView.findViewById(R.id.order_id);
            orderDateText = itemView.findViewById(R.id.order_date);
            titleText = itemView.findViewById(R.id.title);
            priceText = itemView.findViewById(R.id.price);
            statusText = itemView.findViewById(R.id.status);
        }

    }
}
