/*
 * Shows a dialog listing the URLSpans it was created with, so the user can pick one to open.
 * newInstance stores the spans in the arguments, and onCreate reads them back. Once the dialog
 * exists, onStart finds its list view and fills it with one row per span, each with a display
 * title and the icon of the activity that would handle the URL. Tapping a row sends an ACTION_VIEW
 * intent for that span's URL, and the dialog is cancelled only when an activity starts.
 */
package com.alradex.android.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;

import java.util.Locale;

public class UrlSelectionDialogFragment extends DialogFragment implements ListView.OnItemClickListener {
    private ListView listView;
    private URLSpan[] spans;
    private long dialogId;

    /**
     * The spans travel in the arguments bundle under "spans", which the framework keeps when it
     * recreates the fragment.
     */
    public static UrlSelectionDialogFragment newInstance(URLSpan[] spans) {
        Bundle args = new Bundle();
        args.putParcelableArray("spans", spans);
        UrlSelectionDialogFragment fragment = new UrlSelectionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSpans();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setView(R.layout.url_selection_dialog_layout)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list view is looked up after the dialog has been created, and the list is rebuilt on
        // every onStart from the same spans.
        bindListView();
        populateList();
    }

    private void loadSpans() {
        spans = (URLSpan[]) getArguments().getParcelableArray("spans");
    }

    private void bindListView() {
        listView = getDialog().findViewById(R.id.url_selection_list);
    }

    private void populateList() {

	// One square size in pixels is used as the bounds of every icon.
	int bounds = getResources().getDimensionPixelSize(R.dimen.urlSelectionDialogItemDrawableBound);
	URLSpan[] spans = UrlSelectionDialogFragment.this.spans;

	// Titles and icons are sized to the span count and filled by the same index, so adapter
	// position i always matches spans[i].
	int len = spans.length;
	String[] socialTitles = new String[len];
	Drawable[] iconDrawables = new Drawable[len];

        for (int i = 0; i < len; ++i) {

            String url = spans[i].getURL();

            // icon of the activity that handles the url
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                PackageManager packageManager = getActivity().getPackageManager();
                // getActivityIcon throws NameNotFoundException when no activity handles the
                // intent; that slot then stays null and the row shows no icon.
                Drawable icon = packageManager.getActivityIcon(intent);

                // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
                // must be set here.
                icon.setBounds(0, 0, bounds, bounds);
                iconDrawables[i] = icon;
            } catch (PackageManager.NameNotFoundException e) {
                AlradexLog.e(e, "cannot find package for url (%s).", url);
            }

            if (url.startsWith("tel:")) {
                String formattedUrl = url.substring("tel:".length());
                // Before API 21 the one-argument formatter is used; from 21 the number is
                // formatted for the default locale's country.
                if (Build.VERSION.SDK_INT < 21) {
                    formattedUrl = PhoneNumberUtils.formatNumber(formattedUrl);
                } else {
                    formattedUrl = PhoneNumberUtils.formatNumber(formattedUrl, Locale.getDefault().getCountry());
                }
                // A number that the formatter cannot read gives null; it is then shown as written.
                socialTitles[i] = formattedUrl != null ? formattedUrl : url.substring("tel:".length());
            } else if (url.startsWith("mailto:")) {
                // Remove mailto: portion so only the address is displayed
                socialTitles[i] = url.substring("mailto:".length());
            } else {
                // Any other scheme, such as http, is shown as the full URL.
                socialTitles[i] = url;
            }
        }

        UrlAdapter urlAdapter = new UrlAdapter(getActivity(),
                R.layout.url_selection_dialog_item,
                R.id.url_selection_item_title,
                socialTitles);
        urlAdapter.setIcons(iconDrawables);

        listView.setAdapter(urlAdapter);
        listView.setOnItemClickListener(this);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // position indexes spans directly, because the adapter rows were built from spans in the
        // same order.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(spans[position].getURL()));

        // identify this application to the browser
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlradexLog.e(e, "no activity opens url (%s).", spans[position].getURL());
            // Returning here skips the cancel below, so the user can pick another URL.
            return;
        }
        // Cancelled only once an activity opens the URL, so a URL that nothing opens leaves the
        // dialog open.
        getDialog().cancel();
    }

    /**
     * Array adapter that also puts each row's icon to the left of its title.
     */
    private class UrlAdapter extends ArrayAdapter<String> {

        private Drawable[] icons;

        public UrlAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public void setIcons(Drawable[] icons) {
            this.icons = icons;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (icons != null) {
                // A recycled row is rebound with its own title by the super class, and its
                // drawable is set again below, so it never shows another row's title or icon.
                convertView = super.getView(position, convertView, parent);

                //update drawable
                TextView titleView = convertView.findViewById(R.id.url_selection_item_title);
                // A null icon clears any left drawable, so a recycled row that had an icon shows
                // none.
                titleView.setCompoundDrawables(icons[position], null, null, null);

                return convertView;
            } else {
                // Without setIcons, rows are plain text.
                return super.getView(position, convertView, parent);
            }
        }
    }
}
