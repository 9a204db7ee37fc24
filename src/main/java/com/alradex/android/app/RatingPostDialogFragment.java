/*
 * Dialog for posting a new rating or editing an existing one. newInstance packs the ids, options
 * and optional rating into arguments, and onCreate reads them back. onStart binds and fills the
 * views of the shown dialog. The star bar holds the rating multiplied by the weight, and
 * submitting divides by the weight before calling RatingHelper.edit or RatingHelper.post. onResult
 * closes the dialog on status 200. The host has to be an AlradexRatingActivity, because
 * submitRating and onResult cast getContext() to it.
 */
package com.alradex.android.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.constants.ActivityConstants;
import com.alradex.android.service.rating.Rating;
import com.alradex.android.service.rating.RatingData;
import com.alradex.android.service.rating.RatingHelper;
import com.alradex.android.service.rating.RatingOptions;
import com.alradex.android.util.ToastUtils;
import com.alradex.android.util.Utils;

import java.util.Locale;

public class RatingPostDialogFragment extends DialogFragment implements RatingBar.OnRatingBarChangeListener, RatingHelper.RatingCallback {
	/**
	 * Also used in onStart to tell whether the dialog's views changed since the last bind.
	 */
	private RatingBar ratingBar;
	private TextView ratingText;
	private TextView titleView;
	private TextView descriptionView;
	private TextView ratingDenominator;

	private String dataBlockId;
	private String dataId;

	private RatingOptions options;

	/**
	 * Null means a new rating is being posted. Non-null means an edit of that rating's id.
	 */
	private Rating rating;

	public static RatingPostDialogFragment newInstance(String dataBlockId, String dataId, RatingOptions options,
													   Rating rating) {

		final Bundle args = new Bundle();
		args.putString("__dataBlockId", dataBlockId);
		args.putString("__dataId", dataId);
		args.putParcelable("options", options);
		// The key is left out when rating is null. getParcelable then returns null, which selects
		// post mode.
		if (rating != null) {
			args.putParcelable("rating", rating);
		}

		final RatingPostDialogFragment fragment = new RatingPostDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The buttons get null listeners here and are overridden in onShow. Clicks then no longer
		// auto-dismiss, so the dialog stays open after a validation failure or while posting.
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setView(R.layout.rating_post_dialog_layout)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.create();

		alertDialog.setCanceledOnTouchOutside(false);

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton works only once the dialog is shown, which is why the listeners are
				// set in onShow.
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.hideKeyboard(getContext(), v.getWindowToken());
						showCancelConfirmation(alertDialog);
					}
				});

				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.hideKeyboard(getContext(), v.getWindowToken());
						submitRating();
					}
				});
			}
		});

		return alertDialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bound after super.onStart() has shown the dialog, so findViewById can reach the inflated
		// layout. Inputs are filled only when the dialog's views are new, so edits survive a restart.
		final RatingBar previousBar = ratingBar;
		bindViews();
		if (ratingBar != previousBar) {
			populateViews();
		}
	}

	private void readArguments() {
		final Bundle arguments = getArguments();
		this.dataBlockId = arguments.getString("__dataBlockId");
		this.dataId = arguments.getString("__dataId");
		this.options = arguments.getParcelable("options");
		this.rating = arguments.getParcelable("rating");
	}

	private void bindViews() {
		final Dialog dialog = getDialog();

		ratingText = dialog.findViewById(R.id.rating);
		ratingDenominator = dialog.findViewById(R.id.rating_denominator);
		ratingBar = dialog.findViewById(R.id.rating_bar);
		ratingBar.setOnRatingBarChangeListener(this);
		titleView = dialog.findViewById(R.id.title);
		descriptionView = dialog.findViewById(R.id.description);
	}

	private void populateViews() {
		titleView.setHint(options.getReviewRequired() ? R.string.rating_post_title_hint : R.string.rating_post_title_hint_option);
		descriptionView.setHint(options.getReviewRequired() ? R.string.rating_post_desc_hint : R.string.rating_post_desc_hint_option);
		// Shows the maximum with one decimal, so a maximum of 5 is shown as "5.0".
		ratingDenominator.setText(String.format(Locale.getDefault(), "%.1f", options.getMaxRate()));
		if (rating != null) {
			titleView.setText(rating.getTitle());
			descriptionView.setText(rating.getDescription());
			// The bar holds rating times weight. For example, rating 3.0 with weight 2 sets the
			// bar to 6.0 while the text shows "3.0".
			ratingBar.setRating(rating.getRating() * options.getWeight());
			ratingText.setText(String.format(Locale.getDefault(), "%.1f", rating.getRating()));
		} else {
			ratingText.setText("0.0");
		}
	}

	private void showCancelConfirmation(final Dialog dialog) {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.rating)
				.setMessage(R.string.confirm_cancel_insert_record)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface confirmationDialog, int which) {
						// Dismisses the rating dialog itself, not the confirmation dialog.
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private boolean isInputValid() {
		// When no review is required, input is always valid. Otherwise both title and description
		// must be non-empty. The star value itself is not checked.
		return !options.getReviewRequired()
				|| (!TextUtils.isEmpty(titleView.getText())
				&& !TextUtils.isEmpty(descriptionView.getText()));
	}

	private void submitRating() {
		if (!isInputValid()) {
			ToastUtils.showToast(getContext(), R.string.rating_post_failed_condition);
		} else {
			((AlradexRatingActivity) getContext()).requestShowProgressBar(
					ActivityConstants.ProgressBar.PROGRESS_BAR_DIALOG, R.string.rating, R.string.posting_rating);
			if (rating != null) {
				// Dividing by the weight turns the bar value back into the rating scale. For
				// example, 6.0 divided by 2 gives 3.0.
				RatingHelper.edit(getContext(), rating.getId(), ratingBar.getRating() / options.getWeight(),
						titleView.getText().toString(), descriptionView.getText().toString(),
						this);
			} else {
				RatingHelper.post(getContext(), dataBlockId, dataId, ratingBar.getRating() / options.getWeight(),
						titleView.getText().toString(), descriptionView.getText().toString(),
						this);
			}
		}
	}


	@Override
	public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
		if (fromUser) {
			// Clamp the user's rating between the allowed minimum and maximum
			float newRating = Math.min((float) options.getMaxRate() * options.getWeight(),
					Math.max((float) options.getMinRate() * options.getWeight(), rating));
			// Example: with min 1, max 5 and weight 2, a user value of 1.0 is clamped to 2.0 and
			// the text shows "1.0". setRating calls back with fromUser false, so the fromUser
			// check stops this from looping.
			bar.setRating(newRating);
			ratingText.setText(String.format(Locale.getDefault(), "%.1f", newRating / options.getWeight()));
		}
	}

	@Override
	public void onResult(int statusCode, String message, RatingData data) {
		final AlradexRatingActivity context = (AlradexRatingActivity) getContext();
		switch (statusCode) {
			// Only status 200 counts as success. It refreshes the host's ratings and closes the
			// dialog.
			case 200:
				context.requestDismissProgressBar(true);
				context.refreshRatings();
				ToastUtils.showToast(getContext(), R.string.rating_posted);
				dismiss();
				break;
			default:
				// Any other status shows the returned message and leaves the dialog open for
				// another try.
				context.requestDismissProgressBar(false);
				ToastUtils.showToast(getContext(), message);
				break;
		}
	}
}
