/*
 * A button that adds the rows of a chosen spreadsheet to a data source. A click goes to the
 * SButtonListener. A file picked in another app returns through onActivityResult, which resolves
 * it to a local path, stores that path on the value and calls uploadFile. uploadFile reads the
 * value and control settings on the UI thread, then runs upload on an AsyncTask. upload parses the
 * rows as CSV or XLSX, maps header cells to field ids, may remove the existing records, and adds
 * each non-blank row. The result shows as a toast, and the SViewListener is notified. uploadFile
 * does nothing until a value with a loaded path and a control are set.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.UploadDataErrorCode;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDataUploadValue;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

/**
 * The data upload button: the user picks a spreadsheet (XLSX, or CSV) from another app or from
 * local storage, and its rows are added to the control's data source. The first row names the
 * columns; each column goes to the data source field of that name. Fields mapped to formulas get
 * the formula's result in every row. With the overwrite mode, the data source's records are removed
 * first.
 */
public class SDataUploadInputView extends Button
        implements View.OnClickListener, SView<SDataUploadValue>, SClickable, SCanBeChanged, WaitActivityResult {

    private static final String TAG = SDataUploadInputView.class.getSimpleName();

    /**
     * Only createView sets this field, and uploadFile returns early while it is null, so a view
     * built with the bare constructor never uploads.
     */
    private FileUploadInput control;
    private SDataUploadValue value;
    private String controlId;
    private SnappiiFrame frame;
    /**
     * Starts as DUMMY, and setSViewListener turns null into DUMMY, so calls to wantReceive and
     * onValueChanged need no null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SButtonListener sButtonListener;
    private UserInputListener userInputListener;

    public SDataUploadInputView(Context context) {
        super(context);
        // The view handles its own clicks so that onClick can forward them to the SButtonListener.
        setOnClickListener(this);
    }

    public static SDataUploadInputView createView(Context context, FileUploadInput control) {
        SDataUploadInputView view = new SDataUploadInputView(context);
        view.control = control;
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        // A non-blank title is used as the button text; otherwise the label is used, even if it is
        // blank.
        view.setText(StringUtils.isNotBlank(control.getTitle()) ? control.getTitle() : control.getLabel());
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));
        // The control's own theme wins over the app's button theme; when neither exists, padding
        // and styling stay at the Button defaults.
        ButtonTheme theme = control.getTheme() != null ? control.getTheme() : SnappiiApplication.getAppTheme().getButtonTheme();
        if (theme != null) {
            view.setPadding(theme.getTextPaddingHorizontal(), theme.getTextPaddingVertical(),
                    theme.getTextPaddingHorizontal(), theme.getTextPaddingVertical());
            ButtonTheme.applyButtonTheme(view, theme);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks on a disabled button, or before a listener is set, are dropped; the boolean the
        // listener returns is not used.
        if (isEnabled() && sButtonListener != null) {
            sButtonListener.onSButtonClick(this);
        }
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        this.sButtonListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    /**
     * A file picked in another app comes back here; it is uploaded like one picked from local
     * storage.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Reacts only when all of these hold: the result belongs to this control, the result code
        // is RESULT_OK, data is present, and the extras mark the request as a pick from another
        // app; any other result is ignored.
        if (getControlId().equals(bundle.getControlId()) && bundle.getResultCode() != null
                && bundle.getResultCode() == Activity.RESULT_OK && bundle.getData() != null
                && "SelectFromAnotherApp".equals(bundle.getBundle().getString("activityResultDocumentType"))) {
            // The content URI from the returned intent is resolved to a file path; a null path, or
            // a value cleared in the meantime, means nothing is uploaded.
            new ResolveFileContentTask(getContext()) {
                @Override
                protected void onPostExecute(String path) {
                    if (value != null && path != null) {
                        value.setLoadedPath(path);
                        uploadFile();
                    }
                }
            }.execute(bundle.getData().getData());
        }
        // Returns false in every case, including when it has just started an upload.
        return false;
    }

    /**
     * Uploads the file at the value's loaded path into the data source, in the background, and
     * tells the user how it went.
     */
    public void uploadFile() {
        if (value == null || control == null || StringUtils.isBlank(value.getLoadedPath())) {
            return;
        }
        // The input listener hears of the upload before it runs, whether or not it later succeeds.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        final File file = new File(value.getLoadedPath());
        // The formula map is copied so the background task works on a snapshot; later changes to
        // the value's map do not reach an upload already running.
        final Map<String, String> formulaFields = value.getFormulasFields() != null
                ? new HashMap<>(value.getFormulasFields()) : new HashMap<String, String>();
        final int dataSourceId = control.getDatasourceId();
        // Any add type other than OVERWRITE appends to the existing records.
        final boolean overwrite = control.getAddType() == FileUploadInput.AddType.OVERWRITE;

        new AsyncTask<Void, Void, UploadResult>() {
            @Override
            protected UploadResult doInBackground(Void... params) {
                return upload(file, dataSourceId, overwrite, formulaFields);
            }

            @Override
            protected void onPostExecute(UploadResult result) {
                String message;
                // A successful upload of 12 rows shows the localized success text followed by 12,
                // for example "Records uploaded: 12".
                if (result.errorCode == UploadDataErrorCode.NONE) {
                    message = Utils.getLocalString("dataUploadSuccess", "Records uploaded: ") + result.added;
                } else {
                    message = Utils.getLocalString("dataUploadError", "Data upload failed") + ": " + describe(result.errorCode);
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                // The listener is told of a change after every upload, including a failed one.
                if (sViewListener.wantReceive()) {
                    sViewListener.onValueChanged(SDataUploadInputView.this);
                }
            }
        }.execute();
    }

    /**
     * Known error codes get an English phrase; any other code falls back to its enum constant
     * name.
     */
    private static String describe(UploadDataErrorCode errorCode) {
        switch (errorCode) {
            case DUBLICATE_COLUMN:
                return "a column appears twice";
            case NO_COLUMN:
                return "no column matches a data source field";
            case INCORRECT_COLUMN_FORMAT:
                return "a column has values of the wrong type";
            case INCORRECT_FILE_FORMAT:
                return "the file is not a spreadsheet";
            case TOKEN_EXPIRED:
                return "authentication expired";
            default:
                return errorCode.name();
        }
    }

    /**
     * errorCode starts as NONE. added counts only the rows whose add reported success, so it can
     * be lower than the number of data rows.
     */
    private static class UploadResult {
        UploadDataErrorCode errorCode = UploadDataErrorCode.NONE;
        int added;
    }

    /**
     * Checks run in this order, and the first failure wins. An unreadable file or an empty one
     * gives INCORRECT_FILE_FORMAT. A missing data source, or no matching header, gives NO_COLUMN.
     * A field named twice gives DUBLICATE_COLUMN. An exception while removing or adding gives
     * INCORRECT_COLUMN_FORMAT, and added keeps the rows counted so far.
     */
    private static UploadResult upload(File file, int dataSourceId, boolean overwrite, Map<String, String> formulaFields) {
        UploadResult result = new UploadResult();
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        List<List<String>> rows;
        try {
            rows = readRows(file);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + file, e);
            result.errorCode = UploadDataErrorCode.INCORRECT_FILE_FORMAT;
            return result;
        }
        if (dataSource == null || rows.isEmpty()) {
            // Emptiness is tested first, so an empty file reports a file-format error even when
            // the data source is missing too.
            result.errorCode = rows.isEmpty() ? UploadDataErrorCode.INCORRECT_FILE_FORMAT : UploadDataErrorCode.NO_COLUMN;
            return result;
        }

        // Header cells name the fields, by field name or id, case ignored.
        List<String> header = rows.get(0);
        // columnFields[i] holds the field id for header column i, or null when no field matched;
        // null columns are skipped in every row.
        String[] columnFields = new String[header.size()];
        List<String> seen = new ArrayList<>();
        boolean anyColumn = false;
        for (int i = 0; i < header.size(); i++) {
            String title = header.get(i) != null ? header.get(i).trim() : "";
            DataField field = findField(dataSource, title);
            if (field != null) {
                // Two headers that resolve to the same field, such as "Name" and "NAME", or a
                // field's name and its id, reject the whole upload before any record is removed.
                if (seen.contains(field.getId())) {
                    result.errorCode = UploadDataErrorCode.DUBLICATE_COLUMN;
                    return result;
                }
                seen.add(field.getId());
                columnFields[i] = field.getId();
                anyColumn = true;
            }
        }
        if (!anyColumn) {
            result.errorCode = UploadDataErrorCode.NO_COLUMN;
            return result;
        }

        try {
            if (overwrite) {
                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(dataSourceId);
                // A page size of Integer.MAX_VALUE makes one query return every record, so all of
                // them are removed one primary key at a time.
                query.setPageSize(Integer.MAX_VALUE);
                DataSourceSelectResult existing = DataSourceManager.getInstance().selectSync(query);
                if (existing != null && existing.getItems() != null) {
                    for (DatasourceItem item : existing.getItems()) {
                        DataSourceManager.getInstance().remove(dataSourceId, item.getPrimaryKey());
                    }
                }
            }
            // Starts at 1 because row 0 is the header.
            for (int r = 1; r < rows.size(); r++) {
                List<String> row = rows.get(r);
                // Each row starts from the formula values; a spreadsheet column mapped to the same
                // field id is put afterwards and replaces the formula entry.
                Map<String, String> values = new HashMap<>(formulaFields);
                boolean hasValue = false;
                // Bounded by both lengths: a row shorter than the header leaves its trailing
                // fields out, and cells past the header's width are ignored.
                for (int c = 0; c < columnFields.length && c < row.size(); c++) {
                    if (columnFields[c] != null && row.get(c) != null) {
                        values.put(columnFields[c], row.get(c));
                        hasValue = hasValue || StringUtils.isNotBlank(row.get(c));
                    }
                }
                // A row whose mapped cells are all blank is skipped and not counted, even though
                // formula values alone would fill it.
                if (!hasValue) {
                    continue;
                }
                DataSourceAddResult addResult = DataSourceManager.getInstance().add(dataSourceId, values);
                if (addResult != null && addResult.isSuccess()) {
                    result.added++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Upload into data source " + dataSourceId + " failed", e);
            result.errorCode = UploadDataErrorCode.INCORRECT_COLUMN_FORMAT;
        }
        return result;
    }

    private static DataField findField(DataSource dataSource, String title) {
        // A blank header cell never matches, so it leaves its column unmapped.
        if (StringUtils.isBlank(title)) {
            return null;
        }
        // Fields are tried in order, each by name and then by id, ignoring case; the first hit
        // wins.
        for (DataField field : dataSource.getFields()) {
            if (title.equalsIgnoreCase(field.getName()) || title.equalsIgnoreCase(field.getId())) {
                return field;
            }
        }
        return null;
    }

    /**
     * Rows of the first sheet of an XLSX workbook, or of a CSV file.
     */
    static List<List<String>> readRows(File file) throws Exception {
        // The extension is compared case-insensitively, so ".CSV" counts. Any other file is read
        // as XLSX, and a non-zip file then throws, which upload reports as a file-format error.
        if (file.getName().toLowerCase(Locale.US).endsWith(".csv")) {
            return readCsv(file);
        }
        return readXlsx(file);
    }

    private static List<List<String>> readCsv(File file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            // Reads one character to test for a UTF-8 byte order mark; if it is not one, reset
            // makes that character be read again.
            reader.mark(1);
            if (reader.read() != '\uFEFF') {
                reader.reset();
            }
            String line;
            List<String> cells = new ArrayList<>();
            StringBuilder cell = new StringBuilder();
            boolean quoted = false;
            // readLine strips line breaks, so the quoted flag carries across lines. Given the
            // lines a,"x and y",b, the cells are a, x then a newline then y, and b.
            while ((line = reader.readLine()) != null) {
                for (int i = 0; i < line.length(); i++) {
                    char ch = line.charAt(i);
                    if (quoted) {
                        // A doubled quote inside a quoted cell yields one literal quote: "say
                        // ""hi""" reads as say "hi".
                        if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                            cell.append('"');
                            i++;
                        } else if (ch == '"') {
                            quoted = false;
                        } else {
                            cell.append(ch);
                        }
                    } else if (ch == '"') {
                        quoted = true;
                    } else if (ch == ',') {
                        cells.add(cell.toString());
                        cell.setLength(0);
                    } else {
                        cell.append(ch);
                    }
                }
                if (quoted) {
                    cell.append('\n');
                    continue;
                }
                // An unquoted line end closes the last cell, so an empty line becomes a row
                // holding one empty cell.
                cells.add(cell.toString());
                rows.add(cells);
                cells = new ArrayList<>();
                cell.setLength(0);
            }
            // A file that ends inside an open quote still keeps its partial last row.
            if (quoted) {
                cells.add(cell.toString());
                rows.add(cells);
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    private static List<List<String>> readXlsx(File file) throws Exception {
        // An XLSX workbook is a zip archive. Shared strings are loaded first, because sheet cells
        // refer to them by index.
        ZipFile zip = new ZipFile(file);
        try {
            List<String> sharedStrings = new ArrayList<>();
            ZipEntry stringsEntry = zip.getEntry("xl/sharedStrings.xml");
            if (stringsEntry != null) {
                XmlPullParser parser = newParser(zip.getInputStream(stringsEntry));
                StringBuilder text = null;
                // Each si element becomes one entry, joining all of its t runs, so rich text with
                // several runs reads as one string. An entry's list position is the index that
                // cells use.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "si".equals(parser.getName())) {
                        text = new StringBuilder();
                    } else if (event == XmlPullParser.START_TAG && "t".equals(parser.getName()) && text != null) {
                        text.append(parser.nextText());
                    } else if (event == XmlPullParser.END_TAG && "si".equals(parser.getName()) && text != null) {
                        sharedStrings.add(text.toString());
                        text = null;
                    }
                }
            }

            // Only the part named sheet1.xml is read; when it is absent, the exception makes
            // upload report a file-format error.
            ZipEntry sheetEntry = zip.getEntry("xl/worksheets/sheet1.xml");
            if (sheetEntry == null) {
                throw new IllegalArgumentException("No sheet in workbook");
            }
            List<List<String>> rows = new ArrayList<>();
            XmlPullParser parser = newParser(zip.getInputStream(sheetEntry));
            List<String> row = null;
            String cellRef = null;
            String cellType = null;
            String cellValue = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("row".equals(name)) {
                        row = new ArrayList<>();
                    } else if ("c".equals(name)) {
                        cellRef = parser.getAttributeValue(null, "r");
                        cellType = parser.getAttributeValue(null, "t");
                        // Cleared for each cell, so a cell with no value element does not inherit
                        // the previous cell's text.
                        cellValue = null;
                    } else if (("v".equals(name) || "t".equals(name)) && row != null) {
                        String text = parser.nextText();
                        cellValue = cellValue == null ? text : cellValue + text;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if ("c".equals(name) && row != null) {
                        String resolved = cellValue;
                        // Type "s" marks an index into the shared strings, and an index out of
                        // range gives an empty string. Other types keep their raw text, so numbers
                        // and dates arrive as stored rather than as formatted.
                        if ("s".equals(cellType) && cellValue != null) {
                            int index = Integer.parseInt(cellValue.trim());
                            resolved = index < sharedStrings.size() ? sharedStrings.get(index) : "";
                        }
                        // XLSX omits empty cells, so the reference's column sets the position and
                        // gaps are padded. Cells A1 and D1 give the row a, "", "", d. A column
                        // already passed is simply appended.
                        int column = columnIndex(cellRef, row.size());
                        while (row.size() < column) {
                            row.add("");
                        }
                        row.add(resolved != null ? resolved : "");
                    } else if ("row".equals(name) && row != null) {
                        rows.add(row);
                        row = null;
                    }
                }
            }
            return rows;
        } finally {
            zip.close();
        }
    }

    private static XmlPullParser newParser(InputStream in) throws Exception {
        // Uses Android's XML pull parser, with the stream declared as UTF-8.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        return parser;
    }

    /**
     * Column of a cell reference such as "C7" (2); without a reference, the next column.
     */
    private static int columnIndex(String cellRef, int next) {
        if (cellRef == null) {
            return next;
        }
        int column = 0;
        int i = 0;
        // Leading letters count in bijective base 26: "AB7" gives 1*26+2 = 28, so index 27; digits
        // end the loop.
        while (i < cellRef.length() && Character.isLetter(cellRef.charAt(i))) {
            column = column * 26 + (Character.toUpperCase(cellRef.charAt(i)) - 'A' + 1);
            i++;
        }
        // A reference with no leading letters falls back to the next free column, as a missing
        // reference does.
        return column > 0 ? column - 1 : next;
    }

    @Override
    public SDataUploadValue getValue() {
        return value;
    }

    /**
     * Keeps the form's own value object, so a path the upload listener stores on it is the one
     * uploaded.
     */
    @Override
    public void setValue(SDataUploadValue value) {
        // Notifies the listener on every call, including for null or the same object.
        this.value = value;
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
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
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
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
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
