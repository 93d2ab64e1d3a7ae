/*
 * Implements a form input whose text shows the chosen entries joined by the configured delimiter
 * and whose choices open in a dialog. At init a factory picks a strategy: a static list read from
 * the control's options, or a data-source list that loads rows through a DataSourceAdapter each
 * time they are needed. Each strategy keeps the checked list positions in a SparseBooleanArray.
 * setValue stores a clone of the value, updates the text and calls the strategy's checkItems so
 * the positions match the value. For data sources, loading runs through the adapter's listener
 * callbacks, which either open the choice dialog or pick a value in the background. setControlId,
 * setRequestor and setFrame must run before init (createView does this), and init must run before
 * setValue.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.ChoiceFromDBOptions;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A click does not open the dialog by itself. It notifies the SButtonListener, which may then call
 * showChoicesDialog.
 */
public class SMultiChoiceView extends SEditTextView implements View.OnClickListener, Refreshable, SCanBeChanged, SCanBeCleared, SClickable, SView<SListValue> {

	private static final String TAG = SMultiChoiceView.class.getName();
	/**
	 * Added to beforeTextGroup in init. It is visible only during a background data-source load.
	 */
	private ProgressBar progressBar;
	/**
	 * Config for this control, read in init. addSaveOptions adds entries to its options list.
	 */
	private MultipleChoiceList control;
	/**
	 * Called when OK is pressed in either dialog, before the new selection is stored.
	 */
	private UserInputListener listener;
	private SnappiiFrame frame;

	/**
	 * The factory captures this in init, so it must be set before init runs.
	 */
	private NewSnappiiRequestor requestor;

	/**
	 * Any source other than DATA_SOURCE gets the static implementation.
	 */
	static class ChoiceSourceFactory {

		public static ChoicesSourceImpl getChoiceSourceImpl(Context context, MultipleChoiceList control,
				SMultiChoiceView multiChoiceView, NewSnappiiRequestor requestor) {
			if (control.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
				return new DatasourceChoicesImpl(context, control, multiChoiceView, requestor);
			} else {
				return new StaticChoicesImpl(context, control, multiChoiceView);
			}
		}


	}

	/**
	 * Base strategy. It holds the context weakly, along with the owning view, the control config
	 * and the checked positions keyed by their index in the dialog list.
	 */
	static abstract class ChoicesSourceImpl {
		private WeakReference<Context> contextRef;
		private SMultiChoiceView parentView;
		private MultipleChoiceList control;

		/**
		 * Key is the row position in the dialog's list; value is whether that row is checked. The
		 * OK handler replaces it with the adapter's array.
		 */
		private SparseBooleanArray checkedItemIds = new SparseBooleanArray();

		public ChoicesSourceImpl(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView) {
			// The weak reference lets the context be collected, so getContext can return null.
			// loadDataFromDataSource checks for that.
			this.contextRef = new WeakReference<Context>(context);
			this.control = control;
			this.parentView = multiChoiceView;
		}

		protected MultipleChoiceList getControl() {
			return control;
		}

		public abstract void showDialog(List<String> list);

		public abstract void refresh();

		public abstract void cancelLoading();

		public abstract void checkItems(List<String> list);

		protected abstract void onItemsSelected(List<String> selectedItems);

		protected Context getContext() {
			// Yields null once the context has been collected.
			return (contextRef.isEnqueued() && (contextRef.get() == null)) ? null : contextRef.get();
		}

		protected SMultiChoiceView getParentView() {
			return parentView;
		}

