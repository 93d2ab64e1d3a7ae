/*
 * Presents a table-input control as a list whose header row, sized to the control's frame, acts as
 * a button. The first header click is forwarded to the SButtonListener, and later clicks are
 * ignored until setValue resets the flag. setValue installs a fresh adapter, updates the header's
 * required marker, notifies the SViewListener when it wants events and resizes the list to fit.
 * setEnabled passes the state to the adapter, value, header and created rows. clear marks the
 * current value empty and runs it back through setValue.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.STableInputItemsAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.STableInputValue;
import com.xfusion_media.oregon_athletics.R;

public class STableInputView extends ListView implements SView<STableInputValue>, SClickable, SCanBeChanged, SCanBeCleared
{
    private static final String TAG = STableInputView.class.getName();
    
    private TableInput tableInput;
    private SnappiiFrame frame;
    private STableInputValue value;
    private String controlId;
    
    /**
     * Starts as the DUMMY listener, so setValue can call it without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Must be set before the header is first clicked, since the click handler calls it without a
     * null check.
     */
    private SButtonListener sButtonClickListener;
    
    private STableInputHeaderView header;
    
    STableInputItemsAdapter adapter = null;
    boolean clicked = false;

    private UserInputListener listener;
    
    public STableInputView(Context context, TableInput control)
    {
        super(context);
        this.controlId = control.getControlId();
        this.tableInput = control;
        this.frame = tableInput.getFrame();
        // Starts with an empty value for this control id; the adapter stays null until the first
        // setValue.
        this.value = new STableInputValue(controlId);
        
        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity) context;

        header = (STableInputHeaderView) activity.getLayoutInflater().inflate(R.layout.table_input_list_header, null, false);
        header.setOnClickListener(new OnClickListener()
        {            
            @Override
            public void onClick(View view)
            {
            	if (!clicked)
            	{
            		sButtonClickListener.onSButtonClick(STableInputView.this);
            	}	
            	
            	// Ignores further clicks until a new value is set (setValue resets the flag)
            	clicked = true;
            }
        });
        
        // Frame width and height are truncated to whole pixels and fix the header's size.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams((int)frame.getWidth(), (int)frame.getHeight());
        header.setLayoutParams(layoutParams);
        // The header is added as not selectable so it does not act as a list item.
        this.addHeaderView(header, null, false);
        this.setDivider(null);
    }
    
    public static STableInputView createView(Context context, TableInput control)
    {
        return new STableInputView(context, control);
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {	
    	// The adapter is updated even when the enabled state is not changing.
    	if (adapter != null)
    	{
    		adapter.setViewsAreEnabled(enabled);
    	}
    	
    	// The value, header and rows are touched only on an actual change of state.
    	if (isEnabled() != enabled)
        {
            super.setEnabled(enabled);
            if (value != null)
            {   
            	value.setEnabled(enabled);
            }

            header.setEnabled(enabled);

            // Iterate over the list disabling/enabling
            for (int i = 0, count = this.getChildCount(); i < count; i ++)
            {
                View child = getChildAt(i);
                child.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean isVisible()
    {
        return ViewUtils.isVisible(this);
    }
    
    @Override
    public SnappiiFrame getFrame()
    {
        return this.frame;
    }
    
    @Override
    public void setFrame(SnappiiFrame frame)
    {
        this.frame = frame;
    }
    
    @Override
    public STableInputValue getValue()
    {
        return this.value;
    }
    
    @Override
    public void setValue(STableInputValue value)
    {
        this.value = value;
        // An empty value is cleared, so its contents match its empty flag before the adapter shows
        // it.
        if (value.isEmpty())
        {
            value.clear();
        }
        // The required marker shows only when the control is required and the value is empty.
        this.header.setRequired(tableInput.isRequired() && value.isEmpty());
        // A new adapter is built on each call and given the current SViewListener.
        adapter = new STableInputItemsAdapter(this.getContext(), this, sViewListener);
        this.setAdapter(adapter);

        if (sViewListener.wantReceive())
        {
            sViewListener.onValueChanged(this);
        }

        // Reset after the new value is in place, so the header accepts one more click.
        clicked = false;
        
        adjustHeight();
    }
    
    @Override
    public String getControlId()
    {
        return this.controlId;
    }
    
    @Override
    public void setControlId(String controlId)
    {
        this.controlId = controlId;
    }
    
    @Override
    public void setSViewListener(SViewListener listener)
    {
        // The current adapter gets the listener too; adapters made later receive it in setValue.
        sViewListener = listener;
        if (adapter != null)
        {
            adapter.setSViewListener(listener);
        }
    }
    
    @Override
    public void setVisible(boolean isVisible)
    {
        ViewUtils.setVisible(this, isVisible);
    }

    
    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener)
    {
        this.sButtonClickListener = sButtonClickListener;
    }

    
    @Override
    public void clear()
    {
        // Reuses the same value object; setValue then clears its contents because it is marked
        // empty.
        STableInputValue v = this.getValue();
        v.setEmpty(true);
        this.setValue(v);
    }
    
    // Sets the height to fit the header and all list items
    private void adjustHeight()
    {
        // Skipped while the view has no parent, so the height is set only after it is attached and
        // setValue runs again.
        ViewParent parent = getParent();
        if( parent != null )
        {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = ViewUtils.measureListWithHeader(this);
            parent.requestLayout();
        }
    }

    /**
     * Returns 0 until the header has been laid out.
     */
    public int getHeaderHeight() {
        return header.getHeight();
    }
    
    @Override
    public void setUserInputListener(UserInputListener listener)
    {
        // Only stored here and returned by getUserInputListener.
        this.listener = listener;
    }
    
    public UserInputListener getUserInputListener()
    {
        return listener;
    }
}
