/*
 * Shows one notification deal as a scrollable detail screen. The constructor inflates the layout
 * and styles the text and link button, and setValue fills them from an SDealValue. The text is
 * linkified, an optional image loads asynchronously and then gets a minimum height that keeps its
 * aspect ratio, and a non-blank notification URL turns the button into a shortcut that opens the
 * link in another app. setValue relies on the views the constructor looks up, and it needs a
 * non-null value because it reads the deal right away.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDealValue;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

public class SNotificationItemView extends ScrollView implements SView<SDealValue> {
	public static final String TAG = SNotificationItemView.class.getSimpleName();
	private TextView txtText;
	private ImageView imgLogo;
	private Button btnUrl;
	private SDealValue deal;

	private SnappiiFrame frame;

	public SNotificationItemView(Context context) {
		super(context);
		// The frame comes from the configuration entry with the same fixed id that getControlId
		// returns, so this view always takes that entry's layout.
		final Control control = SnappiiApplication.getConfig().getControlById("notification-item");
		frame = control.getFrame();

		Typeface at = StylingUtils.getAppTypeFace();
		((Activity) getContext()).getLayoutInflater().inflate(R.layout.notification_item_layout, this, true);

		SnappiiApplication.getConfig();

		txtText = (TextView) findViewById(R.id.txt_notification_text);
		txtText.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
		txtText.setLinksClickable(true);
		txtText.setTypeface(at);

		imgLogo = (ImageView) findViewById(R.id.img_notification_details);
		imgLogo.setAdjustViewBounds(true);

		btnUrl = (Button) findViewById(R.id.txt_notification_url);
		btnUrl.setTypeface(at);
	}

	/**
	 * Returns null for blank input or when parsing throws; a URL with no scheme gets "http". The
	 * whole input is kept in that case, so "example.com/a" becomes "http://example.com/a".
	 */
	private Uri tryToParseUrl(String sUrl) {
		Uri result = null;
		if (!StringUtils.isNotBlank(sUrl)) {
			Log.w(TAG, "Blank URL!");
		} else {
			try {
				result = Uri.parse(sUrl);
				if (result.getScheme() == null) {
					// add default scheme
					result = Uri.parse("http://" + sUrl);
				}
			} catch (Exception exc) {
				// A parse failure is only logged and leaves result null, so callers test for null
				// instead of catching.
				Log.e(TAG, "Invalid URL: " + sUrl);
			}
		}
		return result;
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
	public String getControlId() {
		return "notification-item";
	}

	/**
	 * The id is fixed, so any value passed in is ignored.
	 */
	@Override
	public void setControlId(String controlId) {
	}

	@Override
	public SDealValue getValue() {
		return deal;
	}

	@Override
	public void setValue(SDealValue value) {
		deal = value;
		txtText.setText(deal.getNotificationText());
		// Runs after setText because Linkify scans the text that is already set and turns URLs,
		// emails, phone numbers and addresses into clickable spans.
		Linkify.addLinks(txtText, Linkify.ALL);
		String sImageUrl = deal.getNotificationImage();
		if (StringUtils.isNotBlank(sImageUrl)) {
			// The image is stretched to fill the view; the listener below then sets a height that
			// keeps the bitmap's proportions.
			DisplayImageOptions opts = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.build();
			ImageLoader.getInstance().displayImage(sImageUrl, imgLogo, opts, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					double viewWidth = imgLogo.getWidth();
					double bitmapWidth = loadedImage.getWidth();

					double h2 = loadedImage.getHeight();

					// For example, a 300 px wide view and a 600x400 bitmap give a scale of 0.5, so
					// the minimum height is 200; a view not yet laid out has width 0, which gives
					// a minimum height of 0.
					double scale = viewWidth / bitmapWidth;
					int scaledHeight = (int) Math.round(h2 * scale);

					imgLogo.setMinimumHeight(scaledHeight);
				}
			});
		} else {
			// With no image URL, the image view is removed so it takes no space.
			imgLogo.setVisibility(ImageView.GONE);
		}

		if (StringUtils.isNotBlank(deal.getNotificationURL())) {
			String buttonCaption = Utils.getLocalString("offersLinkText") + " " + deal.getNotificationURL();
			// A caption over 40 characters keeps its first 37 and gets "..." added, so a
			// 50-character caption becomes exactly 40.
			if (buttonCaption.length() > 40) {
				buttonCaption = buttonCaption.substring(0, 37) + "...";
			}

			btnUrl.setText(buttonCaption);
			btnUrl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The URL is read from the deal again when clicked; if it cannot be parsed, a
					// localized error toast is shown instead of starting an activity.
					Uri uri = tryToParseUrl(deal.getNotificationURL());
					if (uri != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
						getContext().startActivity(intent);
					} else {
						Toast.makeText(v.getContext(), Utils.getLocalString("Error", "Error"), Toast.LENGTH_LONG).show();
					}
				}
			});
			// The button is made visible only here, so a blank URL leaves it as the layout defines
			// it.
			btnUrl.setVisibility(Button.VISIBLE);
		}
	}

	@Override
	public void setSViewListener(SViewListener listener) {

	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	public void setVisible(boolean visible) {
		ViewUtils.setVisible(this, visible);
	}

}
