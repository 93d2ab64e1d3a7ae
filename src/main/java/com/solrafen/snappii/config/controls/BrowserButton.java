/*
 * Holds a web-content control's settings: a URL, inline HTML, field ids for either, a zip file URL
 * with a code source and index path, a type string, and new-tab and file-download flags, all set
 * through setters. Both constructors fetch the file manager from the application singleton, so
 * SnappiiApplication must exist before either runs. The static helpers find a BrowserButton either
 * as the control itself or as the only child of a wrapping control.
 */
package com.solrafen.snappii.config.controls;

import android.app.Activity;
import android.webkit.WebView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;

import java.util.HashMap;

public class BrowserButton extends SnappiiButton {
	@SuppressWarnings("unused")
	private static final String TAG = BrowserButton.class.getName();
	
	/**
	 * The string settings start as empty strings rather than null.
	 */
	private String url = "";
	private String html = "";
	private String urlFieldId = "";
	private String htmlFieldId = "";
	private String zipFileUrl = "";
	private String codeSource = "";
	private String indexPath = "";
	private String type = "";
	private boolean newWebTab;
	private boolean fileDownload;
	
	private Activity parentActivity = null;
	private WebView webView = null;
	private FileManager fileManager;
	private HashMap<String, String> data = null;

	public BrowserButton(SnappiiButton button) {
		super(button);
		fileManager = SnappiiApplication.getInstance().getFileManager();

	}

	/**
	 * Builds a control with only its id set; every other setting keeps its default.
	 */
	public BrowserButton(String controlId) {
		setControlId(controlId);
		fileManager = SnappiiApplication.getInstance().getFileManager();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHtml() {
		return html;
	}

	public void setUrlFieldId(String urlFieldId) {
		this.urlFieldId = urlFieldId;
	}

	public String getUrlFieldId() {
		return urlFieldId;
	}

	public void setHtmlFieldId(String htmlFieldId) {
		this.htmlFieldId = htmlFieldId;
	}

	public String getHtmlFieldId() {
		return htmlFieldId;
	}

	public String getZipFileUrl() {
		return zipFileUrl;
	}

	public void setZipFileUrl(String zipFileUrl) {
		this.zipFileUrl = zipFileUrl;
	}

	public String getCodeSource() {
		return codeSource;
	}

	public void setCodeSource(String codeSource) {
		this.codeSource = codeSource;
	}

	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isNewWebTab() {
		return newWebTab;
	}

	public void setNewWebTab(boolean newWebTab) {
		this.newWebTab = newWebTab;
	}

	public boolean isFileDownload() {
		return fileDownload;
	}

	public void setFileDownload(boolean fileDownload) {
		this.fileDownload = fileDownload;
	}
	
	/**
	 * Returns the control itself if it is a BrowserButton, otherwise its child when there is
	 * exactly one child and it is a BrowserButton. No children, two or more children, or a
	 * non-browser child give null. A null control throws at getControls.
	 */
	public static BrowserButton getBrowserControl(Control control) {
		if (control instanceof BrowserButton) {
			return (BrowserButton) control;
		}
		if (control.getControls() != null && control.getControls().size() == 1 &&
				control.getControls().get(0) instanceof BrowserButton) {
			return (BrowserButton) control.getControls().get(0);
		}
		return null;
	}
	
	/**
	 * True exactly when getBrowserControl finds one, so the same one-child rule applies.
	 */
	public static boolean isBrowserControl(Control control) {
		return getBrowserControl(control) != null;
	}
	
	
}