		/**
		 * Builds a list dialog over data with OK, Cancel and a clear-selection footer. Checks
		 * start from checkedItemIds. OK copies the adapter's checks back and passes the chosen
		 * strings to onItemsSelected.
		 */
		protected AlertDialog createStandardDialog(final List<String> data, MultipleChoiceList multipleChoiceList) {

			final MultipleChoiceList control = multipleChoiceList;

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

			// SINGLE or MULTIPLE sets both the adapter's mode and the ListView choice mode.
			boolean isMultiChoice = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
			final FilteredChoiceListAdapter listAdapter = new FilteredChoiceListAdapter(getContext(),
					isMultiChoice, data, null);

			builder.setTitle(Utils.getLocalString("choicesButtonTitle"));
			builder.setPositiveButton(Utils.getLocalString("okButton"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// The listener runs before the selection is stored, so getValue
								// still returns the previous value at that point.
								if (getParentView().listener != null) {
									getParentView().listener.onUserInput();
								}
								dialog.dismiss();
								AlertDialog alertDialog = (AlertDialog) dialog;
								// Checks are read from the adapter's own array. That array was
								// seeded from checkedItemIds and is reset by the Clear button.
								SparseBooleanArray booleanArray = ((FilteredChoiceListAdapter) alertDialog
										.getListView().getAdapter()).getCheckedItems();
								// Stored before onItemsSelected because the data-source version
								// rebuilds its items from getCheckedItemIds.
								setCheckedItemIds(booleanArray);
								// For example, data ["A","B","C"] with checks {0:true, 2:true}
								// gives ["A","C"].
								List<String> selectedItems = getSelectedItems(data, booleanArray);
								onItemsSelected(selectedItems);

							} catch (Exception exc) {
								Log.e(TAG, "Error on choice dialog", exc);
							}
						}
					}).setNegativeButton(Utils.getLocalString("cancelButton"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

			builder.setAdapter(listAdapter, null);
			final AlertDialog alert = builder.create();
			// An empty view that is not attached to any layout is not displayed. addEmptyView
			// attaches a fresh one when the dialog is shown.
			alert.getListView().setEmptyView(makeEmptyView());


			// Positions saved from earlier choices appear checked when the dialog opens.
			listAdapter.setCheckedItems(checkedItemIds);
			alert.getListView().setChoiceMode((isMultiChoice) ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
			// The click callback does nothing. The checked state is read from the adapter only
			// when OK is pressed.
			alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}
			});
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			// This layout holds the Clear button and becomes the dialog's content view.
			ViewGroup buttons = (ViewGroup) layoutInflater.inflate(R.layout.alert_dialog_button, null);
			Button clearButton = (Button) buttons.findViewById(R.id.clearButton);
			clearButton.setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FilteredChoiceListAdapter adapter = (FilteredChoiceListAdapter) alert.getListView().getAdapter();
					// Null resets the adapter's checks. The stored selection only changes if OK is
					// pressed afterwards.
					adapter.setCheckedItems(null);
				}
			});
			alert.setView(buttons);
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					AlertDialog alertDialog = (AlertDialog) dialogInterface;
					addEmptyView(alertDialog);
				}
			});
			return alert;

		}

		/**
		 * Maps checked positions to strings in list order. A null array gives an empty list, and
		 * keys at or beyond data.size() are never read.
		 */
		protected List<String> getSelectedItems(List<String> data, SparseBooleanArray booleanArray) {
			List<String> result = new ArrayList<String>();
			if (booleanArray != null) {
				for (int i = 0; i < data.size(); i++) {
					if (booleanArray.get(i)) {
						result.add(data.get(i));
					}
				}
			}
			return result;
		}

		protected View makeEmptyView() {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(
							Activity.LAYOUT_INFLATER_SERVICE);
			View emptyView = inflater
					.inflate(R.layout.multichoice_empty_view, getParentView(), false);
			TextView emptyTextView = (TextView) emptyView
					.findViewById(R.id.multichoice_empty_text_view);
			emptyTextView.setText("No data");
			return emptyView;
		}

		/**
		 * The empty view has to be added to the list's parent so it can take the list's place when
		 * the adapter has no rows.
		 */
		protected void addEmptyView(AlertDialog alertDialog) {
			View emptyView = makeEmptyView();
			ViewGroup viewGroup = (ViewGroup) alertDialog.getListView().getParent();
			viewGroup.addView(emptyView);
			alertDialog.getListView().setEmptyView(emptyView);
		}

		/**
		 * Replaces the reference rather than copying the entries.
		 */
		protected void setCheckedItemIds(SparseBooleanArray checkedItemIds) {
			this.checkedItemIds = checkedItemIds;
		}

		protected SparseBooleanArray getCheckedItemIds() {
			return checkedItemIds;
		}

	}

	/**
	 * Choices come from the control's options. The user may add options when the config allows it.
	 */
	static class StaticChoicesImpl extends ChoicesSourceImpl {

		public StaticChoicesImpl(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView) {
			super(context, control, multiChoiceView);
		}

		@Override
		public void showDialog(final List<String> data) {
			final SListValue value = getParentView().getValue();
			// On the first open with an existing value and no checks yet, the positions are
			// rebuilt from the value's strings.
			if (!value.getData().isEmpty() && getCheckedItemIds().size() == 0) {
				checkItems(value.getData());
			}
			final MultipleChoiceList control = getControl();
			AlertDialog dialog = createStandardDialog(data, getControl());
			// Adding options is offered only for lists not backed by a data source. The neutral
			// button opens a second dialog for typing the new option.
			if (control.isAllowAddOptions() && control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {

				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, Utils.getLocalString("multichoiceEnterNewOption"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog1, int which) {
						AlertDialog alertDialog = (AlertDialog) dialog1;
						// Captures the checks as they stand when the user asks to add an option,
						// before the choice dialog closes.
						final SparseBooleanArray checkedItems = ((FilteredChoiceListAdapter) alertDialog.getListView().getAdapter()).getCheckedItems();

						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(Utils.getLocalString("multichoiceEnterNewOption", "Enter new option"));

						final EditText input = new EditText(getContext());
						input.setSingleLine(true);
						builder.setView(input);
						builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The option is appended to the list this dialog was built from,
								// so the reopened dialog includes it.
								data.add(input.getText().toString());
								// For example, with data ["A","B"], "A" checked and new text "X":
								// data becomes ["A","B","X"] and the value becomes ["A","X"]. In
								// SINGLE mode the value is cleared first, leaving only ["X"].
								List<String> selectedItems = getSelectedItems(data, checkedItems);
								value.setData(selectedItems);
								value.setEmpty(selectedItems.isEmpty());
								if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
									value.getData().clear();
								}
								value.getData().add(input.getText().toString());
								value.setEmpty(false);
								// setValue calls checkItems, which marks the new option's position
								// as checked.
								getParentView().setValue(value);
								if (control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE) {
									// In multiple selection the choice dialog reopens so the user
									// can keep choosing.
									showDialog(data);
								}
							}
						});
						final AlertDialog addNewOptionDialog = builder.create();
						input.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}

							@Override
							public void afterTextChanged(Editable s) {
								// OK stays enabled only while the input holds non-blank text.
								if (StringUtils.isNotBlank(input.getText())) {
									addNewOptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
								} else {
									addNewOptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
								}
							}
						});
						addNewOptionDialog.show();
						// getButton returns null until the dialog is shown, so OK is disabled
						// after show. The field starts empty.
						addNewOptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				});
			}

			dialog.show();
		}

		/**
		 * Static options need no loading, so refresh and cancelLoading do nothing.
		 */
		@Override
		public void refresh() {

		}

		@Override
		public void cancelLoading() {

		}

		@Override
		public void checkItems(List<String> data) {

			SparseBooleanArray checkedItemIds = getCheckedItemIds();
			checkedItemIds.clear();
			getParentView().getValue();
			if (getControl().getOptions() != null) {
				List<String> allOptions = getControl().getOptions();
				for (int i = 0; i < data.size(); i++) {
					String checkedItem = data.get(i);
					if (!allOptions.contains(checkedItem)) {
						allOptions.add(checkedItem);
					}
					checkedItemIds.put(allOptions.indexOf(checkedItem), true);
				}
			}

			setCheckedItemIds(checkedItemIds);

		}

		@Override
		protected void onItemsSelected(List<String> selectedItems) {
			// Only the data strings are replaced. setValue then clones the value, updates the text
			// and resyncs the checks.
			SListValue value = getParentView().getValue();
			value.setData(selectedItems);
			getParentView().setValue(value);
		}
	}

	/**
	 * Loads choices through a DataSourceAdapter. isAutoLoading separates a background reload,
	 * which picks a value and shows the inline spinner, from a load the user started, which shows
	 * a progress dialog and then the choice dialog.
	 */
	static class DatasourceChoicesImpl extends ChoicesSourceImpl
			implements DataSourceAdapter.Listener {

		/**
		 * Progress dialog, used only for loads started by the user.
		 */
		private ProgressDialog dialog;
		/**
		 * Adapter of the latest load. Each load replaces it.
		 */
		private DataSourceAdapter dataSourceAdapter;
		/**
		 * refresh sets this to true and showDialog sets it to false; the loading callbacks read
		 * it.
		 */
		private boolean isAutoLoading;
		private NewSnappiiRequestor requestor;


		public DatasourceChoicesImpl(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView, NewSnappiiRequestor requestor) {
			super(context, control, multiChoiceView);
			this.requestor = requestor;

		}

		@Override
		public void showDialog(List<String> data) {
			// The data argument is ignored; the choices come from the data source.
			isAutoLoading = false;
			loadDataFromDataSource();

		}

		@Override
		public void refresh() {

			// Decision table: a parent input with a non-empty value triggers a reload; a parent
			// input with an empty value clears this view; with no parent, a reload happens only if
			// the server filter has variables and is ready. A parent value of null counts as not
			// empty, so it also reloads.
			boolean hasServerFilter = !getControl().getDbOptions().getServerSearchOptions().getVariables().isEmpty();
			boolean isFilterReady = getControl().getServerFilter().isFilterReady();

			boolean hasParentMultichoice = StringUtils.isNotBlank(getControl().getDbOptions().getParentMultipleInputId());

			boolean isParentEmpty = false;
			if (hasParentMultichoice) {
				SValue sValue = getParentMultichoiceValue();
				isParentEmpty = sValue != null && sValue.isEmpty();
			}

			boolean needUpdate = false;
			boolean needClear = false;

			if (hasParentMultichoice && !isParentEmpty) {
				needUpdate = true;
			} else if (hasServerFilter && isFilterReady) {
				needUpdate = true;
			}
			if (hasParentMultichoice && isParentEmpty) {
				needClear = true;
			}

			if (needUpdate) {
				isAutoLoading = true;
				loadDataFromDataSource();
			} else if (needClear) {
				// clear goes through setValue, so the text, checks and listener all see the empty
				// value.
				getParentView().clear();
			}
        }

		@Override
		public void cancelLoading() {

		}

		@Override
		public void checkItems(List<String> data) {

			// This does nothing until a load has finished, so checks are not set before data
			// arrives.
			if (dataSourceAdapter != null && !dataSourceAdapter.isLoading()) {

				// Rebuilds the view's datasource items from the loaded rows whose raw bound-field
				// string is in data. This changes the value object the view holds.
				SListValue value = getParentView().getValue();
				if (value.getDataSourceItems() == null) {
					value.setDataSourceItems(new ArrayList<DatasourceItem>());
				} else {
					value.getDataSourceItems().clear();
				}
				for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
					DatasourceItem item = dataSourceAdapter.getItem(i);
					String itemValueString = item.getRawValues().get(getControl().getDbOptions().getFieldId());
					if (data.contains(itemValueString)) {
						value.getDataSourceItems().add(item);
					}
				}


				// Positions count only rows that have the bound field, matching the list built in
				// onDataLoaded. For example, rows [X without field, Y, Z] with Z selected give
				// {0:false, 1:true}.
				SparseBooleanArray checkedIds = getCheckedItemIds();
				checkedIds.clear();
				List<DatasourceItem> optionsFromDS = value.getDataSourceItems();
				int totalCount = dataSourceAdapter.getCurrentCount();
				int position = 0;
				for (int i = 0; i < totalCount; i++) {
					if (hasBoundField(dataSourceAdapter.getItem(i))) {
						checkedIds.append(position++, optionsFromDS.contains(dataSourceAdapter.getItem(i)));
					}
				}
			}
		}

		/**
		 * The view mode is read again from the config by control id. Checks are synced from the
		 * current value before the dialog is built.
		 */
		private void showChoiceDialog(final List<String> data, final MultipleChoiceList input) {
			MultipleChoiceList control = (MultipleChoiceList)
					SnappiiApplication.getConfig().getControlById(getControl().getControlId());

			SListValue value = getParentView().getValue();
			checkItems(value.getData());

			AlertDialog choiceDialog;

			if (control.getViewMode() == MultipleChoiceList.ViewMode.STANDARD) {
				choiceDialog =  createStandardDialog(data, input);
			} else {
				choiceDialog = createExtendedDialog(data, input);
			}
			choiceDialog.show();
		}

		/**
		 * Same flow as the standard dialog, plus a header containing a search box that filters the
		 * adapter and a FlowLayout of removable chips, one per checked item.
		 */
		private AlertDialog createExtendedDialog(final List<String> data, MultipleChoiceList input) {

			final MultipleChoiceList control = input;

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

			boolean isMultiChoice = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
			final FilteredChoiceListAdapter listAdapter = new FilteredChoiceListAdapter(getContext(),
					isMultiChoice, data, null);

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View titleView = inflater.inflate(R.layout.extended_multichoice_header, null);
			final FlowLayout choicesContainer = ((FlowLayout) titleView.findViewById(R.id.choicesContainer));
			final TextView searchInput = ((TextView) titleView.findViewById(R.id.searchInput));
			builder.setCustomTitle(titleView);

			if (input.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
				// Single selection shows no chips, and the choices listener returns early for it.
				choicesContainer.setVisibility(View.GONE);
			}

			builder.setPositiveButton(Utils.getLocalString("okButton"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								if (getParentView().listener != null) {
									getParentView().listener.onUserInput();
								}
								dialog.dismiss();

								AlertDialog alertDialog = (AlertDialog) dialog;
								SparseBooleanArray booleanArray = ((FilteredChoiceListAdapter) alertDialog
										.getListView().getAdapter()).getCheckedItems();
								setCheckedItemIds(booleanArray);
								List<String> selectedItems = getCheckedItems(data, booleanArray);
								onItemsSelected(selectedItems);

							} catch (Exception exc) {
								Log.e(TAG, "Error on choice dialog", exc);
							}
						}
					}
			).setNegativeButton(Utils.getLocalString("cancelButton"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}
			);

			builder.setAdapter(listAdapter, null);
			final AlertDialog alert = builder.create();
			alert.getListView().setEmptyView(makeEmptyView());
			// Keeps the chips in step with the adapter's checks, one chip per checked item.
			listAdapter.setChoicesListener(new FilteredChoiceListAdapter.ChoicesListener() {
				@Override
				public void itemCheckedChanged(final FilteredChoiceListAdapter adapter, final int position, boolean isChecked) {
					if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
						return;
					}
					// Chips are tagged by the unfiltered item id so they can still be found when
					// the item is unchecked while a filter is active.
					final long itemId = adapter.getNotFilteredItemId(position);
					if (isChecked) {
						LinearLayout choiceView = (LinearLayout) inflater.inflate(R.layout.choice_selection_item, null);
						TextView choiceTitleView = ((TextView) choiceView.findViewById(R.id.choiceTitle));
						String choiceString = (String) adapter.getNotFilteredItem(position);
						if (choiceString == null) {
							choiceString = "Unknown";
						}
						choiceTitleView.setText(choiceString);
						ImageView deleteButton = ((ImageView) choiceView.findViewById(R.id.removeChoiceButton));
						deleteButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The chip is not removed here. Removal happens in the unchecked
								// branch of itemCheckedChanged.
								adapter.setNonFilteredItemCheck(position, false);
							}
						});
						choiceView.setTag(itemId);
						choicesContainer.addView(choiceView);
					} else {
						View choiceView = choicesContainer.findViewWithTag(itemId);
						if (choiceView != null) {
							choicesContainer.removeView(choiceView);
						}
					}
				}

				@Override
				public void choicesListChanged(FilteredChoiceListAdapter adapter) {
					// Rebuilds every chip from the checked array whenever the adapter reports that
					// its list changed.
					choicesContainer.removeAllViews();
					SparseBooleanArray checkedItems = adapter.getCheckedItems();
					for (int i = 0; i < checkedItems.size(); i++) {
						int position = checkedItems.keyAt(i);
						boolean isChecked = checkedItems.get(position);
						if (isChecked) {
							itemCheckedChanged(adapter, position, isChecked);
						}
					}
				}
			});
			// Called after the listener is installed, so any callback the adapter raises while
			// seeding checks reaches the chip code.
			listAdapter.setCheckedItems(getCheckedItemIds());
			alert.getListView().setChoiceMode(
					(isMultiChoice) ? ListView.CHOICE_MODE_MULTIPLE
							: ListView.CHOICE_MODE_SINGLE);
			alert.getListView().setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
						}
					});
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					final AlertDialog alertDialog = (AlertDialog) dialogInterface;
					addEmptyView(alertDialog);
					// Clearing these flags lets the soft keyboard open for the search field.
					// Resize mode keeps the list above the keyboard.
					alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

					// The search button lives in the custom title, so it is looked up once the
					// dialog is shown.
					final Button searchButton = (Button) alertDialog.findViewById(R.id.searchButton);
					searchButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String searchText = searchInput.getText().toString();
							searchInput.setSelected(false);
							Utils.hideKeyboard(getContext(), searchInput);
							// An empty search restores the full list; any other text filters it.
							if (StringUtils.isEmpty(searchText)) {
								((FilteredChoiceListAdapter) alertDialog.getListView().getAdapter()).clearFilter();
							} else {
								((FilteredChoiceListAdapter) alertDialog.getListView().getAdapter()).filter(searchText);
							}
						}
					});
					searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// The keyboard's search action does the same as the search button.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								searchButton.performClick();
								return true;
							}
							return false;
						}
					});
					searchInput.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Clearing the field resets the filter immediately, without pressing
							// search.
							if (s.length() == 0) {
								searchButton.performClick();
								searchInput.clearFocus();
							}
						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});
				}
			});
			ViewGroup buttons = (ViewGroup) View.inflate(getContext(), R.layout.alert_dialog_button, null);
			Button clearButton = (Button) buttons.findViewById(R.id.clearButton);
			clearButton.setText("Clear selection");
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FilteredChoiceListAdapter adapter = (FilteredChoiceListAdapter) alert.getListView().getAdapter();
					adapter.setCheckedItems(null);
				}
			});
			alert.setView(buttons);

			return alert;
		}

		/**
		 * Builds the select query and starts the load. Results arrive through the
		 * DataSourceAdapter.Listener callbacks below.
		 */
		private void loadDataFromDataSource() {

			Context context = getContext();
			// Nothing loads once the context is gone.
			if (context == null) {
				return;
			}

			MultipleChoiceList control = getControl();
			ChoiceFromDBOptions dbOptions = control.getDbOptions();

			// If the server filter is not ready, the user is told to fill the required fields and
			// no query is made.
			if (!dbOptions.getServerSearchOptions().isFilterReady()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setMessage(Utils.getLocalString("emptyRequieredSearchFilter", "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter.")).
						setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.show();
				return;
			}

			List<WhereItem> searchQueryItems = new ArrayList<WhereItem>();
			// Variables are substituted, giving the where items and request params.
			ParsingUtils.ServerSearchConditions searchFilter = control.getDbOptions().getServerSearchOptions().replaceVariables();
			searchQueryItems.addAll(searchFilter.whereItems);

			//Adding conditions for parent MultipleInput
			if (StringUtils.isNotBlank(dbOptions.getParentMultipleInputId())) {
				// The parent clause is appended after the filter's own conditions.
				appendParentClauseToWhere(searchQueryItems);
			}

			SelectDataQuery query = new SelectDataQuery();
			query.setDataSourceId(control.getDbOptions().getDataSourceId());
			query.setWhereItems(searchQueryItems);
			query.setRequestParams(control.getDbOptions().getServerSearchOptions().requestParams);
			query.setSortOptions(control.getDbOptions().getSortOptions());
			// A page size of Integer.MAX_VALUE asks for every row in one page, so one loadMore is
			// issued.
			query.setPageSize(Integer.MAX_VALUE);
			query.setRequestParams(searchFilter.requestParams);

			if (dataSourceAdapter != null) {
				// Detaching the old adapter stops its late callbacks and removes any progress UI
				// it showed.
				cancelDataLoading();
			}

			dataSourceAdapter = new DataSourceAdapter(query, requestor);
			// The listener is set before loadMore so onDataLoadingStarted is received.
			dataSourceAdapter.setListener(this);
			dataSourceAdapter.loadMore();

		}

		/**
		 * Appends an AND group of OR-joined equality tests on the child link field, one per parent
		 * item that is not deleted. For example, parent id values 5 and 7 give LEFT_BRACKET,
		 * field=5 OR, field=7 OR, RIGHT_BRACKET.
		 */
		private void appendParentClauseToWhere(List<WhereItem> searchQueryItems) {

			ChoiceFromDBOptions dbOptions = getControl().getDbOptions();
			MultipleChoiceList parentInput = (MultipleChoiceList)
					SnappiiApplication.getConfig().getControlById(dbOptions.getParentMultipleInputId());
			SValue sValue = getParentMultichoiceValue();
			// Without a usable parent value, no clause is added and the query is not narrowed by
			// the parent.
			if (sValue == null || !(sValue instanceof SListValue) || ((SListValue) sValue).getDataSourceItems() == null) {
				Log.d(TAG, "Parent value for multiChoice is null. May be it is invalid controlId for parentMultiChoice");
				return;
			}

			List<DatasourceItem> parentSelectResult = getParentDatasourceItems((SListValue) sValue);

			try {

				Relationship relationship = RelationshipUtils.getCommonRelationship(dbOptions.getDataSourceId(), parentInput.getDbOptions().getDataSourceId());

				String parentIdField = relationship.getParentIdField();
				DataField field = SnappiiApplication.getConfig().getDataSourceById(dbOptions.getDataSourceId()).getFieldById(relationship.getChildIdField());
				searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
				for (DatasourceItem parentItem : parentSelectResult) {
					if (!parentItem.isSnappiiIsDeleted()) {
						String searchKey = parentItem.getValues().get(parentIdField).getTextValue();
						WhereItem queryItem = new WhereItem(field, AdvancedSearchCondition.EQUALS, searchKey, "OR");
						searchQueryItems.add(queryItem);
					}
				}
				searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

			} catch (Exception e) {
				Log.d(TAG, e.getMessage(), e);
			}
		}

		/**
		 * Matches each string selected in the parent to a stored parent row by its raw bound
		 * field. Strings with no match are looked up in one synchronous query.
		 */
		private List<DatasourceItem> getParentDatasourceItems(SListValue parentValue) {

			ChoiceFromDBOptions dbOptions = getControl().getDbOptions();

			MultipleChoiceList parentInput = (MultipleChoiceList)
					SnappiiApplication.getConfig().getControlById(dbOptions.getParentMultipleInputId());
			int parentDataSourceId = parentInput.getDbOptions().getDataSourceId();
			RelationshipUtils.getCommonRelationship(dbOptions.getDataSourceId(), parentDataSourceId);
			List<DatasourceItem> parentSelectResult = new ArrayList<DatasourceItem>();
			//values selected in the parent input that are missing from its datasource items
			List<String> freeValues = new ArrayList<String>();


			DataField parentField = SnappiiApplication.getConfig().getDataSourceById(parentDataSourceId).getFieldById(parentInput.getDbOptions().getFieldId());
			for (String key : parentValue.getData()) {
				boolean isFound = false;
				for (DatasourceItem dsItem : parentValue.getDataSourceItems()) {
					if (dsItem.getRawValues().get(parentField.getId()).equals(key)) {
						if (!parentSelectResult.contains(dsItem)) {
							parentSelectResult.add(dsItem);
							isFound = true;
							break;
						}
					}
				}
				if (!isFound) {
					freeValues.add(key);
				}
			}
			if (!freeValues.isEmpty()) {
				// Strings that matched no stored row are resolved by querying the parent data
				// source directly.
				parentSelectResult.addAll(getParentItemsByValues(parentInput.getDbOptions(), freeValues));
			}
			return parentSelectResult;
		}

		private SValue getParentMultichoiceValue() {
			String parentMultichoiceId = getControl().getDbOptions().getParentMultipleInputId();
			// The parent's value is read from the form manager's current value by control id. It
			// may be null.
			return SnappiiApplication.getFormManager().getCurrentValue().getValueByControlId(parentMultichoiceId);
		}

		/**
		 * Queries the parent data source with its own filter, AND-combined with (field = v1 OR
		 * field = v2 ...). On failure it logs and returns an empty list.
		 */
		private Collection<DatasourceItem> getParentItemsByValues(ChoiceFromDBOptions parentDbOptions, List<String> freeValues) {

			List<WhereItem> parentSearchItems = new ArrayList<WhereItem>();
			ParsingUtils.ServerSearchConditions parentSearchFilter = parentDbOptions.getServerSearchOptions().replaceVariables();
			parentSearchItems.addAll(parentSearchFilter.whereItems);

			DataField parentField = SnappiiApplication.getConfig().getDataSourceById(parentDbOptions.getDataSourceId()).getFieldById(parentDbOptions.getFieldId());

			parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
			for (String key : freeValues) {
				WhereItem searchItem = new WhereItem(parentField, AdvancedSearchCondition.EQUALS, key, "OR");
				parentSearchItems.add(searchItem);
			}
			parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

			SelectDataQuery parentSearchQuery = new SelectDataQuery();
			parentSearchQuery.setWhereItems(parentSearchItems);
			parentSearchQuery.setRequestParams(parentSearchFilter.requestParams);
			parentSearchQuery.setDataSourceId(parentDbOptions.getDataSourceId());
			parentSearchQuery.setSortOptions(parentDbOptions.getSortOptions());
			parentSearchQuery.setPageSize(Integer.MAX_VALUE);

			List<DatasourceItem> items;
			try {
				// selectSync blocks the calling thread until the parent rows are returned.
				DataSourceSelectResult parentSelectResult = DataSourceManager.getInstance().selectSync(parentSearchQuery);
				items = parentSelectResult.getItems();
			} catch (Exception e) {
				Log.e(TAG, "Cannot select from parent", e);
				items = Collections.emptyList();
			}
			return items;
		}

		/**
		 * Detaches the listener, hides the inline spinner and dismisses any progress dialog.
		 */
		private void cancelDataLoading() {
			dataSourceAdapter.setListener(null);
			getParentView().showInternalProgress(false);
			if (dialog != null) {
				dialog.dismiss();
			}
        }

		@Override
		public void onCacheReset(DataSourceAdapter dataSourceAdapter) {

		}

		@Override
		public void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter) {
			// Background loads show the inline spinner. User loads show a cancelable progress
			// dialog, and cancelling it detaches the listener so no choice dialog appears.
			if (isAutoLoading) {
				getParentView().showInternalProgress(true);
			} else {
				try {
					dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true, true,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// This is the adapter passed to the callback, which shadows
									// the field.
									dataSourceAdapter.setListener(null);
								}
							});
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}

		}

		@Override
		public void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems) {
			final List<String> data = new ArrayList<String>();
			final List<DatasourceItem> items = new ArrayList<DatasourceItem>();
			int totalCount = dataSourceAdapter.getCurrentCount();
			final String boundFieldId = getControl().getDbOptions().getFieldId();
			// With no bound field the list is empty. A user load still opens an empty dialog; a
			// background load just stops the spinner.
			if (StringUtils.isEmpty(boundFieldId) || "_nodata_".equals(boundFieldId)) {
				Log.e(TAG, "Empty bound fieldId. Can't show any data");
				if (!isAutoLoading) {
					showChoiceDialog(data, getControl());
					try {
						dialog.dismiss();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				} else {
					getParentView().showInternalProgress(false);
				}
			} else {

				// Builds the parallel lists data and items, skipping rows without the bound field,
				// so index i is the same row in both and in the checks.
				for (int i = 0; i < totalCount; i++) {
					SValue sValue = dataSourceAdapter.getItem(i).getValues().get(boundFieldId);
					if (sValue != null) {
						data.add(sValue.getTextValue());
						items.add(dataSourceAdapter.getItem(i));
					}
				}
				// Background pick: the first checked position is kept, or the first row if none is
				// checked. For example, checks {0:false, 1:true} over ["A","B","C"] select "B";
				// with no true entry, indexOfValue gives -1 and "A" is chosen.
				if (isAutoLoading) {
					List<String> selectedItems = new ArrayList<String>();
					List<DatasourceItem> datasourceItems = getCheckedDSItems(items, getCheckedItemIds());
					if (!data.isEmpty()) {
						int selectedIndex = getCheckedItemIds().indexOfValue(true);
						if (selectedIndex < 0 || selectedIndex >= data.size()) {
							selectedIndex = 0;
						}
						selectedItems.add(data.get(selectedIndex));
						// The chosen row is added to the checked rows unless it is already there.
						if (datasourceItems.isEmpty() || !datasourceItems.contains(items.get(selectedIndex))) {
							datasourceItems.add(items.get(selectedIndex));
						}
					} else {
						// If no rows loaded, the checks are cleared and the value becomes empty.
						getCheckedItemIds().clear();
					}
					SListValue value = getParentView().getValue();
					value.setDataSourceItems(datasourceItems);
					// The value's strings are rebuilt from the rows' raw bound-field values.
					value.setData(getSelectedItemsFromDSItems(datasourceItems, boundFieldId));
					value.setEmpty(selectedItems.isEmpty());
					getParentView().setValue(value);
					checkItems(selectedItems);
					getParentView().showInternalProgress(false);
				} else {
					// The choice dialog opens first, then the progress dialog is dismissed.
					showChoiceDialog(data, getControl());
					try {
						dialog.dismiss();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				}
			}
		}

		@Override
		public void onDataLoadingError(Exception e) {
			if (isAutoLoading) {
				getParentView().showInternalProgress(false);
			} else {
				try {
					dialog.dismiss();
				} catch (Exception e1) {
					Log.e(TAG, e.toString(), e1);
				}
				String message = e.getMessage();
				// An exception with no message falls back to the localised no-connection text.
				if (StringUtils.isEmpty(message)) {
					message = Utils.getLocalString("noInternetConnection", "No internet connection");
				}
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * The passed strings serve only for the empty flag. The rows come from the adapter through
		 * the checked positions stored just before by the OK handler.
		 */
		protected void onItemsSelected(List<String> selectedItems) {
			SListValue value = getParentView().getValue();
			value.setDataSourceItems(getDSItemsFromAdapter());
			value.setData(getSelectedItemsFromDSItems(value.getDataSourceItems(), getControl().getDbOptions().getFieldId()));
			value.setEmpty(selectedItems.isEmpty());
			getParentView().setValue(value);
		}

		protected List<String> getCheckedItems(List<String> data, SparseBooleanArray booleanArray) {
			List<String> result = new ArrayList<String>();
			if (booleanArray != null) {
				for (int i = 0; i < data.size(); i++) {
					if (booleanArray.get(i)) {
						result.add(data.get(i));
					}
				}
			}
			return result;
		}

		private List<String> getSelectedItemsFromDSItems(List<DatasourceItem> data, String fieldName) {
			List<String> result = new ArrayList<String>();
			for (DatasourceItem item : data) {
				result.add(item.getRawValues().get(fieldName));
			}
			return result;
		}

		/**
		 * Uses the same bound-field filter as onDataLoaded, so positions line up with the dialog
		 * rows.
		 */
		private List<DatasourceItem> getDSItemsFromAdapter() {
			List<DatasourceItem> items = new ArrayList<DatasourceItem>();
			for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
				if (hasBoundField(dataSourceAdapter.getItem(i))) {
					items.add(dataSourceAdapter.getItem(i));
				}
			}
			return getCheckedDSItems(items, getCheckedItemIds());
		}

		private boolean hasBoundField(DatasourceItem item) {
			return item.getValues().get(getControl().getDbOptions().getFieldId()) != null;
		}

		/**
		 * Same position mapping as getCheckedItems, but applied to rows instead of strings.
		 */
		private List<DatasourceItem> getCheckedDSItems(List<DatasourceItem> data, SparseBooleanArray booleanArray) {
			List<DatasourceItem> result = new ArrayList<DatasourceItem>();
			if (booleanArray != null) {
				for (int i = 0; i < data.size(); i++) {
					if (booleanArray.get(i)) {
						result.add(data.get(i));
					}
				}
			}
			return result;
		}
	}

	/**
	 * The constructor leaves the view unconfigured; createView sets it up and calls init.
	 */
	public SMultiChoiceView(Context context) {
		super(context);
	}

	private SButtonListener sButtonListener;

	/**
	 * Created in init; null before init runs.
	 */
	private ChoicesSourceImpl choiceSourceImpl;

	private SparseBooleanArray booleanArray = new SparseBooleanArray();
	/**
	 * The DUMMY default means the listener is never null.
	 */
	private SViewListener sViewListener = SViewListener.DUMMY;
	/**
	 * Null until setValue first runs.
	 */
	private SListValue value;

	private boolean required = false;

	/**
	 * Adds the hidden spinner, applies the config's hint, font and required flag, then creates the
	 * strategy. It needs controlId and requestor already set.
	 */
	public void init() {
		progressBar = new ProgressBar(getContext());
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((LinearLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		progressBar.setVisibility(GONE);
		beforeTextGroup.addView(progressBar);

		control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControlId());

		if (StringUtils.isNotBlank(control.getPlaceHolder()))
			setHint(control.getPlaceHolder());


		setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
				StylingUtils.getStyleByName(control.getCustomFontStyle()));

		setOnClickListener(this);

		setRequired(control.isRequired());

		choiceSourceImpl = ChoiceSourceFactory.getChoiceSourceImpl(getContext(), control, SMultiChoiceView.this, requestor);


	}

	public static SView createView(Context context, MultipleChoiceList input, NewSnappiiRequestor requestor) {
		SMultiChoiceView view = new SMultiChoiceView(context);
		view.setControlId(input.getControlId());
		view.setRequestor(requestor);
		// The field is not focusable, so tapping it goes to the click listener instead of opening
		// the keyboard.
		view.setFocusable(false);
		view.setFrame(input.getFrame());
		view.init();
		view.setOnClickListener(view);


		return view;
	}


	@Override
	public void onClick(View v) {
		// Clicks are ignored while the view is disabled or when no button listener is set.
		if (isEnabled() && sButtonListener != null) {
			sButtonListener.onSButtonClick(this);
		}
	}

	public void showChoicesDialog() {
		MultipleChoiceList control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControlId());
		// The static strategy lists these options; the data-source strategy ignores them and loads
		// its own.
		getImplementation().showDialog(control.getOptions());

	}

	private ChoicesSourceImpl getImplementation() {
		return choiceSourceImpl;
	}


	@Override
	public void setSButtonClickListener(SButtonListener sButtonListener) {
		this.sButtonListener = sButtonListener;
	}

	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;

	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	public SListValue getValue() {
		return this.value;
	}

	private boolean isAutoLoading = false;

	@Override
	public void setValue(SListValue value) {

		if (isAutoLoading
				&& this.value != null && value != null
				&& value.getData() != this.value.getData()) {
			getImplementation().cancelLoading();
		}
		// The view stores the clone made for this control id rather than the caller's object.
		this.value = value.clone(getControlId());


		// For example, ["A","B"] with delimiter ", " shows "A, B".
		setText(StringUtils.join(this.value.getData(), control.getDelimiter()));

		// Strings not yet in the options are added, so the static list can show them and check
		// them.
		addSaveOptions(this.value.getData());

		// Resyncs the checked positions with the new data.
		getImplementation().checkItems(this.value.getData());
		refreshInstructions();
		if (sViewListener.wantReceive()) {
			sViewListener.onValueChanged(this);
		}

	}

	/**
	 * Shows the error only for a required control whose value is null or empty.
	 */
	private void refreshInstructions() {
		InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
		if (instructionsPresenter != null) {
			if (control.isRequired() && (getValue() == null || getValue().isEmpty())) {
				instructionsPresenter.showError();
			} else {
				instructionsPresenter.hideError();
			}
		}
	}

	/**
	 * Returns early only for data-source lists that don't allow added options. Otherwise each
	 * missing string is appended once, and existing ones are skipped.
	 */
	private void addSaveOptions(List<String> data) {
		if (!control.isAllowAddOptions() && control.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
			return;
		}
		for (String saveOption : data) {
			if (!control.getOptions().contains(saveOption)) {
				control.getOptions().add(saveOption);
			}
		}
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	/**
	 * An empty clone goes through setValue so the text, checks, instructions and listener all
	 * update.
	 */
	@Override
	public void clear() {
		SListValue v = getValue();
		SListValue clearedValue = v.clone(getControlId());
		clearedValue.setEmpty(true);
		clearedValue.getData().clear();
		setValue(clearedValue);
	}

	@Override
	public void setSViewListener(SViewListener sViewListener) {
		this.sViewListener = sViewListener;
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);
	}

	public void setRequestor(NewSnappiiRequestor requestor) {
		this.requestor = requestor;
	}

	/**
	 * Does nothing unless the view is VISIBLE. While the spinner runs the hint is blanked, and it
	 * is restored from the config afterwards.
	 */
	private void showInternalProgress(boolean isShow) {
		if (getVisibility() == VISIBLE) {
			if (isShow) {
				this.progressBar.setVisibility(VISIBLE);
				this.setHint("");
			} else {
				MultipleChoiceList control = (MultipleChoiceList)
						SnappiiApplication.getConfig().getControlById(controlId);
				this.progressBar.setVisibility(GONE);
				this.setHint(control.getPlaceHolder());
			}
		}
	}

	@Override
	public void refresh() {

		// The strategy refreshes when the listener wants changes or when there is no selection.
		// The static strategy's refresh does nothing.
		if (sViewListener.wantReceive() || this.value == null || this.value.isEmpty()
				|| this.value.getData().isEmpty()) {
			getImplementation().refresh();
		}
	}

	@Override
	public void setUserInputListener(UserInputListener listener) {
		this.listener = listener;
	}
}
