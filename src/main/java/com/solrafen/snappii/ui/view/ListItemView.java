/*
 * Builds a scrollable detail screen for one list item from the list control's configured page
 * controls. The constructor reads the control's frame and page controls from the app config.
 * setValue stores the item and, when it is non-null, init rebuilds every child view from it.
 * Labels, images and add-to-cart buttons are placed at absolute positions inside one
 * RelativeLayout. Tapping an add-to-cart button opens a confirmation dialog that adds the item to
 * the application's shared shopping cart, or raises its count.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ShoppingCart;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListItem;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

/**
 * Implements the SView contract over an SListItem, so the item it shows is also its value.
 */
public class ListItemView extends ScrollView implements SView<SListItem>{
	private static final String TAG = ListItemView.class.getName();
	// members
	private List<ListFieldControl> pageControls;
	/**
	 * The item whose fields fill the labels and image URLs; createDialog and init both read it, so
	 * it must be set before either runs.
	 */
	private SListItem item;
	private SnappiiFrame frame;
	private String controlId;
	private Config config;

	public ListItemView(Context context,String controlId) {
		super(context);
		// The cast assumes the config entry for controlId is a ListItemControl; any other control
		// type throws ClassCastException here.
		ListItemControl listItemControl = (ListItemControl)SnappiiApplication.getConfig().getControlById(controlId);
		config = SnappiiApplication.getConfig();
		
		// member init
		this.controlId = controlId;
		this.frame = listItemControl.getFrame();
		this.pageControls = listItemControl.getPageControls();
	}

