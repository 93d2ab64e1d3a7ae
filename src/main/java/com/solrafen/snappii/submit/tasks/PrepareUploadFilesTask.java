/*
 * Uploads local media referenced by a form's values and replaces each path with the string that
 * uploadIfNeeded returns. File values, video thumbnails and the values inside every table-input
 * row are handled, with rows walked recursively. Any exception marks the task as failed, but paths
 * already replaced before it stay changed.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

class PrepareUploadFilesTask extends FormPrepareTask {

	public PrepareUploadFilesTask(SFormValue formValue, UploadProgressListener uploadProgressListener) {
		super(formValue, uploadProgressListener);
	}

	@Override
	public void run() {
		try {
			uploadFiles(getFormValue().getValues());
			setSuccessfullyFinished(true);
		} catch (final Exception ex) {
			ActionResult result = new ActionResult();
			Log.e(TAG, ex.getMessage(), ex);
			result.setSuccess(false);
			setSuccessfullyFinished(false);
			setActionResult(result);
		}
	}

	/**
	 * Recurses through table rows, so nested file values are uploaded the same way as top-level
	 * ones.
	 */
	private void uploadFiles(Collection<SValue> sValues) throws IOException {
		for (SValue sValue : sValues) {
			if (sValue instanceof SFileValue && !sValue.isEmpty()) {
				SFileValue sFileValue = (SFileValue) sValue;
				String path = sFileValue.getPath();
				ContentType type = getContentTypeForValue(sFileValue);
				String url = uploadIfNeeded(path, sFileValue.getControlId(), type);
				sFileValue.setPath(url);
			}

			// A video thumbnail is uploaded as an image whenever it is set, independently of the
			// isEmpty check above.
			if (sValue instanceof SVideoValue) {
				SVideoValue sVideoValue = (SVideoValue) sValue;
				if (StringUtils.isNotEmpty(sVideoValue.getThumbnail())) {
					String thumbnailUrl = uploadIfNeeded(sVideoValue.getThumbnail(), sVideoValue.getControlId(), ContentType.IMAGE);
					sVideoValue.setThumbnail(thumbnailUrl);
				}
			}
			if (sValue instanceof STableInputValue) {
				STableInputValue tableInputValue = (STableInputValue) sValue;
				for (SFormValue row : tableInputValue.getRows()) {
					uploadFiles(row.getValues());
				}
			}
		}
	}

	/**
	 * The first matching type wins, so an SDocumentValue is uploaded as PDF_REPORT, and any other
	 * file value becomes UNKNOWN.
	 */
	private ContentType getContentTypeForValue(SFileValue value) {
		return (value instanceof SImageValue) ? ContentType.IMAGE
				: (value instanceof SAudioValue) ? ContentType.AUDIO
				: (value instanceof SVideoValue) ? ContentType.VIDEO
				: (value instanceof SDocumentValue) ? ContentType.PDF_REPORT
				: ContentType.UNKNOWN;
	}
}
