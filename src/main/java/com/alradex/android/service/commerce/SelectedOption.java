/*
 * Pairs a Product with a chosen quantity, built either directly or through the nested Builder, and
 * carried as a Parcel. The product is written as a nested Parcelable, so its concrete class and
 * fields travel with it, followed by the quantity. quantity is the only mutable state and changes
 * through setQuantity.
 */
package com.alradex.android.service.commerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.alradex.android.block.data.BaseModel;

public class SelectedOption extends BaseModel {

    @Override
    public String getTitleResId() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getIconResId() {
        return null;
    }

    @Override
    public String getText1() {
        return null;
    }

    @Override
    public String getText2() {
        return null;
    }

    @Override
    public String getText3() {
        return null;
    }



    private Product product;
    /**
     * Starts at 0 after the one-argument constructor until setQuantity is called.
     */
    private int quantity;

    public SelectedOption(Product product) {
        this.product = product;
    }

    public SelectedOption(Parcel in) {
        // readParcelable reads the class name that writeParcelable stored and uses that class's
        // CREATOR, so an OrderProduct comes back as an OrderProduct; a null product reads back as
        // null.
        product = in.readParcelable(Product.class.getClassLoader());
        quantity = in.readInt();
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay before the quantity write, matching the constructor's read order.
        dest.writeParcelable(product, flags);
        dest.writeInt(quantity);
    }

    public static final Parcelable.Creator<SelectedOption> CREATOR = new Parcelable.ClassLoaderCreator<SelectedOption>() {

        @Override
        public SelectedOption createFromParcel(Parcel source) {
            return new SelectedOption(source);
        }

        @Override
        public SelectedOption createFromParcel(Parcel source, ClassLoader loader) {
            return new SelectedOption(source);
        }

        @Override
        public SelectedOption[] newArray(int size) {
            return new SelectedOption[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getName() + " <mProduct=" + getProduct()
                + ", mQuantity=" + getQuantity()
                + ">";
    }

    /**
     * quantity defaults to 0 if quantity() is never called; build makes a new SelectedOption on
     * each call, so one Builder can produce several with the same product.
     */
    public static final class Builder implements com.alradex.android.Builder<SelectedOption> {

        private final Product product;
        private int quantity;

        public Builder(Product product) {
            this.product = product;
        }

        public Builder quantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        @Override
        public SelectedOption build() {
            SelectedOption selectedOption = new SelectedOption(product);
            // Sets the private field directly, which is allowed from the nested class; no bounds
            // check is made, so zero or negative values pass through.
            selectedOption.quantity = quantity;
            return selectedOption;
        }
    }
}
