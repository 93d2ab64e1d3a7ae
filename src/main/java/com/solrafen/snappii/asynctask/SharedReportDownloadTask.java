/*
 * Downloads a shared report into the app's file storage, then records it as a data-source entry,
 * opens it in an external viewer, or both, depending on the requested actions. The constructor
 * stamps the report name with the current time, derives a local path and hands it to setDst before
 * the inherited download runs. One Calendar instant is captured lazily and reused, so the file
 * name, stored timestamp and stored date all describe the same moment. Viewing goes through a
 * chooser built from the matching activities, minus the app's own splash screen.
 */
package com.solrafen.snappii.asynctask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.Files;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;
import com.solrafen.snappii.ui.view.SharedReport;
import com.xfusion_media.oregon_athletics.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SharedReportDownloadTask extends FileDownloadTask {

    private static final String TAG = SharedReportDownloadTask.class.getName();

    /**
     * The name is rewritten in place by replaceTags. The url, formId, type, isComplete and
     * reportId feed the saved record.
     */
    SharedReport report;

    /**
     * Checked only after a successful download. SAVE and VIEW are each acted on independently.
     */
    Set<SharedReport.Action> postActions;


    public SharedReportDownloadTask(Context context, SharedReport report, Set<SharedReport.Action> postActions, boolean showProgressDlg) {
        // The download source is the report URL. The destination is chosen below, once the name
        // carries its timestamp.
        super(context, report.url, showProgressDlg);
        this.report = report;
        // This must run before the path is built, or the literal TIMESTAMP placeholder would end
        // up in the file name.
        replaceTags();
        String reportFileName = fileManager.getFileStorageDir() + File.separator + this.report.name;
        // The candidate path goes through FileManager.getNearestAvailableName, and the returned
        // name becomes the file given to setDst.
        reportFileName = FileManager.getNearestAvailableName(reportFileName);
        File resultFile = new File(reportFileName);
        setDst(resultFile);
        this.postActions = postActions;
    }

    /**
     * Save runs before view, so the data-source record exists even if opening a viewer fails; both
     * are skipped when postActions holds neither or the download failed.
     */
    @Override
    protected void onPostExecute(File resultFile) {
        // The inherited post-execute handling runs before any post action.
        super.onPostExecute(resultFile);
        if (isHasErrors()) {
            return;
        }
        if (postActions.contains(SharedReport.Action.SAVE)) {
            saveReportToDataSource(resultFile);
        }
        if (postActions.contains(SharedReport.Action.VIEW)) {
            viewReport(resultFile);
        }
    }

    private void replaceTags(){
        // replaceAll replaces every occurrence with the local time in yyyy-MM-dd HH-mm form, using
        // hyphens rather than colons between hours and minutes. For example, "Report
        // TIMESTAMP.pdf" created at 14:05 ends in "14-05.pdf", with the date in front.
        report.name = report.name.replaceAll("TIMESTAMP",getReportPrettyTimeStamp());
    }
    private void saveReportToDataSource(File resultFile) {
        String timeStamp = getReportSystemTimeStamp();
        String date = getReportDate();
        // The form title is looked up in the app config by the report's formId and stored as
        // formName.
        String formName = SnappiiApplication.getConfig().getControlById(report.formId).getTitle();
        Map<String,String> values = new HashMap<>();
        // The value stays -1 for any report type not listed in the switch. INVALID maps to 0, and
        // PDF and XLS map to their document icons.
        int resId = -1;
        switch (report.type){
            case PDF:
                resId = R.drawable.document_pdf;
                break;
            case XLS:
                resId = R.drawable.document_xls;
                break;
            case INVALID:
                resId = 0;
                break;
        }
        String iconUri = "drawable://" + resId;

        String fileBaseName = Files.getNameWithoutExtension(resultFile.getPath());
        String extension = Files.getFileExtension(resultFile.getPath());

        // The name is rebuilt from the downloaded path, which may differ from report.name. A name
        // without an extension gets no trailing dot, so "summary" stays "summary" and
        // "summary.xls" stays "summary.xls".
        String reportName = fileBaseName + (StringUtils.isNotEmpty(extension) ? "." + extension:"");

        values.put("formId", report.formId);
        values.put("reportName", reportName);
        values.put("reportContentType", report.type.getValue());
        values.put("reportContentTypeEnum",report.type.getTitle());
        values.put("formName", formName);
        values.put("timestamp",timeStamp);
        values.put("date",date);
        values.put("icon",iconUri);
        values.put("reportUrl",report.url);
        values.put("localPath",resultFile.getPath());
        values.put("isComplete",String.valueOf(report.isComplete));
        values.put("reportId",String.valueOf(report.reportId));

        try {
            // Any failure while adding the record is logged and swallowed, so viewing still runs
            // afterwards.
            DataSourceManager.getInstance().add(-1, values);
        }catch (Exception e){
            Log.e(TAG,"on saveReportToDataSource",e);
        }
    }

    /**
     * Created on first use and then shared by every formatter below. The pretty name, timestamp
     * and date therefore all come from the instant captured when the constructor calls
     * replaceTags.
     */
    private Calendar timeStamp = null;
    private Calendar getReportTimeStamp(){
        if (timeStamp == null){
            timeStamp = Calendar.getInstance();
        }
        return timeStamp;
    }

    private String getReportPrettyTimeStamp(){
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);
        outFormat.setTimeZone(TimeZone.getDefault());
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportSystemTimeStamp(){
        // Hours and minutes are real, the seconds are the fixed literal 00.0000000, and the
        // unquoted Z prints the zone's offset.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.0000000Z",Locale.US);
        // getAvailableIDs(0) lists zones whose raw offset is zero, and the first of them is used
        // to format the value.
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportDate(){
        // Only the calendar day comes from the instant. The time is the quoted literal midnight,
        // followed by the offset printed by Z.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z",Locale.US);
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private void viewReport(File resultFile){
        try {
            // The report type's value serves as the MIME type of the view intent.
            filterAppAndShowChooser(Intent.ACTION_VIEW, report.type.getValue(), resultFile);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
            // Reached when the system finds no viewer at all, and also when the only match is the
            // app's own splash screen.
            Toast.makeText(context, "No viewers", Toast.LENGTH_LONG).show();
        }
    }

    private void filterAppAndShowChooser(String intentAction, String type, File file) {

        final List<Intent> targetedShareIntents = new ArrayList<>();

        final Intent shareIntent = new Intent(intentAction);
        shareIntent.setDataAndType(Uri.fromFile(file), type);
        // Lists every activity able to handle a VIEW of this file URI with this MIME type.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (resInfo.isEmpty()) {
            throw new ActivityNotFoundException("No viewers");
        }
        for (ResolveInfo resolveInfo : resInfo) {
            String activityName = resolveInfo.activityInfo.name;
            // The app's own splash screen activity is kept out of the chooser.
            if (!activityName.equals(BaseSplashScreen.class.getName())) {
                final Intent targetedShareIntent = new Intent(intentAction);
                targetedShareIntent.setDataAndType(Uri.fromFile(file), type);
                targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
                targetedShareIntents.add(targetedShareIntent);
            }
        }
        if (targetedShareIntents.isEmpty()) {
            throw new ActivityNotFoundException("No viewers");
        }

        // The first intent becomes the chooser's base target and is removed from the list so it is
        // not offered twice; the rest become initial intents. For example, three matches including
        // the splash screen leave two intents: one base and one extra.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
        context.startActivity(chooserIntent);

    }
}
