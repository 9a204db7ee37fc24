/*
 * An edit field whose value is the current coordinates as "lat,lng", for example 37.5,127.0, or an
 * empty string while either coordinate is unset (NaN).
 */
package com.alradex.android.block.data.dataitem.map;

import android.content.Context;
import android.support.annotation.Nullable;

public class LocationDataItemEditField extends MapDataItemEditField {
    public LocationDataItemEditField(Context context) {
        super(context);
    }

    @Nullable
    @Override
    public Object getValue() {
        return (!Double.isNaN(mLatitude) && !Double.isNaN(mLongitude)) ?
                String.format("%s,%s", mLatitude, mLongitude) : "";
    }
}
