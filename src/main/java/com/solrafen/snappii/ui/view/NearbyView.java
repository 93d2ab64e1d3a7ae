/*
 * Shows a list of nearby categories and turns a tapped category into a form navigation. createView
 * fills in the control id, frame and requestor. setValue then asks the requestor for the
 * categories of that control and app, and installs an adapter over the result. A tap reads the
 * category at that position from the adapter and pushes a form carrying its query. The requestor
 * has to be set before setValue, which calls it directly.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyCategoryArrayAdapter;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListCategoriesValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class NearbyView extends ListView implements AdapterView.OnItemClickListener,
		SView<SListCategoriesValue> {

	private static final String TAG = NearbyView.class.getName();

	protected String controlId;
	private SnappiiFrame frame;
	private SListCategoriesValue sValue;
	private NewSnappiiRequestor requestor;

	public NearbyView(Context context) {
		super(context);
		setOnItemClickListener(this);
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
	public SListCategoriesValue getValue() {
		return sValue;
	}

	/**
	 * Stores the value first so that onItemClick can read its control id. The list is filled only
	 * when the request succeeds; for example, a result of 4 categories shows "4 categories
	 * loaded." and four rows.
	 */
	@Override
	public void setValue(SListCategoriesValue value) {
		sValue = value;
		try {
			requestor.getNearbyCategories(controlId, SnappiiApplication
					.getConfig().getAppDbId(),
					new BaseAsyncHandler<List<Category>>() {
						@Override
						public void onSuccess(List<Category> result) {
							Toast.makeText(getContext(),
									result.size() + " categories loaded.",
									Toast.LENGTH_LONG).show();
							NearbyCategoryArrayAdapter adapter = new NearbyCategoryArrayAdapter(
									getContext(), result);

							setAdapter(adapter);
						}
					});

		} catch (Exception e) {
			// Catches exceptions thrown while the request is being started; they are logged, and
			// the list keeps whatever adapter it already had.
			Log.e(TAG, e.getMessage(), e);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position maps straight to the adapter item, which setValue built from Category
		// objects.
		Category cat = (Category) getAdapter().getItem(position);
		SValue value = new SValue();
		value.setControlId("nearby-bisiness-list");
		value.setTextValue(cat.getQuery());

		// The pushed form is keyed by the control id of the current value, so setValue must have
		// run before any tap.
		SFormValue formValue = new SFormValue(getValue().getControlId());
		formValue.addControlValue(value);

		SnappiiApplication.getFormManager().pushForm(formValue,
				FormManager.NavigationAction.NEAR_BY_CATEGORY_ENTER);
	}

	/**
	 * The requestor passed here is the one setValue later uses to load the categories.
	 */
	public static SView createView(Context context, NearbyButton nearbyButton,
			NewSnappiiRequestor requestor) {
		NearbyView nearbyView = new NearbyView(context);
		nearbyView.setControlId(nearbyButton.getControlId());
		nearbyView.setFrame(nearbyButton.getFrame());
		nearbyView.setRequestor(requestor);
		return nearbyView;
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
