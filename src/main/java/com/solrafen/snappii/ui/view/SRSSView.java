/*
 * Shows the items of an RSS feed as a list and opens a tapped item's link in a web view form.
 * setValue stores the value, notifies the listener if it wants values, then runs DownloadRSS with
 * the value's text as the feed URL. DownloadRSS shows a progress dialog and fetches and parses the
 * feed off the main thread. Back on the main thread it installs an adapter over the items or warns
 * when none arrived. An item click reads the clicked RssItem from the adapter and pushes a new
 * form holding a web view value for its link.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.rssfeeds.RSS;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.ui.adapters.RSSArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SWebViewValue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SRSSView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = SRSSView.class.getName();

    private SValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private String controlId;
    private SnappiiFrame frame;

    @SuppressWarnings("UnusedDeclaration")
    public SRSSView(Context context, String controlId) {
        super(context);
        // The control is looked up in the app configuration by id only to take its frame.
        Control control = SnappiiApplication.getConfig().getControlById(controlId);
        this.controlId = controlId;
        frame = control.getFrame();
        // listeners
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds RssItem objects, so the clicked position maps straight to a feed item.
        RssItem rss = (RssItem) getAdapter().getItem(position);
        SWebViewValue webViewValue = new SWebViewValue();
        webViewValue.setControlId("web-item");
        webViewValue.setUrl(rss.getLink());
        // The new form is keyed by this view's control id and holds one web view value with the
        // fixed id "web-item", whose URL is the item's link.
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(webViewValue);
        SnappiiApplication.getFormManager().pushForm(formValue);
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
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // The listener is told before the download starts, so it sees the new value while the list
        // still shows the old items.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }

        SRSSView.DownloadRSS rssDownloader = new SRSSView.DownloadRSS();
        // A new task is created on every call because an AsyncTask instance can be executed only
        // once.
        rssDownloader.execute(value.getTextValue());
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
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    private class DownloadRSS extends AsyncTask<String, Void, RssItem[]> {

        /**
         * url is kept from doInBackground so that the warning in onPostExecute can name the feed
         * that was requested.
         */
        private ProgressDialog dialog;
        private String url;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A failure to show the dialog is only logged and the download still runs; the later
            // dismiss also tolerates a missing dialog.
            try {
                dialog = ProgressDialog.show(SRSSView.this.getContext(), "",
                        Utils.getLocalString("loadingLabel"), true);
            } catch (Exception ex) {
                Log.w(TAG, ex.toString());
            }
        }

        protected RssItem[] doInBackground(String... params) {
            try {
                url = params[0];
                OkHttpClient client = HttpClientFactory.createHttpClient();
                Request request = new Request.Builder()
                        .get()
                        .url(url)
                        .build();
                final Response response = client.newCall(request).execute();
                // A non-success HTTP status falls through to return null, which is the same result
                // a network or parse exception gives.
                if (response.isSuccessful()) {
                    RSS rssFeed = new RSS();
                    rssFeed.parse(response.body().byteStream());
                    return rssFeed.getChannel().getItems();
                }
            } catch (Exception e) {
                Log.e(TAG, "On Download RSS error.", e);
            }
            return null;
        }


        @Override
        protected void onPostExecute(RssItem[] result) {
            try {
                // A null result leaves the previous adapter in place, while an empty array still
                // installs an empty adapter.
                if (result != null) {
                    RSSArrayAdapter adapter = new RSSArrayAdapter(SRSSView.this.getContext(), result);
                    SRSSView.this.setAdapter(adapter);
                }
                // Both a null and an empty result show the warning, whose message ends with the
                // URL that was requested.
                if (result == null || result.length == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(SRSSView.this.getContext()).create();
                    alertDialog.setTitle("Warning");
                    alertDialog.setMessage(Utils.getLocalString("rssLoadingError") + " " + url);
                    alertDialog.show();
                }

            } catch (Exception ex) {
                Log.e(TAG, "On Download RSS post execute error.", ex);
            } finally {
                try {
                    // Dismissal sits in finally so the progress dialog closes even when building
                    // the adapter or the alert throws.
                    dialog.dismiss();
                } catch (Exception ex) {
                    Log.w(TAG, ex.toString());
                }
            }
        }
    }
}
