/*
 * An edit-text block whose field is an AutoCompleteTextView showing a suggestion list that callers
 * fill directly, rather than one filtered from typed text. createEditText builds the view with its
 * filtering hooks emptied. The constructor casts mWrappedEditText to AutoCompleteTextView and
 * attaches an ArrayAdapter whose filter does nothing. The public methods replace, add to, clear,
 * show and hide the list. Picking an item or pressing the Done action closes the drop-down.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alradex.android.R;

import java.util.List;

public class SuggestionEditTextBlock extends EditTextBlock {

    private ArrayAdapter<String> suggestionAdapter;
    private AutoCompleteTextView autoCompleteText;

    public SuggestionEditTextBlock(Context context) {
        this(context, null);
    }

    public SuggestionEditTextBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuggestionEditTextBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each string is placed into the R.id.title text view of the map input list item layout.
        suggestionAdapter = new SuggestionAdapter(
            context, R.layout.data_item_map_input_list_layout, R.id.title);

        // The cast relies on mWrappedEditText being the AutoCompleteTextView built by
        // createEditText.
        autoCompleteText = (AutoCompleteTextView) mWrappedEditText;
        autoCompleteText.setAdapter(suggestionAdapter);
        autoCompleteText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                autoCompleteText.dismissDropDown();
            }
        });
        autoCompleteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Only IME_ACTION_DONE is handled; returning false still lets the default
                    // editor action run.
                    case EditorInfo.IME_ACTION_DONE:
                        autoCompleteText.dismissDropDown();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected EditText createEditText(Context context, AttributeSet attrs) {
        // Both hooks are emptied, so typing does not filter the adapter and the popup is driven
        // only by the show and dismiss calls in this class.
        AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(context, attrs) {
            @Override
            protected void performFiltering(CharSequence text, int keyCode) {
            }

            @Override
            public void onFilterComplete(int count) {
            }
        };
        autoCompleteTextView.setLayoutParams(
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return autoCompleteTextView;
    }

    /**
     * Both the view and the field are replaced, so later set, add and clear calls act on the new
     * adapter.
     */
    public void setAdapter(ArrayAdapter<String> adapter) {
        autoCompleteText.setAdapter(adapter);
        suggestionAdapter = adapter;
    }

    public void setSuggestions(List<String> suggestions) {
        setSuggestions(suggestions, false);
    }

    /**
     * Clears the list and refills it in place. With forceShow, the drop-down opens if it is not
     * already showing.
     */
    public void setSuggestions(List<String> suggestions, boolean forceShow) {
        suggestionAdapter.clear();
        suggestionAdapter.addAll(suggestions);

        if (forceShow && !autoCompleteText.isPopupShowing()) {
            autoCompleteText.showDropDown();
        }
    }

    public void addSuggestion(String singleSuggestion) {
        addSuggestion(singleSuggestion, false);
    }

    public void addSuggestion(String singleSuggestion, boolean forceShow) {
        // The string is added to the end of the adapter's list.
        suggestionAdapter.add(singleSuggestion);

        if (forceShow && !autoCompleteText.isPopupShowing()) {
            autoCompleteText.showDropDown();
        }
    }

    public void addSuggestions(List<String> suggestions) {
        addSuggestions(suggestions, false);
    }

    public void addSuggestions(List<String> suggestions, boolean forceShow) {
        suggestionAdapter.addAll(suggestions);

        if (forceShow && !autoCompleteText.isPopupShowing()) {
            autoCompleteText.showDropDown();
        }
    }

    /**
     * Empties the list and closes any open popup.
     */
    public void clear() {
        suggestionAdapter.clear();
        autoCompleteText.dismissDropDown();
    }

    public void setThreshold(int threshold) {
        autoCompleteText.setThreshold(threshold);
    }

    public void showSuggestion() {
        autoCompleteText.showDropDown();
    }

    public void dismissSuggestion() {
        autoCompleteText.dismissDropDown();
    }

    public int getSuggestionCount() {
        return suggestionAdapter.getCount();
    }

    /**
     * Its filter returns null results and publishes nothing, so the adapter's items are left as
     * added.
     */
    private final class SuggestionAdapter extends ArrayAdapter<String> {

        public SuggestionAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    /* Do Nothing */
                }
            };
        }

    }

}
