/*
 * Hosts one configured screen control as a web view and loads what its value selects: an unpacked
 * HTML bundle stored on the device, a remote page, a PDF shown through a hosted viewer, or inline
 * HTML. The constructor reads the control's frame from the app config and applies fixed settings.
 * setValue is the entry point: for bundles it shows the stored copy or starts a download,
 * otherwise it calls startBrowser. startBrowser installs the progress dialog, chrome client,
 * JavaScript bridge, download handling and navigation rules, then loads the content. The bridge
 * named SnappiiDroid stays exposed only while navigation targets the host recorded in homeHost,
 * and value must be set before any loading method runs, since each one reads it.
 */
package com.solrafen.snappii.ui.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.api.JsApi;
import com.solrafen.snappii.asynctask.FileDownloadTask;
import com.solrafen.snappii.asynctask.HTMLBundleDownloader;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SWebViewValue;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SWebView extends WebView implements ActivityLifecycleListener, BackButtonListener, SView<SWebViewValue>, WaitActivityResult {
    private static final String TAG = SWebView.class.getSimpleName();

    private SWebViewValue value;
    private String controlId;
    private SnappiiFrame frame;
    /**
     * When true, the next setValue only stores the value and resets this flag, loading nothing.
     */
    private boolean isJsApiResume;
    private JsApi jsApi;
    /**
     * Host of the last URL that startBrowser loaded, or empty. A null host counts as empty, so
     * after a bundle's file URL is loaded, other host-less file URLs also match it in
     * exposeBridgeTo.
     */
    private String homeHost = "";
    /**
     * Replaced on each startBrowser call and set back to null when dismissed.
     */
    ProgressDialog progressDialog;

    public SWebView(Context context, String controlId) {
        super(context);
        init(context, controlId);
    }

    /**
     * Looks up the control by id in the app config, so an id with no control there fails here. The
     * first web view client only adjusts the bridge on navigation, and it stays in place when the
     * value asks for a new web tab, because startBrowser then skips its own client.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context, String controlId) {
        this.controlId = controlId;
        Control control = SnappiiApplication.getConfig().getControlById(controlId);

        frame = control.getFrame();
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = getSettings();

        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkLoads(false);
        settings.setBlockNetworkImage(false);
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setWebChromeClient(new WebChromeClient());
        getSettings().setPluginState(WebSettings.PluginState.ON);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                exposeBridgeTo(url);
                return false;
            }
        });
        // Returning false lets the web view still handle the touch after the inner-scroll helper
        // has seen it.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewUtils.processInnerScroll(SWebView.this, event);
                return false;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        setPadding(0, 0, 0, 0);
        // 100 sets the starting zoom to 100 percent of the page's scale.
        setInitialScale(100);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (jsApi != null) {
            jsApi.unregisterListeners();
        }
    }

    /**
     * True when the local copy keyed by the bundle's zip URL is already on disk, so no download is
     * needed.
     */
    private boolean checkHTMLBundleExisting() {
        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
        File resultDir = fileManager.getFile(value.getZipFileUrl());
        return resultDir.exists();
    }

    public void showHtmlBundle() {
        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
        File resultFile = fileManager.getFile(value.getZipFileUrl());

        String url = Uri.fromFile(resultFile).toString() + "/" + value.getIndexPath();
        value.setUrl(url + "?user=" + URLEncoder.encode(Utils.getUserInfoInJSON()));
        startBrowser();
    }

    /**
     * Order matters: the bridge object must exist before any navigation callback calls
     * exposeBridgeTo, and the final load is posted last so it runs after all of this setup is in
     * place.
     */
    @SuppressLint("AddJavascriptInterface")
    private void startBrowser() {
        final WebSettings settings = getSettings();

        // Only the PDF-viewer mode has an offline path. It looks for a cached copy stored under
        // the PDF's URL with the "pdf" key.
        if (!value.isPDFViewer()) {
            Log.d(TAG, settings.getUserAgentString());
        } else if (!Utils.isConnected()) {
            final FileManager fileManager = new FileManager(getContext());
            final File resultFile = fileManager.getFile(value.getUrl(), "pdf");
            if (resultFile.exists()) {
                loadData("<HTML><BODY><h3>Tap to open file.</h3></BODY></HTML>", "text/html", "utf-8");
                // This listener replaces the one set in init and consumes every touch. Only a
                // finger lift opens the cached file in an external PDF viewer.
                setOnTouchListener(
                        new OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    FileManager fileManager = new FileManager(getContext());
                                    File resultFile = fileManager.getFile(value.getUrl(), "pdf");
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(resultFile), "application/pdf");
                                    v.getContext().startActivity(intent);
                                }
                                return true;
                            }
                        });
            } else {
                loadData("<HTML><BODY><h3>File not found.</h3></BODY></HTML>", "text/html", "utf-8");
            }
        }

        // Dismisses any dialog left by an earlier call before a new one is shown.
        removeProgressDialog();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(Utils.getLocalString("loadingLabel"));
        progressDialog.setCancelable(true);
        progressDialog.show();

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100, and at 100 the dialog is dismissed and the field
                // nulled. Later progress calls then reach a null dialog, and the catch absorbs
                // that.
                try {
                    progressDialog.setProgress(progress);
                    if (progress == 100) {
                        removeProgressDialog();
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (callback != null) {
                    callback.invoke(origin, hasLocationPermissions(), true);
                }
            }

            private boolean hasLocationPermissions() {
                PackageManager packageManager = getContext().getPackageManager();
                String packageName = getContext().getPackageName();
                return packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED ||
                        packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
            }
        });

        // Each call creates a new bridge object that works in the folder from getWorkFolder and
        // registers it under the same name, replacing the previous one.
        jsApi = new JsApi(getContext(), this, getWorkFolder());
        addJavascriptInterface(jsApi, "SnappiiDroid");

        setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                        long contentLength) {

                // Downloads the file, then offers a chooser of apps to view it. The MIME type is
                // looked up from the saved file's extension.
                new FileDownloadTask(getContext(), url, true) {
                    @Override
                    protected void onPostExecute(File resultFile) {
                        super.onPostExecute(resultFile);
                        final Uri fileUri = Uri.fromFile(resultFile);
                        Intent viewIntent = new Intent("android.intent.action.VIEW");
                        String fileExt = MimeTypeMap.getFileExtensionFromUrl(fileUri.getPath());
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                        viewIntent.setDataAndType(fileUri, mimeType);
                        context.startActivity(Intent.createChooser(viewIntent, ""));
                    }
                }.execute();
            }
        });

        if (!value.isNewWebTab()) {

            setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.v(TAG, "Started loading url: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.v(TAG, "Finished loading url: " + url);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                // Returning true stops the web view from loading the URL itself. Only mailto links
                // and market intent links take that path.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean overrideUrlLoading = false;
                    if (url.startsWith("mailto:")) {
                        Activity activity = ((Activity) getContext());
                        if (activity == null) {
                            return overrideUrlLoading;
                        } else {
                            overrideUrlLoading = true;

                            int queryPosition = url.indexOf('?');
                            // A mailto link may come without a query part
                            String to = queryPosition < 0 ? url.substring("mailto:".length())
                                    : url.substring("mailto:".length(), queryPosition);
                            String query = queryPosition < 0 ? "" : url.substring(queryPosition + 1);

                            String[] params = query.split("&");
                            Map<String, String> p = new HashMap<String, String>(params.length);
                            for (String param : params) {
                                // A parameter without "=" or with more than one "=" is stored with
                                // an empty value, because only an exact two-part split is decoded.
                                String[] split = param.split("=");
                                try {
                                    p.put(split[0], split.length == 2 ? URLDecoder.decode(split[1], "UTF-8") : "");
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }

                            Intent i = newEmailIntent(to, p.get("subject"), p.get("body"), p.get("cc"));
                            activity.startActivity(i);

                            // The mailto URL itself is never loaded. Reloading refreshes the
                            // current page after the mail app is launched.
                            view.reload();
                        }
                    } else if (url.startsWith("intent:") && url.contains("market")) {
                        // Such links are swallowed: loading is blocked and nothing is launched.
                        overrideUrlLoading = true;
                    } else {
                        // All other URLs load in this view once the bridge has been added or
                        // removed for their host.
                        exposeBridgeTo(url);
                    }
                    return overrideUrlLoading;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.e(TAG, "Error: " + errorCode + ", " + description + ", " + failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    Log.e(TAG, "Loading site with untrusted SSL certificate. " + error.toString());
                    Toast.makeText(view.getContext(), "Can't load page. Invalid certificate", Toast.LENGTH_LONG).show();
                }
            });
        }

        if (StringUtils.isNotBlank(value.getUrl())) {
            Uri uri;
            if (value.isPDFViewer()) {
                Log.d(TAG, "PDF: " + value.getUrl());
                uri = Uri.parse("https://docs.google.com/gview?embedded=true&url=" + value.getUrl());
            } else {
                Log.d(TAG, "URL: " + value.getUrl());
                uri = Uri.parse(value.getUrl());
                if (StringUtils.isEmpty(uri.getScheme())) {
                    uri = Uri.parse("http://" + value.getUrl());
                }
            }
            homeHost = StringUtils.defaultString(uri.getHost());
            final String url = uri.toString();
            Log.v(TAG, "Load url: " + url);
            // Posting queues the load on the view's message queue, so it runs after this method
            // returns rather than during setup.
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });

        } else if (StringUtils.isNotBlank(value.getHtml())) {
            Log.d(TAG, "HTML: " + value.getHtml());
            // The #CDATAOPEN and #CDATACLOSE placeholders are turned back into CDATA delimiters.
            // The asset base URL lets relative references resolve to the app's bundled assets.
            // homeHost is not changed in this branch.
            loadDataWithBaseURL("file:///android_asset/", value.getHtml().replace(
                            "#CDATAOPEN", "<![CDATA[").replace("#CDATACLOSE", "]]>"),
                "text/html", "utf-8", "");
        }
    }

    /**
     * The app's bridge is for the pages of the configured site alone: a page of another site
     * loads without it.
     */
    private void exposeBridgeTo(String url) {
        // Hosts are compared exactly, so a subdomain such as "m.example.com" does not match
        // "example.com".
        if (StringUtils.defaultString(Uri.parse(url).getHost()).equals(homeHost)) {
            addJavascriptInterface(jsApi, "SnappiiDroid");
        } else {
            removeJavascriptInterface("SnappiiDroid");
        }
    }

    private void removeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the content is taller than the view, the parent is asked not to take over the
        // gesture, so the web view can scroll itself. For example, height 800 with content 1200
        // and no padding gives true.
        if (checkIsScrollNeeded()) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean checkIsScrollNeeded() {
        return getHeight() < (getContentHeight() + getPaddingBottom() + getPaddingTop());
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        return false;
    }

    /**
     * Picks the bridge's working folder: the bundle folder for zip sources, or a folder keyed by
     * the URL or by the HTML text with the "_jsapi" key. It creates the folder if missing and
     * returns null when no source is set.
     */
    private File getWorkFolder() {
        File dir = null;
        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
        if("Zip file".equals(value.getCodeSource())) {
            dir = fileManager.getFile(value.getZipFileUrl());
        } else if (StringUtils.isNotBlank(value.getUrl())) {
            dir = fileManager.getFile(value.getUrl(),"_jsapi");
        } else if (StringUtils.isNotBlank(value.getHtml())) {
            dir = fileManager.getFile(value.getHtml(), "_jsapi");
        }
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Builds a send intent typed text/html. The body is converted from HTML to styled text, each
     * null part is left out, and cc is passed as a single string rather than an array.
     */
    private Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        if (address != null) {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
        }
        if (body != null) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        if (subject != null) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        if (cc != null) {
            intent.putExtra(android.content.Intent.EXTRA_CC, cc);
        }
        intent.setType("text/html");
        return intent;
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
    public SWebViewValue getValue() {
        return value;
    }

    @Override
    public void setValue(SWebViewValue value) {
        this.value = value;

        if (isJsApiResume) {
            isJsApiResume = false;
        } else if("Zip file".equals(value.getCodeSource())) {
            if (checkHTMLBundleExisting()) {
                showHtmlBundle();
            } else {
                if (Utils.isConnected()) {
                    HTMLBundleDownloader htmlBundleDownloader = new HTMLBundleDownloader(value.getZipFileUrl(), this);
                    htmlBundleDownloader.execute("");
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle(Utils.getLocalString("alertErrorTitle"));
                    alertDialog.setMessage("Can't download HTML bundle.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog.show();
                }
            }
        } else {
            startBrowser();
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

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public boolean onBackButtonPressed() {
        boolean canGoBack = canGoBack();
        if (canGoBack) {
            goBack();
        }
        return canGoBack;
    }
}
