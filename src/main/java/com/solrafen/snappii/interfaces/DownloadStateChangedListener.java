/*
 * Callback pair for a download starting and finishing, with cancellation flagged.
 */
package com.solrafen.snappii.interfaces;

public interface DownloadStateChangedListener {
	public void downloadStarted();
	public void downloadFinished(boolean canceled);
}
