/*
 * Lists the extra tabs of a configured "more" tab control and opens the one that is tapped. The
 * constructor reads the tab controls from config once and shows them through a
 * TabListArrayAdapter. A tap pushes a form value for that tab's control id, then runs the Executor
 * that STabActionFactory returns for it, if any. The view carries no value: getValue returns null
 * and setValue does nothing.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.TabListArrayAdapter;
import com.solrafen.snappii.ui.listeners.STabActionFactory;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class SMoreTabView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = SMoreTabView.class.getName();
    private List<Control> moreTabs;
    private SnappiiFrame frame;
    private String controlId;

    public SMoreTabView(Context context, String controlId) {
        super(context);
        this.controlId = controlId;
        MoreTabControl moreTabControl = (MoreTabControl) SnappiiApplication.getConfig().getControlById(controlId);
        frame = moreTabControl.getFrame();
        // Rows map to this list by index, so a tapped position selects the tab at the same index.
        moreTabs = moreTabControl.getControls();
        TabListArrayAdapter adapter = new TabListArrayAdapter(getContext(), moreTabs);
        setAdapter(adapter);
        setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SFormValue value = new SFormValue(moreTabs.get(position).getControlId());
        // The form is pushed before the tab's action runs.
        SnappiiApplication.getFormManager().pushForm(value);
        STabActionFactory buttonListenerFactory = new STabActionFactory();
        Executor executor = buttonListenerFactory.getListener(parent, moreTabs.get(position).getControlId());
        // A tab with no action only gets its form pushed.
        if (executor != null) {
            executor.execute();
        }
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
    public SValue getValue() {
        return null;  // this is tab bar .. so value is null
    }

    @Override
    public void setValue(SValue value) {
        // not needed this view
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
//        This view currently doesn't support sending events
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }
}
