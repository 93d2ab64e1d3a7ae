/*
 * Scans a form's values for filled-in PDF forms and, for each one, rewrites its text fields,
 * uploads the PDF if it is still local, submits it and collects any returned reports. run() drives
 * preparePdfFormValue() and turns any exception into a failed action result, so the first failing
 * PDF stops the rest. Field values and the PDF path are changed in place on the SPdfFormValue, so
 * values handled before a failure stay rewritten. Reports gathered along the way are exposed
 * through hasReports() and getReports().
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.google.gson.JsonArray;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.ServerErrorActionResult;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Loops through the values to find any PDF forms within a form. If there are, it will loop through the Fields within the PDF form.
 * - In text fields, every %%path%% tag is uploaded if needed and replaced with the resulting url
 * - The PDF itself is uploaded if it is still local, then the form is submitted and its reports are collected
 */

class PreparePdfTask extends FormPrepareTask {

	public static final String TAG = PreparePdfTask.class.getSimpleName();

	/**
	 * Set only when reports were parsed for a PdfFormControl; it stays true even if the parsed
	 * list was empty.
	 */
	boolean hasReports = false;
	boolean hasPreview = false;
	private List<SharedReport> reports = new ArrayList<SharedReport>();

	public PreparePdfTask(SFormValue formValue, UploadProgressListener uploadProgressListener, boolean hasPreview) {
		super(formValue, uploadProgressListener);
		this.hasPreview = hasPreview;
	}

	/**
	 * Returns true as soon as any value is an SPdfFormValue, even an empty one or one with a blank
	 * path, which preparePdfFormValue later skips.
	 */
	static boolean needPrepare(SFormValue formValue) {
		boolean needPrepare = false;
		for (SValue value : formValue.getValues()) {
			if (value instanceof SPdfFormValue) {
				needPrepare = true;
				break;
			}
		}
		return needPrepare;
	}

	@Override
	public void run() {
		// An SnappiiApiException gets a ServerErrorActionResult built from it; every other
		// exception gets a plain failed ActionResult.
		try {
			preparePdfFormValue();
			setSuccessfullyFinished(true);

		} catch (SnappiiApiException sEx) {

			Log.e(TAG, sEx.getMessage(), sEx);
			setSuccessfullyFinished(false);
			ServerErrorActionResult serverErrorActionResult = new ServerErrorActionResult(sEx);
			serverErrorActionResult.setSuccess(false);
			setActionResult(serverErrorActionResult);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			setSuccessfullyFinished(false);
			ActionResult actionResult = new ActionResult();
			actionResult.setSuccess(false);
			setActionResult(actionResult);
		}
	}

	@Override
	public boolean hasReports() {
		return hasReports;
	}

	@Override
	public List<SharedReport> getReports() {
		return reports;
	}

	private void preparePdfFormValue() throws Exception {
		for (SValue value : getFormValue().getValues()) {
			// Only PDF values that are non-empty and have a non-blank path are processed.
			if (value instanceof SPdfFormValue && !value.isEmpty() && StringUtils.isNotBlank(((SPdfFormValue) value).getPath())) {

				// The reluctant match makes "%%a.jpg%% and %%b.jpg%%" yield two tags, "a.jpg" and
				// "b.jpg", rather than one spanning both.
				Pattern FIND_TAGS = Pattern.compile("%%(.*?)%%");
				SPdfFormValue pdfFormValue = (SPdfFormValue) value;

				JsonArray data = new JsonArray();
				for (PdfField pdfField : pdfFormValue.getPdfFormFields()) {

					// Only these three field types have their tags replaced; every field,
					// rewritten or not, is still added to data below.
					if (pdfField.itemType == FieldType.STATIC_TEXT || pdfField.itemType == FieldType.TEXT || pdfField.itemType == FieldType.TEXT_IMAGE) {
						String input = pdfField.value;
						Matcher m = FIND_TAGS.matcher(input);
						StringBuffer sb = new StringBuffer();
						while (m.find()) {
							String url = m.group(1);
							// Each tag's inner text is treated as an image path, and the string
							// uploadIfNeeded returns replaces the whole %%...%% tag.
							String remoteUrl = uploadIfNeeded(url, pdfFormValue.getControlId(), ContentType.IMAGE);
							m.appendReplacement(sb, remoteUrl);
						}
						// Copies the text after the last tag; without it, anything following the
						// final match would be dropped from the field.
						m.appendTail(sb);
						pdfField.value = sb.toString();

					}

					data.add(pdfField.toJson());
				}

				// A path such as "/sdcard/x.pdf" is uploaded, while one starting with "http" is
				// already remote and is left as is.
				if (needToUploadFile(pdfFormValue.getPath())) {
					String pdfUrl = uploadIfNeeded(pdfFormValue.getPath(), pdfFormValue.getControlId(), ContentType.PDF_REPORT);
					pdfFormValue.setPath(pdfUrl);
				}

				String formId = pdfFormValue.getControlId();

				// When the control is not a PdfFormControl, the form is submitted with an empty
				// form id.
				if (!(SnappiiApplication.getConfig().getControlById(pdfFormValue.getControlId()) instanceof PdfFormControl)) {
					formId = "";
				}

				SyncCallResult callResult = getRequestor().submitPdfForm(formId, pdfFormValue.getPath(), data, null);
				if (callResult.hasError()) {
					// Aborts this and all later PDFs; run() catches the exception and marks the
					// task as failed.
					throw callResult.exception;
				}
				String reportPath = JsonResponseParser.parseUrlFromPdfSubmitResult(callResult.validResponse);

				// The value's path now points at the report URL from the submit response,
				// replacing the uploaded PDF URL.
				pdfFormValue.setPath(reportPath);

				if (SnappiiApplication.getConfig().getControlById(pdfFormValue.getControlId()) instanceof PdfFormControl) {
					List<SharedReport> pdfFormReports = JsonResponseParser.parseShareReportResponse(callResult.validResponse);
					for (SharedReport rep : pdfFormReports) {
						// Each report is tagged with the control id so it can be matched back to
						// its form.
						rep.formId =  pdfFormValue.getControlId();
					}
					reports.addAll(pdfFormReports);
					hasReports = true;
				}

			}
		}
	}

	private boolean needToUploadFile(String path) {
		return StringUtils.isNotEmpty(path) && !path.startsWith("http");
	}
}
