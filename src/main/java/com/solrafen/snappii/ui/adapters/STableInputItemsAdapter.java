/*
 * Adapts the rows of a table-input value to list rows. Each non-null row gets a holder:
 * CustomItemView lays out the table's cell controls and fills them with computed values, while
 * SimpleItemView shows the row's text and its first photo. Both holders run formula managers that
 * write results back into the row's SFormValue and refresh the shown views. The delete and edit
 * buttons call back into getView's listeners, which update the table view's value or open a copy
 * of the row in an edit form.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SImageView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.TableInputItemView;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.solrafen.snappii.values.SVideoValue;
import com.xfusion_media.oregon_athletics.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The rows list from the table view's value is passed to ArrayAdapter and also kept in values, so
 * the item count and getView read the same list object.
 */
public class STableInputItemsAdapter extends ArrayAdapter<SFormValue> {

	private static final String TAG = STableInputItemsAdapter.class.getName();

	private final Context context;
	private final List<SFormValue> values;
	private final SViewFactory viewFactory;

	private STableInputView tableInputView;
	private SViewListener sViewListener = SViewListener.DUMMY;
	private TableInput tableInputControl;
	/**
	 * Applied to every row view on each getView, so a change reaches only rows returned by later
	 * getView calls.
	 */
	private boolean viewsAreEnabled = true;

	public STableInputItemsAdapter(Context context, STableInputView tableInputView, SViewListener sViewListener) {
		super(context, R.layout.table_input_item_layout, tableInputView.getValue().getRows());

		Log.d(TAG, "Create table input adapter");
		Config config = SnappiiApplication.getConfig();
		// The table's config control supplies the cell height, frame, cell controls and detail
		// controls used by every holder this adapter builds.
		this.tableInputControl = (TableInput) config.getControlById(tableInputView.getControlId());
		this.context = context;
		this.sViewListener= sViewListener;
		this.tableInputView = tableInputView;
		this.values = tableInputView.getValue().getRows();
		// One factory is shared by every CustomItemView this adapter creates.
		this.viewFactory = new SViewFactory(getContext(), NewSnappiiRequestor.getSharedInstance());
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Even and odd rows are two view types, so a view recycled from an even position is
		// offered again only to an even position.
		return position % 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		SFormValue element = values.get(position);
		// A null row gets a plain empty layout with no holder tag; if that view is recycled,
		// getTag returns null and a fresh holder is built.
		if (element == null) {
			rowView = inflater.inflate(R.layout.empty_layout, parent, false);
		} else {

			ItemViewHolder viewHolder = null;
			if (convertView != null) {
				Log.d(TAG, "Get existing viewholder for position: " + position);
				// The holder was stored under the same key at the end of getView; a view that
				// never passed through that step yields null here.
				viewHolder = (ItemViewHolder)convertView.getTag(-2);
			}
			if (viewHolder == null) {
				Log.d(TAG, "Create viewholder for position: " + position);
				// The holder kind is chosen only here, when the view is first inflated or carries no
				// holder. A recycled view keeps whichever holder it was built with.
				TableInputItemView itemView = TableInputItemView.inflate(parent);

				ViewGroup.LayoutParams itemLayoutParams = itemView.getLayoutParams();
				// A cell height of -1 falls back to the frame height, which is used unscaled;
				// otherwise the height is scaled, for example 50 with scaleY 1.5 gives 75 px.
				int cellHeight = tableInputControl.getCellHeight();
				if (cellHeight != -1) {
					itemLayoutParams.height = (int)(cellHeight * SnappiiApplication.getConfig().getScaleY());
				} else {
					itemLayoutParams.height = (int) tableInputControl.getFrame().getHeight();
				}
				itemView.setLayoutParams(itemLayoutParams);

				List<Control> cellControls = tableInputControl.getCellControls();
				// With no cell controls the row falls back to plain text built from the table's
				// detail controls.
				if (cellControls != null) {
					viewHolder = new CustomItemView(itemView, viewFactory, tableInputControl, cellControls);
				} else {
					viewHolder = new SimpleItemView(itemView, tableInputControl, tableInputControl.getControls());
				}
			}

			SFormValue value = values.get(position);
			// Binding first sets the holder's row and position, which the click handlers read at
			// click time, so a recycled holder acts on the row it currently shows.
			viewHolder.bind(value, position);
			// Listeners are set again on every getView, replacing those from the holder's previous
			// use.
			viewHolder.setOnDeleteListener(new ItemViewHolder.OnDeleteListener() {
				@Override
				public void onDelete(int position) {
					// The row is taken out of the adapter's list, then out of the table value,
					// which is set back on the view before the user input listener is told.
					values.remove(position);
					STableInputValue value = tableInputView.getValue();
					value.remove(position);
					tableInputView.setValue(value);
					if (tableInputView.getUserInputListener() != null) {
						tableInputView.getUserInputListener().onUserInput();
					}
				}
			});

			viewHolder.setOnEditListener(new ItemViewHolder.OnEditListener() {
				@Override
				public void onEdit(SFormValue formValue, int position) {
					// The listener is told about a change before the edit form opens, and even
					// when the row is null.
					if (sViewListener.wantReceive()) {
						sViewListener.onValueChanged(tableInputView);
					}
					if (formValue != null) {
						// The edit form gets a clone made with the row's control id, not the row
						// object shown in the list; the position travels in the arguments to
						// identify the row.
						SFormValue copyValue = formValue.clone(formValue.getControlId());
						Bundle arguments = new Bundle();
						arguments.putString("table_id", tableInputView.getControlId());
						arguments.putInt("position", position);
						arguments.putString("parentControlId", tableInputView.getControlId());
						FormManager formManager = SnappiiApplication.getFormManager();
						formManager.pushFormForResult(copyValue, FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM, arguments);
					}
				}
			});

			rowView = viewHolder.getItemView();
			// Storing the holder here lets the next getView that receives this view as convertView
			// reuse it.
			rowView.setTag(-2, viewHolder);
		}
		rowView.setEnabled(viewsAreEnabled);

		return rowView;
	}

