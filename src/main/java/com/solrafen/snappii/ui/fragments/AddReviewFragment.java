/*
 * A dialog where the user rates a business and writes a review, which is sent with the signed-in
 * user's id and the business's name and first address coordinates. Unlike the question and
 * response dialogs, addReview is called directly and its string result is parsed on the spot by
 * JsonResponseParser. A blank review, no connection, a failed parse result or any exception
 * unfreezes the dialog with a toast; success runs the callback and then dismisses. There is no
 * cancel button, so closing relies on the dialog staying cancellable.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

public class AddReviewFragment extends DialogFragment implements View.OnClickListener {

    private Business business;
    private EditText reviewText;
    private RatingBar ratingBar;
    private Button addReviewButton;
    private NewSnappiiRequestor requestor;
    private Runnable callback;

    /**
     * Public no-argument constructor that the framework uses to re-create the fragment; requestor,
     * business and callback are only set by the other constructor.
     */
    public AddReviewFragment() {
        super();
    }

    public AddReviewFragment(NewSnappiiRequestor requestor, Business business, Runnable callback) {
        super();
        this.requestor = requestor;
        this.business = business;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View theView = inflater.inflate(R.layout.add_review_layout, container, false);
        ratingBar = (RatingBar) theView.findViewById(R.id.review_rating);
        reviewText = (EditText) theView.findViewById(R.id.review_text);
        addReviewButton = (Button) theView.findViewById(R.id.review_add_button);
        TextView writeReviewLabel = (TextView) theView
                .findViewById(R.id.review_write_review_label);
        TextView rateLabel = (TextView) theView.findViewById(R.id.review_rate_label);

        getDialog().setTitle(Utils.getLocalString("addReviewTitle", "Add a Review"));
        rateLabel.setText(Utils.getLocalString("addRateHeader", "Rate"));
        writeReviewLabel.setText(Utils.getLocalString("writeReviewHeader",
                "Write a review"));
        addReviewButton.setText(Utils.getLocalString("addReviewButton", "Add Review"));
        addReviewButton.setOnClickListener(this);
        return theView;
    }

    @Override
    public void onClick(View v) {
        Utils.hideKeyboard(reviewText.getContext(), reviewText);
        // Freezing disables the text, rating and button so the review cannot be sent twice.
        setFreeze(true);
        // Only the text is checked; a rating of zero stars is sent as is.
        if (StringUtils.isBlank(reviewText.getText())) {
            Toast.makeText(getActivity(), Utils.getLocalString("saveReviewErrorTitle",
                    "Save Review Error"), Toast.LENGTH_SHORT).show();
            setFreeze(false);
        } else {
            if (!Utils.isConnected()) {
                Toast.makeText(
                        getActivity(),
                        Utils.getLocalString("noInternetConnection",
                                "No Internet connection"), Toast.LENGTH_LONG).show();
                setFreeze(false);
                return;
            }

            // Everything in this try block runs directly on the calling thread, and any exception
            // it throws, including one from reading the first address of a business with no
            // addresses, ends in the error toast below.
            try {
                UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
                // Only the first address is used; its latitude and longitude go with the review.
                Address businessAddress = business.getAddresses().get(0);

                // The rating is the RatingBar's float value, so half stars pass through unchanged.
                String response = requestor.addReview(userLoginInfo.getId(), ratingBar.getRating(), reviewText.getText().toString(),
                        business.getName(), businessAddress.getLatitude(), businessAddress.getLongitude());
                // The raw reply is reduced to one success flag; a reply that does not count as
                // success shows the error toast and unfreezes for a retry.
                boolean success = JsonResponseParser.isAddReviewSuccess(response);
                if (!success) {
                    Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"),
                            Toast.LENGTH_LONG).show();
                    setFreeze(false);
                } else {
                    // The callback runs before the dialog is dismissed.
                    callback.run();
                    dismiss();
                }
            } catch (Exception e) {
                // Same feedback as a failed reply, so the user cannot tell a parse or network
                // exception from a rejected review.
                Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"),
                        Toast.LENGTH_LONG).show();
                setFreeze(false);
            }
        }
    }

    /**
     * Freezing also makes the dialog non-cancellable; since the dialog has no cancel button, it
     * cannot be closed while frozen.
     */
    private void setFreeze(boolean freeze) {
        setEnabled(!freeze);
        setCancelable(!freeze);
    }

    /**
     * Also toggles the rating bar, so the rating cannot be changed while the request runs.
     */
    public void setEnabled(boolean enabled) {
        reviewText.setEnabled(enabled);
        ratingBar.setEnabled(enabled);
        addReviewButton.setEnabled(enabled);
    }
}
