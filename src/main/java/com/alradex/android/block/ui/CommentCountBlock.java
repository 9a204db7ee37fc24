/*
 * Shows a comment icon button with the comment count of a bound DataItem next to it. Styled
 * attributes set the icon color, text size and color, and whether the count is shown. arrangeBlock
 * inflates the layout, binds the three child views and places the container by the view's
 * horizontal gravity. The overridden invalidate reads the count from the item and reapplies the
 * icon color and count visibility, and setDataItem and setIconColor go through it. Clicking the
 * icon sends a SHOW_COMMENTS message naming the item.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.app.AlradexCommentActivity;
import com.alradex.android.block.data.dataitem.DataItem;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;

import java.util.Locale;

public class CommentCountBlock extends PercentRelativeBlock {

    private int iconColor;
    private boolean showCount;
    private float textSize;
    private int textColor;

    private PercentRelativeLayout counterContainer;
    private ImageButton actionButton;
    private TextView countView;

    private DataItem dataItem;

    public CommentCountBlock(Context context) {
        this(context, null);
    }

    public CommentCountBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentCountBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super.arrangeBlock(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CommentCountBlock, defStyleAttr, 0);

        iconColor = a.getColor(R.styleable.CommentCountBlock_block_iconColor, Color.WHITE);
        showCount = a.getBoolean(R.styleable.CommentCountBlock_block_showCount, true);
        // The default of 11 is taken as pixels, not sp, since bindCountView applies it with
        // COMPLEX_UNIT_PX.
        textSize = a.getDimensionPixelSize(R.styleable.CommentCountBlock_block_textSize, 11);
        textColor = a.getColor(R.styleable.CommentCountBlock_block_textColor, Color.WHITE);

        a.recycle();

        // The layout is attached to this view, so the lookups in layoutViews must come after it.
        LayoutInflater.from(context).inflate(R.layout.comment_count_block_layout, this, true);
        layoutViews();
    }

    private void layoutViews() {

        bindCounterContainer();
        bindActionButton();
        bindCountView();

        // Only the horizontal bits are kept, and before Jelly Bean the gravity is taken as left.
        // For LEFT (0x03), 0x03 & RIGHT (0x05) gives 0x01, not RIGHT, while 0x03 & LEFT gives
        // LEFT, so the container aligns left; CENTER_HORIZONTAL matches neither test and is
        // centered.
        int gravity = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? getGravity() : Gravity.CENTER_VERTICAL|Gravity.LEFT)
                & Gravity.HORIZONTAL_GRAVITY_MASK;

        // Add Layout Params
        PercentRelativeLayout.LayoutParams counterContainerParams = (PercentRelativeLayout.LayoutParams) counterContainer.getLayoutParams();
        PercentRelativeLayout.LayoutParams countViewParams = (PercentRelativeLayout.LayoutParams) countView.getLayoutParams();
        PercentRelativeLayout.LayoutParams actionButtonParams = (PercentRelativeLayout.LayoutParams) actionButton.getLayoutParams();

        // The button sits at the container's left, with the count just to its right.
        actionButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        countViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.action);

        // Horizontal Position of Base View (counterContainerParams)
        if ((gravity&Gravity.END) == Gravity.END || (gravity&Gravity.RIGHT) == Gravity.RIGHT) {
            counterContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        else if ((gravity&Gravity.START) == Gravity.START || (gravity&Gravity.LEFT) == Gravity.LEFT) {
            counterContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        else {
            counterContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        counterContainer.setLayoutParams(counterContainerParams);
        countView.setLayoutParams(countViewParams);
        actionButton.setLayoutParams(actionButtonParams);

        // This calls the overridden invalidate below, which fills in the count, the icon color and
        // the count visibility.
        invalidate();
    }

    private void bindCounterContainer() {
        counterContainer = findViewById(R.id.counter_container);
    }

    private void bindActionButton() {

        actionButton = findViewById(R.id.action);
        actionButton.setImageResource(R.drawable.ic_list_comment);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = v.getContext();

                // Nothing is sent when no item is bound or the context is not a
                // AlradexBaseActivity.
                if (dataItem != null && context instanceof AlradexBaseActivity) {

                    AlradexBaseActivity activity = (AlradexBaseActivity) context;

                    // The arguments are the display mode, the item's block id and the item's id
                    // field, in that order.
                    Message msg = new Message.Builder(activity, activity.getUid())
                            .type(MessageType.SHOW_COMMENTS)
                            .addArgument(Integer.valueOf(AlradexCommentActivity.MODE_DATA_ITEM))
                            .addArgument(dataItem.getDataBlock().getBlockId())
                            .addArgument(dataItem.get("id"))
                            .build();

                    MessageHelper.sendMessage(msg);
                }
            }
        });
    }

    private void bindCountView() {

        countView = findViewById(R.id.count);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        countView.setTextColor(textColor);
    }

    @Override
    public void invalidate() {

        int count = dataItem != null ? dataItem.getCommentCount() : 0;

        setCount(count);
        actionButton.setColorFilter(iconColor);
        countView.setVisibility(showCount ? VISIBLE : GONE);
    }

    public void setDataItem(DataItem dataItem) {
        this.dataItem = dataItem;
        invalidate();
    }

    /**
     * Clamps to 0..99 and adds a plus from 100 up: 5 shows 5, 150 shows 99+, and -3 shows 0.
     */
    public void setCount(int count) {

        countView.setText(
                String.format(Locale.getDefault(), count < 100 ? "%d" : "%d+", Math.min(99, Math.max(0, count)))
        );
    }

    /**
     * Only a real change triggers the refresh.
     */
    public void setIconColor(int iconColor) {

        if (this.iconColor != iconColor) {
            this.iconColor = iconColor;
            invalidate();
        }
    }
}