	public void setSViewListener(SViewListener sViewListener) {
		this.sViewListener = sViewListener;
	}

    public void setViewsAreEnabled(boolean viewsAreEnabled) {
        this.viewsAreEnabled = viewsAreEnabled;
    }

	/**
	 * Holds one SView per cell control, built once in init and keyed by control id, then refills
	 * them on each bind.
	 */
	private static class CustomItemView extends ItemViewHolder {
		private final Map<String, SView> cellViews = new HashMap<>();

		/**
		 * Created once when the class loads; bind takes a new drawable from each constant state so
		 * every row gets its own drawable instance.
		 */
		private static final ColorDrawable firstGradientDrawable = new ColorDrawable(SnappiiApplication.getAppTheme().getListBackgroundColor());
		private static final ColorDrawable secondGradientDrawable = new ColorDrawable(SnappiiApplication.getAppTheme().getListAltBackgroundColor());

		private SViewFactory viewFactory;
		private List<Control> cellControls;

		private ControlValueFormulasManager cellViewFormulasManager;
		private ControlValueFormulasManager detailViewFormulasManager;

		public CustomItemView(TableInputItemView itemView, SViewFactory viewFactory, TableInput tableControl, List<Control> cellControls) {
			super(itemView, tableControl);
			this.cellControls = cellControls;
			this.viewFactory = viewFactory;
			init();
		}

		@Override
		public void bind(SFormValue formValue, int position) {
			super.bind(formValue, position);

			// Even positions get the list background color and odd positions the alternate one,
			// for example row 3 gets the alternate color.
			if (position % 2 == 0) {
				ViewUtils.setBackgroundDrawable(itemView, firstGradientDrawable.getConstantState().newDrawable());
			} else {
				ViewUtils.setBackgroundDrawable(itemView, secondGradientDrawable.getConstantState().newDrawable());
			}

			// Disabling the previous row's managers and dropping their listeners keeps them from
			// pushing values into views now bound to another row.
			clearFormulasManager(detailViewFormulasManager);
			clearFormulasManager(cellViewFormulasManager);

			// The detail manager works on the table's detail controls; each recalculated value is
			// written into the row and copied to the cell view linked to that detail control.
			detailViewFormulasManager = new ControlValueFormulasManager(this.getTableControl().getControls(), formValue);
			detailViewFormulasManager.setEnabled(true);
			detailViewFormulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(formValue, detailViewFormulasManager) {
				@Override
				protected void update(String controlId, SValue value) {
					updateCellViewFromDetail(controlId, value);
				}
			});
			detailViewFormulasManager.recalculateAll();

			// The cell manager is not enabled; its listener writes results into the row, adding
			// values that are missing, and getFormValue then returns that same row object.
			cellViewFormulasManager = new ControlValueFormulasManager(cellControls, formValue);
			RecalculateListener listener = new RecalculateListener(formValue);
			cellViewFormulasManager.setValueRecalculatedListener(listener);
			cellViewFormulasManager.recalculateAll();
			SFormValue recalculatedFormValue = listener.getFormValue();

