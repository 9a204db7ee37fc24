/*
 * Adapter base for spinners whose drop-down rows use a different layout from the closed item. The
 * constructor records that layout and also hands it to setDropDownViewResource. getDropDownView
 * reuses a recycled row or inflates a new one through newDropDownView, which tags the row with a
 * holder made by the subclass. It then passes the row to the subclass's bindDropDownView.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.alradex.android.block.data.BaseModel;

import java.util.List;

public abstract class SpinnerBlockAdapter<T extends BaseModel> extends ListBlockAdapter {

    private final int dropDownItemResId;

    public SpinnerBlockAdapter(Context context, final int itemViewResourceId,
                               int dropDownItemViewResourceId, List itemList) {
        super(context, itemViewResourceId, itemList);
        // Negative ids are rejected at construction; zero passes this check.
        if (dropDownItemViewResourceId < 0) {
            throw new IllegalArgumentException("dropDownItemViewResourceId MUST be present.");
        }
        this.dropDownItemResId = dropDownItemViewResourceId;
        setDropDownViewResource(dropDownItemViewResourceId);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // A row is inflated only when no recycled view is passed in.
        final View view = convertView == null ? newDropDownView(parent) : convertView;
        return bindDropDownView(position, view, parent);
    }

    protected abstract View bindDropDownView(int position, @NonNull View convertView,
                                             @NonNull ViewGroup parent);

    protected abstract ListBlockViewHolder createDropDownViewHolder(@NonNull View convertView);

    protected View newDropDownView(@NonNull ViewGroup parent) {
        View dropDownItemView = getLayoutInflater().inflate(
            dropDownItemResId, parent, false);

        ListBlockViewHolder holder = createDropDownViewHolder(dropDownItemView);
        // A subclass may return null from createDropDownViewHolder, and the row is then left
        // without a tag.
        if (holder != null) {
            dropDownItemView.setTag(holder);
        }

        return dropDownItemView;
    }

}
