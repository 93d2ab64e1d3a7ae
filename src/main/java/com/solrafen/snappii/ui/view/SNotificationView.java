/*
 * Lists notification deals fetched from the server and opens a detail form for the one tapped.
 * createView builds the list and starts an asynchronous getNotifications request, and on success
 * renderList installs a NotificationsArrayAdapter over the results. onItemClick reads the tapped
 * SDealValue back from that adapter and pushes a form containing it through the form manager. The
 * list holds no value of its own, so getValue returns null and setValue does nothing.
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
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NotificationsArrayAdapter;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class SNotificationView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {
	private static final String TAG = SNotificationView.class.getName();

	NotificationsControl tab = null;

	private SnappiiFrame frame;
	private String controlId;

	public SNotificationView(Context context, NotificationsControl tab) {
		super(context);
		this.frame = tab.getFrame();
		this.controlId = tab.getControlId();
		this.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is built only from SDealValue lists in renderList, which is what makes this
		// cast hold.
		SDealValue value = (SDealValue) this.getAdapter().getItem(position);
		// Tags the deal with the same id that SNotificationItemView reports, so the pushed form
		// can match it to that view.
		value.setControlId("notification-item");
		// The new form is keyed by this list's control id.
		SFormValue formValue = new SFormValue(getControlId());
		formValue.addControlValue(value);
		SnappiiApplication.getFormManager().pushForm(formValue);
	}

	protected void renderList(List<SDealValue> value) {
		try {
			// A null list throws here; the catch logs it, and no adapter is set, so the list stays
			// empty.
			Toast.makeText(this.getContext(), value.size() + " items loaded.", Toast.LENGTH_LONG).show();
			NotificationsArrayAdapter adapter = new NotificationsArrayAdapter(this.getContext(), value);
			setAdapter(adapter);
		} catch (Exception exc) {
			Log.e(TAG, "On list render", exc);
		}
	}

	public static SView createView(Context context, final NotificationsControl notifications,
			NewSnappiiRequestor snappiiRequestor) {
		final SNotificationView view = new SNotificationView(context, notifications);
		try {
			// The request is asynchronous: the view is returned right away and filled later when
			// onSuccess runs.
			snappiiRequestor.getNotifications(new BaseAsyncHandler<List<SDealValue>>() {
				@Override
				public void onSuccess(List<SDealValue> result) {
					view.renderList(result);
				}
			});
		} catch (Exception exc) {
			// An exception thrown while starting the request is only logged, and the view is still
			// returned with no items.
			Log.e(TAG, exc.getMessage(), exc);
		}
		return view;
	}

	@Override
	public SValue getValue() {
		return null;
	}

	@Override
	public void setValue(SValue value) {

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
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	public void setVisible(boolean visible) {
		ViewUtils.setVisible(this, visible);
	}
}