			for (Control control : cellControls) {
				SView sView = cellViews.get(control.getControlId());
				if (sView != null) {
					SValue detailViewValue;
					// The table input id links a cell to a detail control; without it the cell
					// gets a value built from the cell control alone.
					String controlId = control.getTableInputId();
					if (controlId != null) {
						detailViewValue = recalculatedFormValue.getValueByControlId(controlId);
					} else {
						detailViewValue = SValueFactory.createControlValue(control, null);
					}
				   if (detailViewValue != null) {
						SValue cellViewValue = createCellViewValue(detailViewValue, sView);
					   sView.setValue(cellViewValue);
				   }
				}
			}
		}

		/**
		 * A video shown in an image view becomes an image value holding the thumbnail path, marked
		 * empty when the path is blank; any other value is cloned.
		 */
		private SValue createCellViewValue(SValue detailViewValue, SView view) {
			SValue value;
			if (detailViewValue instanceof SVideoValue && (view instanceof SImageView)) {
				value = new SImageValue(detailViewValue.getControlId());
				((SImageValue)value).setPath(((SVideoValue) detailViewValue).getThumbnail());
				value.setEnabled(detailViewValue.isEnabled());
				value.setEmpty(StringUtils.isBlank(((SImageValue)value).getPath()));
			} else if (detailViewValue instanceof SLocationValue && (view instanceof SImageView)){
				// The map image URL is stored on the detail value itself, so later calls for the
				// same value find its path already set.
				if (StringUtils.isEmpty(((SLocationValue) detailViewValue).getPath())) {
					((SLocationValue) detailViewValue).setPath(LocationUtils.getMapImageUrl(((SLocationValue)detailViewValue)));
				}
				value = detailViewValue.clone(detailViewValue.getControlId());
			} else {
				value = detailViewValue.clone(detailViewValue.getControlId());
			}
			return value;
		}

