/*
 * Handles the button of a data upload control by offering two file sources. execute shows the
 * choice only when the form holds a non-empty SDataUploadValue for the control and the view is an
 * SDataUploadInputView. Item 0 sends an ACTION_GET_CONTENT chooser whose result comes back through
 * a request code from ActivityResultBus. Item 1 opens an in-app FileDialog that stores the picked
 * path in the value and asks the view to upload it. For XLS documents both sources narrow to .xlsx
 * files; otherwise any file is allowed.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.FileDialog;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;

/**
 * Click Listener for Button of DataUpload Control
 */
public class DataUploadButtonListener implements Executor {

	private Context context;
	private SView view;
	/**
	 * Only the id is kept; it keys both the value lookup and the result bundle.
	 */
	private String controlId;
	private SFormValue formValue;

	public DataUploadButtonListener(Context context, SView view, Control control, SFormValue formValue) {
		this.context = context;
		this.view = view;
		this.controlId = control.getControlId();
		this.formValue = formValue;
	}

	@Override
	public void execute() {

		// Each failed check ends with nothing shown: no form value, no value for the id, an empty
		// value, a value of another type, or a view of another type.
		if (formValue != null) {
			SValue sValue = formValue.getValueByControlId(controlId);
			if (sValue != null && !sValue.isEmpty() && sValue instanceof SDataUploadValue) {
				if (view instanceof SDataUploadInputView) {
					showChooseSourceDialog((SDataUploadValue) sValue, (SDataUploadInputView) view);
				}
			}
		}
	}

	private void showChooseSourceDialog(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Positions follow actionName: 0 is another app and 1 is local storage; a tap on
				// either item also closes the list.
				switch (item) {
				case 0:
					sendIntent(sValue);
					break;
				case 1:
					showLocalFileDialog(sValue, dataUploadInputView);
					break;
				default:
					break;
				}
			}
		};

		new AlertDialog.Builder(context).setItems(actionName, listener)
				.setCancelable(true)
				.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.create()
				.show();
	}

	private void sendIntent(SDataUploadValue sValue) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(getMimeType(sValue));

		SBundle sBundle = new SBundle(controlId);

		// Records which source was used in the bundle tied to this request.
		sBundle.getBundle().putString("activityResultDocumentType", "SelectFromAnotherApp");

		// Wrapping the intent in a chooser shows the app picker each time instead of reusing a
		// default app.
		Intent target = Intent.createChooser(intent, Utils.getLocalString("ExcelFileOpenedUsing", "Excel file opened using"));
		// Generated after the bundle is tagged, so the registered bundle carries the source; the
		// context must be a TabBottomAppActivity for the cast below.
		int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
		((TabBottomAppActivity) context).startActivityForResult(target, requestCode);
	}

	private void showLocalFileDialog(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
		File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
		FileDialog fileDialog = new FileDialog((Activity) context, mPath);
		// The path is stored before uploadFile is called, so the view uploads the file that was
		// just picked.
		fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
			@Override
			public void fileSelected(File file) {
				sValue.setLoadedPath(file.getPath());
				dataUploadInputView.uploadFile();
			}
		});
		// Only files that match the mask are listed, and a directory cannot be returned as the
		// choice.
		fileDialog.setFileEndsWith(getFileMask(sValue));
		fileDialog.setSelectDirectoryOption(false);
		fileDialog.showDialog();
	}

	/**
	 * Built once when the class loads, so the labels use the strings available at that time; the
	 * order must match the switch cases in showChooseSourceDialog.
	 */
	private static final String[] actionName = {
			Utils.getLocalString("SelectFromAnotherApp", "Select from another app"),
			Utils.getLocalString("SelectFromLocalStorage", "Select from local storage")};

	private String getMimeType(SDataUploadValue value) {
		return value.getDocumentType() == FileUploadInput.DocumentType.XLS ?
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "*/*";
	}

	/**
	 * Same split as getMimeType, given as a file-name mask for FileDialog.
	 */
	private String getFileMask(SDataUploadValue value) {
		return value.getDocumentType() == FileUploadInput.DocumentType.XLS ? "*.xlsx" : "*.*";
	}

}
