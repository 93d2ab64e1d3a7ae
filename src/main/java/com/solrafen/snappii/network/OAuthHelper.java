/*
 * Finds the OAuth-enabled web-service data source behind a control and runs the sign-in flow for
 * it. startOAuth first asks the requestor, off the main thread, for an authentication URL. It then
 * opens that URL in a full-screen WebView dialog and watches each finished page for the configured
 * success or failure callback URL. Cookie acceptance is switched off and the auth URL's cookies
 * are cleared before loading; the previous acceptance setting is restored when the dialog is
 * dismissed. Every outcome reaches the caller through the AsyncHandler.
 */
package com.solrafen.snappii.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OAuthHelper {

    /**
     * Sentinel id meaning the control has no OAuth data source; needRegistrationOAuth compares
     * against it.
     */
    private static int EMPTY_DATASOURCE_ID = -100;


    /**
     * For a UniversalForm it scans actions in order and returns the first data-source action whose
     * source exists, is a web service and has an OAuth mode other than "none". For an
     * AdvancedControl it checks its single data source the same way. Any other control type, or no
     * match, yields the sentinel.
     */
    public static int getOAuthDatasourceId(Control control) {
        if (control instanceof UniversalForm) {
            UniversalForm formControl = (UniversalForm) control;
            List<FormAction> actions = formControl.getActions();
            for (FormAction action : actions) {
                DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(
                        action.getDataSourceId());
                if (action.isDataSourceAction() && dataSource != null &&
                        DataSource.Type.WEB_SERVICE.equals(dataSource.getType()) &&
                        !"none".equals(dataSource.getWebSettings().getoAuthMode())) {
                    return dataSource.getId();
                }
            }
        } else if (control instanceof AdvancedControl) {
            AdvancedControl advancedControl = (AdvancedControl) control;
            int dataSourceId = advancedControl.getDataSourceId();
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
            if (dataSource != null &&
                    DataSource.Type.WEB_SERVICE.equals(dataSource.getType()) &&
                    !"none".equals(dataSource.getWebSettings().getoAuthMode())) {
                return dataSourceId;
            }
        }
        return EMPTY_DATASOURCE_ID;
    }

    /**
     * True for any id except the sentinel, so it is meant to be fed the result of
     * getOAuthDatasourceId.
     */
    public static boolean needRegistrationOAuth(int datasourceId) {
        return EMPTY_DATASOURCE_ID != datasourceId;
    }

    /**
     * Must be called on the main thread with an Activity context, because onPreExecute casts the
     * context to Activity to show the progress dialog.
     */
    public static void startOAuth(final NewSnappiiRequestor requestor, final int datasourceId,
                                  final Context context, final AsyncHandler<String> handler) {

        String dialogMessage = Utils.getLocalString("oAuthTitle", "Authentication Needed");
        Toast.makeText(context, dialogMessage, Toast.LENGTH_LONG).show();

        new AsyncTask<Void, Void, String>() {

            FullScreenProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = FullScreenProgressDialog.show((Activity) context);
            }

            @Override
            protected String doInBackground(Void... none) {
                String autenticationUrl = "";
                // Any failure is swallowed and leaves the URL empty, which onPostExecute turns
                // into the generic unknown-error callback.
                try {
                    autenticationUrl = requestor.startOAuth(datasourceId);
                } catch (Exception e) {
                }
                return autenticationUrl;
            }

            @Override
            protected void onPostExecute(String url) {
                super.onPostExecute(url);
                // The progress dialog is dismissed before branching, so it closes on both the
                // error path and the success path.
                progressDialog.dismiss();
                if (StringUtils.isEmpty(url)) {
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                } else {
                    showOAuthDialog(url, context, handler);
                }
            }

        }.execute();
    }

    /**
     * Sets up a cancelable full-screen dialog whose WebView runs JavaScript, bypasses the cache
     * and saves no form data or passwords. Success hands the full callback URL to
     * handler.onSuccess. The failure URL or a user cancel reports onError. Every way of closing
     * goes through the dismiss listener, which restores cookie acceptance.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void showOAuthDialog(final String authenticationUrl, final Context context, final AsyncHandler<String> handler) {

        final Dialog oAuthDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        oAuthDialog.setCancelable(true);
        oAuthDialog.setContentView(R.layout.oauth_dialog);
        oAuthDialog.setTitle(Utils.getLocalString("oAuthTitle", "Authentication Needed"));

        final WebView wv = (WebView) oAuthDialog.findViewById(R.id.oauth_web_view);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The current setting must be read before it is turned off; otherwise the dismiss listener
        // would restore false instead of the user's value.
        final boolean oldCookiesEnabled = isCookiesEnabled(wv);
        setCookiesEnabled(wv, false);
        removeCookieForUrl(authenticationUrl);

        wv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                String successUrl = view.getContext().getString(R.string.oauthCallbackSuccessUrl);
                String failureUrl = view.getContext().getString(R.string.oauthCallbackFailureUrl);
                // Matching is by substring on each finished page, so any URL that contains the
                // success or failure string resource ends the flow.
                if (url.contains(successUrl)) {
                    oAuthDialog.dismiss();
                    handler.onSuccess(url);
                } else if (url.contains(failureUrl)) {
                    oAuthDialog.dismiss();
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                }
            }
        });
        oAuthDialog.setCancelable(true);
        // Back or outside-touch cancel reports a verification error; dismiss-based closings from
        // onPageFinished do not pass through here.
        oAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                handler.onError(new RuntimeException(Utils.getLocalString("OAuthVerificationErrorMsg",
                        "Verification of credentials failed")));
            }
        });
        oAuthDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish(wv, oldCookiesEnabled);
            }
        });
        oAuthDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Loading starts only once the dialog is shown, after cookies were disabled and
                // cleared above.
                wv.loadUrl(authenticationUrl);
            }
        });
        oAuthDialog.show();
    }

    /**
     * Re-sets each cookie name for the URL with an empty value: a cookie string "a=1; b=2" yields
     * names "a" and "b". The store is then persisted with CookieSyncManager.sync before Lollipop
     * and CookieManager.flush from Lollipop on.
     */
    private static void removeCookieForUrl(String authenticationUrl) {
        CookieManager cookieManager = CookieManager.getInstance();

        if (cookieManager.hasCookies()) {
            String cookieString = cookieManager.getCookie(authenticationUrl);
            if (StringUtils.isNotEmpty(cookieString)) {
                String[] cookies = cookieString.split(";");
                for (int i = 0; i < cookies.length; i++) {
                    String[] cookieParts = cookies[i].split("=");
                    cookieManager.setCookie(authenticationUrl, cookieParts[0].trim() + "=; Expires=Wed, 31 Dec 2025 23:59:59 GMT");
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }
        }
    }

    /**
     * Restores the cookie acceptance captured before the dialog opened; it runs from the dismiss
     * listener.
     */
    private static void finish(WebView wv, boolean oldCookiesEnabled) {
        setCookiesEnabled(wv, oldCookiesEnabled);
    }

    /**
     * From Lollipop on this reads third-party cookie acceptance for this WebView; on older
     * versions it reads the global acceptCookie flag, so the meaning depends on the API level.
     */
    private static boolean isCookiesEnabled(WebView wv) {
        boolean oldCookiesEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            oldCookiesEnabled = CookieManager.getInstance().acceptThirdPartyCookies(wv);
        } else {
            oldCookiesEnabled = CookieManager.getInstance().acceptCookie();
        }
        return oldCookiesEnabled;
    }

    /**
     * The parameter is the value to apply, despite its name; it writes the same per-version
     * setting that isCookiesEnabled reads.
     */
    private static void setCookiesEnabled(WebView wv, boolean oldCookiesEnabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, oldCookiesEnabled);
        } else {
            CookieManager.getInstance().setAcceptCookie(oldCookiesEnabled);
        }
    }
}
