/*
 * Shows the reviews of one business with their average rating, plus a button to add a review.
 * setValue stores the business value and starts refreshReviewList. That runs loadReviews on a new
 * thread and hands the merged pages to the main thread for the adapter and rating bar. The add
 * button opens AddReviewFragment only for a logged-in user and passes refreshReviewList as its
 * callback, so a new review reloads the list; other users get a login prompt. createView takes its
 * control id and frame from the config control with id review-list.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.ReviewArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddReviewFragment;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;
import com.xfusion_media.oregon_athletics.R;

import java.util.ArrayList;

public class ReviewListView extends LinearLayout implements
		SView<SBusinessValue> {

	private NewSnappiiRequestor requestor;

	private SBusinessValue value;

	ListView reviewListView;
	RatingBar averageRatingBar;
	TextView averageRatinglable;
	Button addReviewButton;

	private String controlId;

	private SnappiiFrame frame;

	public static final String TAG = ReviewListView.class.getSimpleName();

	public static SView createView(Context context, NewSnappiiRequestor requestor) {
		ReviewListView view = new ReviewListView(context);
		ReviewListControl nearbyItemControl = (ReviewListControl) SnappiiApplication
				.getConfig().getControlById("review-list");
		view.setControlId(nearbyItemControl.getControlId());
		view.setFrame(nearbyItemControl.getFrame());
		view.setRequestor(requestor);
		return view;
	}

	public ReviewListView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.review_layout, this);

		reviewListView = (ListView) findViewById(R.id.review_list);
		// ListView shows this empty view while it has no adapter or no rows, including before the
		// first load finishes.
		reviewListView.setEmptyView(findViewById(R.id.review_list_empty_view));
		averageRatingBar = (RatingBar) findViewById(R.id.review_avg_rating);

		averageRatinglable = (TextView) findViewById(R.id.review_avg_rating_txt);
		averageRatinglable.setText(Utils.getLocalString("reviewAvgRating",
				"Average rating:"));

		addReviewButton = (Button) findViewById(R.id.btn_add_review);
		addReviewButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				UserLoginInfo userInfo = SnappiiApplication.getInstance()
						.getUserInfo();

				// EMPTY_USER is compared by identity, so null and that shared instance are the
				// only users treated as logged out.
				if (userInfo != null && userInfo != UserLoginInfo.EMPTY_USER) {
					// The value must already be set by setValue, because its business is read here
					// on each click.
					AddReviewFragment fr = new AddReviewFragment(ReviewListView.this.requestor,
							value.getBusiness(),
							new Runnable() {

								@Override
								public void run() {
									refreshReviewList();

								}
							});

					// The context is cast to Activity to reach its fragment manager, so this view
					// must be created with an Activity context.
					final Activity activity = (Activity) ReviewListView.this
							.getContext();

					fr.show(activity.getFragmentManager(),
							"add_review_fragment");
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							ReviewListView.this.getContext());

					builder.setMessage(
							Utils.getLocalString("loginFieldsHeader"))
							.setPositiveButton(Utils.getLocalString("okButton"),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public boolean isVisible() {

		return ViewUtils.isVisible(this);
	}

	@Override
	public SBusinessValue getValue() {

		return value;
	}

	@Override
	public void setValue(SBusinessValue value) {

		this.value = value;
		refreshReviewList();
	}

	private void refreshReviewList() {

		// Loading runs page by page on a background thread; the list is filled on the main thread
		// once every page arrives.
		final Business business = value.getBusiness();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BusinessReviews reviews = loadReviews(business);
				// no reviews are loaded for a business without addresses
				if (reviews == null) {
					return;
				}
				// The adapter and rating bar are touched only on the main thread, so the result is
				// posted through a handler on the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ReviewArrayAdapter adapter = new ReviewArrayAdapter(getContext(),
								reviews.getReviews());
						reviewListView.setAdapter(adapter);

						averageRatingBar.setRating((float) reviews.getAverageRating());
					}
				});
			}
		}).start();

	}

	/**
	 * Blocks on one network call per page, so it must run off the main thread, as
	 * refreshReviewList does. It uses the shared requestor and only the first address. Each page
	 * overwrites the average and total and appends its reviews. With a total of 25 and pages of
	 * 10, pages 0, 1 and 2 give 10, 10 and 5, and the loop stops once 25 is no longer above 25. An
	 * empty page also stops it.
	 */
	public static BusinessReviews loadReviews(Business business) {
		BusinessReviews nearbyItemReviews = null;
		if (!business.getAddresses().isEmpty()) {
			try {
				Address address = business.getAddresses().get(0);
				int currentIndex = 0;
				nearbyItemReviews = new BusinessReviews();
				nearbyItemReviews.setReviews(new ArrayList<>());
				do {
					String reviewsResponse = NewSnappiiRequestor
							.getSharedInstance().getReviews(
									business.getName(), address.getLatitude(),
									address.getLongitude(), currentIndex);
					BusinessReviews reviewPage = JsonResponseParser
							.parseReviews(reviewsResponse);
					nearbyItemReviews.setAverageRating(reviewPage
							.getAverageRating());
					nearbyItemReviews
							.setTotalReviews(reviewPage.getTotalReviews());
					nearbyItemReviews.getReviews().addAll(
							reviewPage.getReviews());
					if (reviewPage.getReviews().isEmpty()) {
						break;
					}
					currentIndex++;

				} while (nearbyItemReviews.getTotalReviews() > nearbyItemReviews
						.getReviews().size());
				
			} catch (Exception e ) {
				// A failure partway through is logged, and the reviews gathered so far are still
				// returned, because the result object already exists.
				Log.e(TAG, "on load", e);
						
			}
		}
		return nearbyItemReviews;
	}

	@Override
	public String getControlId() {

		return controlId;
	}

	@Override
	public void setControlId(String controlId) {

		this.controlId = controlId;

	}

	@Override
	public void setSViewListener(SViewListener listener) {
		
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);

	}

	public void setRequestor(NewSnappiiRequestor requestor) {
		this.requestor = requestor;
	}
}