		/**
		 * Every cell control is accepted because onPreCreated returns true, and each built view is
		 * recorded by control id; the text view is hidden since the cell views replace it.
		 */
		private void init() {
			cellViews.clear();
			LayoutBuilder.buildLayout(cellControls, expandableAbsoluteLayout, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
				@Override
				public void onBuildStarted() {

				}

				@Override
				public boolean onPreCreated(Control control) {
					return true;
				}

				@Override
				public void onViewCreated(Control control, SView view) {
					cellViews.put(control.getControlId(), view);
				}

				@Override
				public void onBuildFinished() {

				}
			});
			textView.setVisibility(View.GONE);
			itemView.requestLayout();
		}

		/**
		 * Only the first cell control linked to the given detail id is updated, because the loop
		 * stops at the first match even when several cells share that link.
		 */
		private void updateCellViewFromDetail(String detailViewControlId, SValue detailViewValue) {
			Iterator<Control> controlIterator = cellControls.iterator();
			while (controlIterator.hasNext()) {
				Control cellControl = controlIterator.next();
				String linkedDetailConrtolId = cellControl.getTableInputId();
				if (detailViewControlId.equals(linkedDetailConrtolId)) {
					SView view = cellViews.get(cellControl.getControlId());
					if (view != null) {
						SValue cellViewValue = createCellViewValue(detailViewValue, view);
						view.setValue(cellViewValue);
					}
					break;
				}
			}
		}

		private void clearFormulasManager(ControlValueFormulasManager formulasManager) {
			if (formulasManager != null) {
				Log.d(TAG, "Destroy formulas manager");
				formulasManager.setEnabled(false);
				formulasManager.setValueRecalculatedListener(null);
			}
		}
	}

	/**
	 * Shows the row as text from its toString, plus at most one photo.
	 */
	public static class SimpleItemView extends ItemViewHolder   {
		private ImageView imgItemPhoto;
		private List<Control> controls;

		public SimpleItemView(TableInputItemView itemView, TableInput tableControl, List<Control> controls) {
			super(itemView, tableControl);
			this.controls = controls;
			init();
		}

		private void init() {
			this.imgItemPhoto = itemView.getPhotoView();
			textView.setTextColor(Color.BLACK);
			textView.setTypeface(StylingUtils.getAppTypeFace());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			expandableAbsoluteLayout.setVisibility(View.GONE);
		}

		private void updateText() {
			textView.setText(formValue.toString());
		}

		@Override
		public void bind(SFormValue formValue, int position) {
			super.bind(formValue, position);

			// A path counts only when it is not blank and its control in the config is a
			// FormInput; of those, only the first is displayed.
			List<String> photoUrls = new ArrayList<>();
			List<SValue> values = formValue.getValues();
			for (SValue sValue : values) {
				if (sValue instanceof SImageValue) {
					SImageValue sImageValue = (SImageValue)sValue;
					String path = sImageValue.getPath();
					Control button = SnappiiApplication.getConfig().getControlById(sValue.getControlId());
					if (StringUtils.isNotBlank(path) && button instanceof FormInput) {
						photoUrls.add(path);
					}
				}
			}
			if (photoUrls.isEmpty()) {
				imgItemPhoto.setVisibility(View.GONE);
			} else {
				imgItemPhoto.setVisibility(View.VISIBLE);
				DisplayImageOptions options = DrawableManager.getDisplayOptions(false);
				String photoUrl = photoUrls.get(0);
				ImageLoader.getInstance().displayImage(photoUrl, imgItemPhoto, options);
			}

			// Recalculated values are written into the row and the text is refreshed after each
			// one.
			ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue);
			formulasManager.setEnabled(true);
			formulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(formValue, formulasManager) {
				@Override
				protected void update(String controlId, SValue sValue) {
					updateText();
				}
			});
			formulasManager.recalculateAll();
			// The text is refreshed again here so the row shows correct text even when no
			// recalculation fired.
			updateText();
		}

	}

	/**
	 * Wraps an inflated row: the delete and edit handlers read the holder's current position and
	 * row when clicked, and subclasses fill the text view or the cell layout.
	 */
	public static abstract class ItemViewHolder {
		private final ImageView deleteButton;
		private final ImageView editButton;
		protected final TextView textView;
		protected final ExpandableAbsoluteLayout expandableAbsoluteLayout;
		protected TableInputItemView itemView;
		protected final static int fontSize;

		static {
			Config config = SnappiiApplication.getConfig();
			fontSize = (int)(config.getInitTextSize() * config.getScaleX());
		}

		private OnDeleteListener onDeleteListener;
		private OnEditListener onEditListener;

		protected SFormValue formValue;
		protected int position;
		private TableInput tableControl;

		public ItemViewHolder(TableInputItemView itemView, TableInput tableControl) {
			this.itemView = itemView;
			this.tableControl = tableControl;
			deleteButton = itemView.getDeleteButton();
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks before a listener is set are ignored.
					if (onDeleteListener != null) {
						onDeleteListener.onDelete(getPosition());
					}
				}
			});
			editButton = itemView.getEditButton();
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onEditListener != null) {
						onEditListener.onEdit(getFormValue(), getPosition());
					}
				}
			});
			textView = itemView.getTextView();
			expandableAbsoluteLayout = itemView.getExpandableAbsoluteLayout();
		}

		public void bind(SFormValue formValue, int position) {
			this.formValue = formValue;
			this.position = position;
		}

		protected SFormValue getFormValue() {
			return formValue;
		}

		protected int getPosition() {
			return position;
		}

		protected TableInput getTableControl() {
			return tableControl;
		}

		public ViewGroup getItemView() {
			return itemView;
		}

		public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
			this.onDeleteListener = onDeleteListener;
		}

		public void setOnEditListener(OnEditListener onEditListener) {
			this.onEditListener = onEditListener;
		}

		public interface OnDeleteListener {
			public void onDelete(int position);
		}

		public interface OnEditListener {
			public void onEdit(SFormValue formValue, int position);
		}

	}

	/**
	 * Writes each recalculated text into the row's existing value, marks it empty when the text is
	 * null or empty, lets the subclass refresh its views, then reports the value back to the
	 * manager.
	 */
	private static abstract class DetailControlsRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {

		private SFormValue formValue;
		private ControlValueFormulasManager formulasManager;

		public DetailControlsRecalculateListener(SFormValue formValue, ControlValueFormulasManager formulasManager) {
			this.formValue = formValue;
			this.formulasManager = formulasManager;
		}

		@Override
		public void valueRecalculated(String controlId, String value) {
			SValue sValue = formValue.getValueByControlId(controlId);
			if (sValue != null) {
				sValue.setTextValue(value);
				sValue.setEmpty(StringUtils.isEmpty(value));
				update(sValue.getControlId(), sValue);
				formulasManager.onValueUpdated(sValue);
			} else {
				// A control with no value in the row is logged, and nothing is written or
				// refreshed.
				Log.e(TAG, "SValue for recalculated control is null: " + controlId + " = " + value);
			}
		}

		protected abstract void update(String controlId, SValue value);
	}

	/**
	 * Unlike the detail listener, this creates a value when the row has none for the control,
	 * always adds it to the row, and does not report back to the manager.
	 */
	private static class RecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {

		private SFormValue formValue;

		private RecalculateListener(SFormValue formValue) {
			this.formValue = formValue;
		}

		@Override
		public void valueRecalculated(String controlId, String value) {
			SValue sValue = formValue.getValueByControlId(controlId);
			if (sValue != null) {
				sValue.setTextValue(value);
			} else {
				sValue = new SValue(controlId);
				sValue.setTextValue(value);
			}
			sValue.setEmpty(StringUtils.isEmpty(value));
			formValue.addControlValue(sValue);
		}

		public SFormValue getFormValue() {
			return formValue;
		}
	}
}