	/*
	 * Open dialog to confirm item add
	 */
	private void createDialog(){
        // The dialog is not cancelable, so the back key does not dismiss it and the user must pick
        // Yes or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("addToCartMessage"))
            .setCancelable(false)
            .setPositiveButton(Utils.getLocalString("yesButton"),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// add to cart
                	
                	String name = item.getFieldByTag("<Name>");
                	String price = item.getFieldByTag("<Price>");
                	
                	// search for item
                	ShoppingCart currentCart = SnappiiApplication.getInstance().getShoppingCart();
                	// A cart line is matched on name and price together, so the same name at a
                	// different price becomes a separate line.
                	ShoppingCartItem curItem = currentCart.getItem(name, price);
        			
        			// if item exist
        			if(curItem != null){
        				// A repeat add bumps the existing line by one rather than adding a
        				// duplicate.
        				curItem.setCount(curItem.getCount() + 1);
        			}
        			else{
                	// create new item
                	ShoppingCartItem cartItem = new ShoppingCartItem();
                	
                	cartItem.setName(name);
                	cartItem.setPrice(price);
                	// Taxed comes from the item itself, not from the control config.
                	cartItem.setTaxed(item.isTaxed());
                	cartItem.setCount(1);
        			currentCart.add(cartItem);
        			}
        			
                }
            })
            .setNegativeButton(Utils.getLocalString("noButton"),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        builder.show();
	}
	/**
	 * Rebuilds the whole layout from pageControls, so calling it again on a new item replaces the
	 * old content. Controls are added in list order, and a RelativeLayout draws later children on
	 * top of earlier ones where frames overlap.
	 */
	private void init(){
		// A ScrollView may hold only one direct child, so old content must go before the new
		// RelativeLayout is added at the end.
		this.removeAllViews();

		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(relativeParams);
	
		for(ListFieldControl ctrl : pageControls){
			
			String controlType = ctrl.getControlType();
			
			// A control type matching none of the three checks below is skipped without adding a
			// view.
			if("Label".equals(controlType)){
				// EllipsizingTextView extends TextView with additional ellipsize functionality for multiline text
				EllipsizingTextView textView = new EllipsizingTextView(getContext());

				String tag = ctrl.getText();
				// The control's text is not shown as is: it names a field tag of the item, and
				// that field's value is shown.
				textView.setText(item.getFieldByTag(tag));
				
				int foregroundColor = SnappiiApplication.getAppTheme().getForegroundColor();
            	textView.setTextColor(foregroundColor);

            	textView.setSingleLine(false);
            	textView.setGravity(Gravity.LEFT);
            	
				//text view size
				SnappiiFrame tFrame = ctrl.getFrame();
				textView.setTypeface(StylingUtils.getAppTypeFace());
				// A font size that is not a number makes parseFloat throw NumberFormatException,
				// which leaves init unfinished.
				float size = Float.parseFloat(ctrl.getFontSize());

				//take into account the height of the area 
				// text size can't be greater the are's height 
				size = Math.min(size, (float)ctrl.getFrame().getHeight());

				// Sizes are applied as raw pixels, so a font size of 18 is 18 px whatever the
				// screen density.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				
				//other tags
				if(!"<Details2>".equals(tag)){
					// Read after setTextSize, so the line height reflects the final font size.
					int lineHeight = textView.getLineHeight();
					// For example, a 60 px frame with a 25 px line height gives 2 lines. A frame
					// shorter than one line gives 0, which is raised to 1 below.
					int maxLines = (int)(tFrame.getHeight()/lineHeight);
					if(maxLines ==0) maxLines = 1;
					textView.setMaxLines(maxLines);
				}
				
				// Width is fixed to the frame, while the height wraps the text; the margins place
				// the label at the frame's top-left corner.
				RelativeLayout.LayoutParams relativeTextParams = new RelativeLayout.LayoutParams((int)tFrame.getWidth(), LayoutParams.WRAP_CONTENT);
				relativeTextParams.leftMargin = (int)tFrame.getLeft();
				relativeTextParams.topMargin = (int)tFrame.getTop();
				
				relativeLayout.addView(textView, relativeTextParams);
			}
			if("Image".equals(controlType)){
				// create image view
				ImageView iView = new ImageView(getContext());
				iView.setScaleType(ScaleType.FIT_CENTER);
				
				// add to drawable list to asynch download run
				DrawableManager dManager = SnappiiApplication.getInstance().getDrawableManager();
				
				// The image URL comes from an item field named by the control's url tag; spaces
				// are encoded as %20 so the URL can be fetched.
				String urlValue = item.getFieldByTag(ctrl.getUrl()).replace(" ", "%20");
				// The drawable is loaded off the UI thread and set into iView when ready, so the
				// view is laid out before its image arrives.
				dManager.fetchDrawableOnThread(urlValue, iView);  
				
				// define position and size
            	RelativeLayout.LayoutParams relativeTextParams = new RelativeLayout.LayoutParams((int)ctrl.getFrame().getWidth(), (int)ctrl.getFrame().getHeight());
            	relativeTextParams.leftMargin = (int)ctrl.getFrame().getLeft();
            	relativeTextParams.topMargin = (int)ctrl.getFrame().getTop();
            	
            	// add to view
            	relativeLayout.addView(iView, relativeTextParams);
			}
			if("AddToCartButton".equals(controlType)){
				// create image view
				ImageView iView = new ImageView(getContext());
				iView.setScaleType(ScaleType.FIT_XY);
				// A placeholder background stays visible until the fetched button image is drawn.
				iView.setBackgroundResource(R.drawable.not_loaded_image);
				
				// add to drawable list to async download run
				String urlValue = ctrl.getUrl().replace(" ", "%20");

				SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(urlValue, iView);  

				// define position and size
            	RelativeLayout.LayoutParams relativeTextParams = new RelativeLayout.LayoutParams((int)ctrl.getFrame().getWidth(), (int)ctrl.getFrame().getHeight());
            	relativeTextParams.leftMargin = (int)ctrl.getFrame().getLeft();
            	relativeTextParams.topMargin = (int)ctrl.getFrame().getTop();
            	
            	// add to view
            	relativeLayout.addView(iView, relativeTextParams);

            	iView.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View view) {
            			try{
            				// The cart check is done on each tap, not when the view is built.
            				if(SnappiiApplication.getConfig().isShoppingCartExist()){

    							createDialog();
            				}
            				else{
            	                // Without a cart, a plain alert is shown instead; its OK handler
            	                // does nothing beyond the default dismiss.
            	                AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
            	                alertDialog.setTitle(Utils.getLocalString("addToCartErrorTitle"));
            	                alertDialog.setMessage(Utils.getLocalString("addToCartErrorMessage"));
            	                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,Utils.getLocalString("okButton"),  new DialogInterface.OnClickListener() {
            	                      public void onClick(DialogInterface dialog, int which) {

            	                      }
            	                });
            	                alertDialog.show();
            				}
            			}
            			catch(Exception exc){
            				// Any exception from the dialogs is logged and swallowed, so a failed
            				// tap leaves the screen as it was.
            				Log.e(TAG, "On add to cart", exc);
            			}
            			
            	    }});
            	

			}
		}
		
		// add relative layout to view
		addView(relativeLayout);
	}

	


	/**
	 * @return the frame
	 */
	public SnappiiFrame getFrame() {
		return frame;
	}


	/**
	 * @param frame the frame to set
	 */
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public boolean isVisible() {

		return ViewUtils.isVisible(this);
	}

	@Override
	public SListItem getValue() {
		return item;
	}

	@Override
	public void setValue(SListItem value) {
		item = value;
		// A null value only clears item; the views built for the previous item stay on screen.
		if(value != null)
		init();
	}

	/**
	 * @return the controlId
	 */
	public String getControlId() {
		return controlId;
	}

	/**
	 * @param controlId the controlId to set
	 */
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

	

}
