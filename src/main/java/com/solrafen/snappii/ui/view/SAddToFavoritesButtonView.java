/*
 * Shows a favorites toggle: an inner SCustomButtonView with a centered spinner over it, to which
 * the frame, value and control id are delegated. setControlId loads the AddToFavoritesButton
 * config and its optional linked control. refresh, setButtonState and the attach hooks all read
 * that config, so setControlId must run first. In REFERENCE mode, refresh asks whether the
 * datasource item is saved for the current user. It hides the button and label behind the spinner
 * meanwhile, then sets the remove (NEGATIVE) or add (POSITIVE) look from the answer. While
 * attached, the view listens to its data source and refreshes when a relevant record changes;
 * clicks go to the SButtonListener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SAddToFavoritesButtonView extends FrameLayout implements
		DataSourceInvalidateListener, HasLinkedLabel, Refreshable, SClickable,
		SView<SImageValue>, StatesSupporting {

	SCustomButtonView sCustomButtonView;

	public static final String TAG = SAddToFavoritesButtonView.class
			.getSimpleName();

	private ProgressBar progressBar;

	private DatasourceItem datasourceItem;

	AddToFavoritesButton control;

	Control linkedControl;

	/**
	 * Primary key of the matching favorites record found by the last refresh. Empty means none is
	 * known, so removals or updates of other records do not trigger a refresh.
	 */
	private String favoritesItemPrimaryKey = "";
	/**
	 * Starts as POSITIVE in init and changes only through setButtonState.
	 */
	private ButtonState buttonState;

	private SButtonListener sButtonClickListener;

	public SAddToFavoritesButtonView(Context context,
			SCustomButtonView.ButtonType buttonType, ButtonTheme theme, String customFontName) {
		super(context);
		init(buttonType, theme, customFontName);
	}

	public SAddToFavoritesButtonView(Context context,
			SCustomButtonView.ButtonType buttonType) {
		this(context, buttonType, null, null);
	}

	public void setDatasourceItem(DatasourceItem datasourceItem) {
		this.datasourceItem = datasourceItem;
	}

	/**
	 * Creates a text or image favorites button for the given control config
	 * 
	 * @param context
	 *            view context
	 * @param buttonConfig
	 *            config of a text or image button
	 * @param currentSelectResultItem
	 *            item the button adds to favorites
	 * @return the created button view
	 */
	public static SAddToFavoritesButtonView createView(
			Context context,
			Control buttonConfig,
			DatasourceItem currentSelectResultItem) {
		SAddToFavoritesButtonView buttonView;
		// Text buttons take the configured theme and custom font, image buttons take neither, and
		// any other control type throws IllegalArgumentException.
		switch (buttonConfig.getControlType()) {
		case BUTTON_TEXT:
			ButtonTheme theme = buttonConfig.getTheme();
			String customFontName = buttonConfig.getCustomFontName();
			buttonView = new SAddToFavoritesButtonView(context,
					SCustomButtonView.ButtonType.TEXT_BUTTON, theme, customFontName);
			break;
		case BUTTON_IMAGE:
			buttonView = new SAddToFavoritesButtonView(context,
					SCustomButtonView.ButtonType.IMAGE_BUTTON);
			break;
		default:
			throw new IllegalArgumentException("Invalid type of control: "
					+ buttonConfig.getControlType().toString());
		}
		buttonView.setFrame(buttonConfig.getFrame());
		// setControlId also loads the control config that refresh and the attach hooks read.
		buttonView.setControlId(buttonConfig.getControlId());
		buttonView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		buttonView.setDatasourceItem(currentSelectResultItem);
		return buttonView;
	}

	private void init(SCustomButtonView.ButtonType buttonType, ButtonTheme theme,
			String customFontName) {
		sCustomButtonView = new SCustomButtonView(getContext(),
				buttonType, theme, customFontName);
		
		// The inner button receives the touch, but the listener is given this outer view, so it
		// sees the favorites button and its state rather than the inner button.
		sCustomButtonView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (sButtonClickListener != null) {
					sButtonClickListener.onSButtonClick(SAddToFavoritesButtonView.this);
				}
			}
		});
		
		buttonState = ButtonState.POSITIVE;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		sCustomButtonView.setLayoutParams(lp);
		addView(sCustomButtonView);

		progressBar = new ProgressBar(getContext());
		lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(lp);
		// The spinner stays hidden until startUpdate; it is indeterminate because the query
		// reports no progress.
		progressBar.setVisibility(View.GONE);
		progressBar.setIndeterminate(true);
		addView(progressBar);
	}

	@Override
	public SnappiiFrame getFrame() {
		return sCustomButtonView.getFrame();
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		sCustomButtonView.setFrame(frame);
	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	public SImageValue getValue() {
		return sCustomButtonView.getValue();
	}

	@Override
	public void setValue(SImageValue value) {
		sCustomButtonView.setValue(value);
	}

	@Override
	public String getControlId() {
		return sCustomButtonView.getControlId();
	}

	@Override
	public void setControlId(String controlId) {
		sCustomButtonView.setControlId(controlId);
		control = (AddToFavoritesButton) SnappiiApplication.getConfig()
				.getControlById(getControlId());
		if (StringUtils.isNotBlank(control.getLinkedControlId())) {
			linkedControl = SnappiiApplication.getConfig().getControlById(
					control.getLinkedControlId());
		}
	}

	@Override
	public void setSViewListener(SViewListener listener) {
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);
	}

	private void startUpdate() {
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shrink while
		// the spinner shows.
		sCustomButtonView.setVisibility(View.INVISIBLE);
		if (sCustomButtonView.linkedLabel != null) {
			((View) sCustomButtonView.linkedLabel).setVisibility(View.INVISIBLE);
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	private void finishUpdate() {
		sCustomButtonView.setVisibility(View.VISIBLE);
		if (sCustomButtonView.linkedLabel != null) {
			((View) sCustomButtonView.linkedLabel).setVisibility(View.VISIBLE);
		}
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void refresh() {
		// In other favorites modes, or with no datasource item, the button is left as it is.
		if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE
				&& datasourceItem != null) {
			startUpdate();
			FavoritesUtils.requestFromFavorites(datasourceItem,
					SnappiiApplication.getInstance().getUserInfo().getID(),
					control.getDataSourceId(),
					new AsyncHandler<DataSourceSelectResult>() {

						@Override
						public void onSuccess(DataSourceSelectResult result) {
							// A successful query with at least one hit means the item is already a
							// favorite; the first hit's key is kept for later invalidations.
							if (result.isSuccess() && result.getTotal() > 0) {
								setButtonState(ButtonState.NEGATIVE);
								favoritesItemPrimaryKey = result.getItems()
										.get(0).getPrimaryKey();
							} else {
								setButtonState(ButtonState.POSITIVE);
								favoritesItemPrimaryKey = "";
							}
							finishUpdate();

						}

						@Override
						public void onError(Exception e) {
							// On error the spinner is removed, but the state and the stored key
							// stay as they were.
							finishUpdate();

						}
					});
		}
	}

	@Override
	public void setLinkedLabel(SView linkedLabel) {
		sCustomButtonView.setLinkedLabel(linkedLabel);
		// Refreshing after the label is linked lets setButtonState write the current title into
		// the label too.
		refresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// This registration is paired with removal in onDetachedFromWindow under the same data
		// source id, so a detached view is no longer registered.
		DataSourceManager.getInstance().registerInvalidateListener(this,
				control.getDataSourceId());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DataSourceManager.getInstance().unregisterInvalidateListener(this,
				control.getDataSourceId());
	}

	/**
	 * Switches the image and title of the button and of its linked label
	 * between the add and remove states
	 * 
	 * @param buttonState
	 *            new state of the button
	 */
	public void setButtonState(ButtonState buttonState) {

		SImageValue sValue = getValue();
		// Without a value there is nothing to update, and buttonState keeps its previous state.
		if (sValue == null) {
			Log.d(TAG, "Value of AddToFavoritesButton is null");
			return;
		}
		this.buttonState = buttonState;
		String path = (buttonState == ButtonState.NEGATIVE) ? control
				.getRemoveImageUrl() : control.getImageUrl();
		// NEGATIVE uses the remove title. POSITIVE uses the linked control's title when one
		// exists, and otherwise the button's own title.
		String textValue = (buttonState == ButtonState.NEGATIVE) ? control
				.getRemoveTitle() : (linkedControl != null) ? linkedControl
				.getTitle() : control.getTitle();
		sValue.setPath(path);
		sValue.setTextValue(textValue);
		setValue(sValue);

		// The linked label is given the same text as the button.
		SView linked = sCustomButtonView.getLinkedLabel();
		if (linked != null) {
			SValue labelVal = linked.getValue();
			labelVal.setTextValue(textValue);
			linked.setValue(labelVal);
		}
	}

	public ButtonState getButtonState() {
		return buttonState;
	}

	@Override
	public void onDataSourceInvalidated(
			int dataSourceId,
			final Reason reason,
			final List<String> affectedRecordsPrimaryKeys) {
		// && binds tighter than ||, so the data source must match, and then either a record was
		// added or the remembered favorites key is among the affected keys. For example, deleting
		// the saved favorite refreshes the button, while deleting another record does nothing.
		if (dataSourceId == control.getDataSourceId()
				&& (reason == Reason.RECORD_ADDED || StringUtils
						.isNotEmpty(favoritesItemPrimaryKey)
						&& affectedRecordsPrimaryKeys
								.contains(favoritesItemPrimaryKey))) {
			// refresh touches views, so calls arriving on other threads are posted to this view's
			// message queue.
			if (ViewUtils.isInUIThread()) {
				refresh();
			} else {
				post(new Runnable() {

					@Override
					public void run() {
						refresh();

					}
				});
			}
		}
	}

	@Override
	public void setSButtonClickListener(SButtonListener sButtonListener) {
		this.sButtonClickListener = sButtonListener;
	}
}
