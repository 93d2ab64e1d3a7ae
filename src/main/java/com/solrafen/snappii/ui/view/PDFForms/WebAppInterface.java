/*
 * Bridges a WebView that renders a PDF form with the page's JavaScript. The object registers
 * itself under the name Android, so page script can call the annotated methods, and each such call
 * is forwarded to the WebAppListener by posting to the view. Java calls script through
 * callJavascript, and callForResult pairs a script expression with a handler that reportResult
 * fires once the script reports back. Field JSON arriving from script is merged into a map by
 * field id, which getFields reads and setFields replaces.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class WebAppInterface {

    private static final String TAG = WebAppInterface.class.getSimpleName();
    private final String INTERFACE_NAME = "Android";
    private WebView pdfView;
    /**
     * Pending result handlers, keyed by the raw script text passed to callForResult. Calling the
     * same text again before its result arrives replaces the earlier handler.
     */
    private Map<String, AsyncHandler<String>> handlersMap = new HashMap<>();
    /**
     * Fields by field id; SparseArray keeps its keys sorted, so getFields lists fields by
     * ascending id.
     */
    private SparseArray<PdfField> fields = new SparseArray<>();
    private ConditionVariable resultSyncObject = new ConditionVariable();

    private WebAppListener webAppListener;

    @SuppressLint("AddJavascriptInterface")
    WebAppInterface(WebView pdfView) {
        this.pdfView = pdfView;
        // After this, page script can call the annotated methods through the global object
        // Android.
        pdfView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void callJavascript(String s) {
        // Each newline becomes a backslash followed by n before the script is loaded as a
        // javascript: URL.
        s = prepareJsFunction(s);
        pdfView.loadUrl("javascript:" + s);
    }

    public void callForResult(String jsFunction, AsyncHandler<String> handler) {
        // the JS string literal turns the escaped newlines back, so the result arrives keyed by the raw function
        String callbackMethod = jsFunction;
        jsFunction = prepareJsFunction(jsFunction);

        // Backslashes and quotes are escaped first and newlines last, so the literal decodes back
        // to exactly the key. For example, getValue("a") becomes "getValue(\"a\")" in script.
        String idLiteral = prepareJsFunction(callbackMethod.replace("\\", "\\\\").replace("\"", "\\\""));
        String javascriptCall = "Android.reportResult(\"" + idLiteral + "\", " + jsFunction + ")";
        handlersMap.put(callbackMethod, handler);
        // The call is already free of newlines, so the second prepareJsFunction inside
        // callJavascript changes nothing.
        callJavascript(javascriptCall);
    }

    public String prepareJsFunction(String jsFunction) {
        jsFunction = jsFunction.replace("\n", "\\n");
        return jsFunction;
    }

    @JavascriptInterface
    public void handleTap(final int x, final int y) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.newFieldRequest(x, y);
                }
            });
        }
    }

    @JavascriptInterface
    public void scaleChanged(final float minScale, final float scale, final float maxScale) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.scaleChanged(minScale, scale, maxScale);
                }
            });
        }
    }

    @JavascriptInterface
    public String getLocalString(String resourceKey, String defaultValue) {
        // Returns the default unchanged for every key.
        return defaultValue;
    }

    @JavascriptInterface
    public void requestChangeValue(String itemOptionsJson) {
        final PdfField options = PdfField.fromJson(itemOptionsJson);

        // The field is recorded before the listener is asked for its value.
        addField(options);

        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.requestValue(options);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportResult(final String resultId, final String result) {
        // Unknown ids are ignored. A handler is removed before posting, so it fires at most once.
        if (handlersMap.containsKey(resultId)) {
            final AsyncHandler<String> handler = handlersMap.get(resultId);
            handlersMap.remove(resultId);
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    handler.onSuccess(result);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportProgress(final String jsonString) {
        // Expects a JSON object with integer total and loaded members; parsing happens on the
        // bridge thread before anything is posted.
        JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();
        final int total = json.get("total").getAsInt();
        final int loaded = json.get("loaded").getAsInt();

        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.renderProgress(total, loaded);
                }
            });
        }
    }

    @JavascriptInterface
    public String getPdfPath() {
        // Answered synchronously on the bridge thread, unlike the posted callbacks; without a
        // listener, script gets an empty string.
        return webAppListener != null ? webAppListener.pathRequested() : "";
    }

    @JavascriptInterface
    public void setCurrentField(String fieldJson) {
        PdfField field = null;
        final PdfField finalField;
        // Blank JSON means there is no current field, so the listener receives null.
        if (StringUtils.isNotBlank(fieldJson)) {
            field = PdfField.fromJson(fieldJson);
            addField(field);
        }
        finalField = field;
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.setCurrentField(finalField);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportFieldChanged(final boolean isChanged, String fieldOptions) {
        PdfField field = null;

        // A blank field description still reports the change, with a null field.
        if (StringUtils.isNotBlank(fieldOptions)) {
            field = PdfField.fromJson(fieldOptions);
            addField(field);
        }

        final PdfField finalField = field;
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportFieldChanged(isChanged, finalField);
                }
            });
        }
    }

    @JavascriptInterface
    public boolean reportPdfInfo(final String value) {

        final PdfInfo pdfInfo = PdfInfo.fromJson(value);

        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportPdfInfo(pdfInfo);
                }
            });
        }

        // Built before posting; returns true to script when the permissions allow nothing.
        return !pdfInfo.permissions.isAnythingPermitted();
    }

    @JavascriptInterface
    public void requestPassword(final String callbackMethod) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.requestPassword(callbackMethod);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportDocumentLoaded() {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.onDocumentLoaded();
                }
            });
        }
    }

    @JavascriptInterface
    public void reportError(final String error) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportError(error);
                }
            });
        }
    }

    @JavascriptInterface
    public void notifyFieldAdded(String fieldJson) {
        PdfField pdfField = null;
        if (StringUtils.isNotBlank(fieldJson)) {
            pdfField = PdfField.fromJson(fieldJson);
            addField(pdfField);
        }

        final PdfField field = pdfField;
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.fieldAdded(field);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportStateRestored() {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.stateRestored();
                }
            });
        }
    }

    @JavascriptInterface
    public void reportFieldRemoved(int id) {
        // The field is dropped from the map and reported as a change with no field attached.
        fields.remove(id);

        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportFieldChanged(true, null);
                }
            });
        }
    }

    @JavascriptInterface
    public void interactionWithField(final boolean isInteracted) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.interactionWithField(isInteracted);
                }
            });
        }
    }

    @JavascriptInterface
    public void pageSizeChanged(final int pageNumber, final float oldWidth, final float oldHeight, final float newWidth, final float newHeight) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.pageSizeChanged(pageNumber, oldWidth, oldHeight, newWidth, newHeight);
                }
            });
        }
    }

    public void setWebAppListener(WebAppListener webAppListener) {
        this.webAppListener = webAppListener;
    }

    /**
     * Copies the map values into a new list in ascending field id order.
     */
    public List<PdfField> getFields() {
        List<PdfField> pdfFields = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            int key = fields.keyAt(i);
            pdfFields.add(fields.get(key));
        }
        return pdfFields;
    }

    public void setFields(List<PdfField> fields) {
        // Replaces all stored fields. A null list only clears them, and when two fields share an
        // id the later one wins.
        this.fields.clear();

        if (fields != null) {
            for (PdfField field : fields) {
                this.fields.put(field.fieldId, field);
            }
        }
    }

    protected void addField(PdfField pdfField) {
        if (pdfField != null) {
            // A field that is neither user-added nor changed is removed rather than stored; any
            // other field replaces the entry with its id.
            if (!pdfField.isUserField && !pdfField.isChanged) {
                fields.remove(pdfField.fieldId);
            } else {
                fields.put(pdfField.fieldId, pdfField);
            }
        }
    }

    /**
     * Receives each script event on the UI thread, except pathRequested, which is called on the
     * bridge thread.
     */
    interface WebAppListener {
        void newFieldRequest(int x, int y);

        void scaleChanged(float minScale, float scale, float maxScale);

        void requestValue(PdfField itemOptions);

        void setCurrentField(PdfField itemOptions);

        void reportFieldChanged(boolean isChanged, PdfField pdfField);

        void renderProgress(int total, int loaded);

        String pathRequested();

        void reportPdfInfo(PdfInfo pdfInfo);

        void requestPassword(String callbackMethod);

        void onDocumentLoaded();

        void reportError(String error);

        void fieldAdded(PdfField field);

        void stateRestored();

        void interactionWithField(boolean interacted);

        void pageSizeChanged(int pageNumber, float oldWidth, float oldHeight, float newWidth, float newHeight);
    }
}
