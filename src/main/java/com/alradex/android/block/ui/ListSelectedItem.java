/*
 * A mutable holder for the four values an AdapterView item callback receives: parent, row view,
 * position and row id. Each setter returns the same object so calls can be chained, and the empty
 * constructor leaves the references null and the numbers zero.
 */
package com.alradex.android.block.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ListSelectedItem {

    public AdapterView<?> parent;
    public View view;
    public int position;
    public long id;

    public ListSelectedItem() {

    }

    public ListSelectedItem(AdapterView<?> parent, View view, int position, long id) {
        this.parent = parent;
        this.view = view;
        this.position = position;
        this.id = id;
    }

    public ListSelectedItem setParent(AdapterView<?> parent) {
        this.parent = parent;
        return this;
    }

    public ListSelectedItem setView(View view) {
        this.view = view;
        return this;
    }

    public ListSelectedItem setPosition(int position) {
        this.position = position;
        return this;
    }

    public ListSelectedItem setId(long id) {
        this.id = id;
        return this;
    }
}
