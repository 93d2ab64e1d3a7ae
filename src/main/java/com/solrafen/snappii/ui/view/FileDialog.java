/*
 * Lists the entries of one folder in a list dialog and hands the file the user taps to every
 * registered listener. The constructor and each setter rebuild the entry list through
 * loadFileList, which is the only place fileList and currentPath change. Tapping a folder or the
 * ".." entry reloads the list for that folder and opens a new dialog, while tapping a file fires
 * the listeners. Both filters, folders-only and the name ending, are read when a list is built, so
 * a change takes effect only through the reload its setter performs.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A simple browser over the device's files: shows the folders and matching files of one folder,
 * lets the user walk into folders and up to the parent, and reports the file the user picks to the
 * listeners.
 */
public class FileDialog {

    /**
     * Added first whenever the current folder has a parent; getChosenFile turns it back into that
     * parent instead of a child named "..".
     */
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private final List<FileSelectedListener> fileListeners = new ArrayList<>();
    /**
     * Names shown by the dialog in display order; an index passed to the item click selects from
     * this array.
     */
    private String[] fileList;
    /**
     * Folder whose entries fileList holds; names picked from the list are resolved against it.
     */
    private File currentPath;
    private boolean selectDirectoryOption;
    /**
     * Lower-cased name ending with any leading star removed, or null to accept every file.
     */
    private String fileEndsWith;

    /**
     * Starts at the given folder; a folder that does not exist falls back to the external
     * storage root, then to the file system root.
     */
    public FileDialog(Activity activity, File path) {
        this.activity = activity;
        File start = path;
        // The external storage directory can itself be null or absent, hence the second check
        // before falling back to "/".
        if (start == null || !start.exists()) {
            start = android.os.Environment.getExternalStorageDirectory();
        }
        if (start == null || !start.exists()) {
            start = new File("/");
        }
        loadFileList(start);
    }

    public Dialog createFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        builder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setItems(fileList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A folder tap replaces fileList only after the name has been read, just before
                // this dialog is closed and a new one is built.
                String fileChosen = fileList[which];
                File chosenFile = getChosenFile(fileChosen);
                // The parent reached through ".." is a folder too, so it takes this path; the new
                // dialog gets the new folder's title and entries.
                if (chosenFile.isDirectory()) {
                    loadFileList(chosenFile);
                    dialog.cancel();
                    dialog.dismiss();
                    showDialog();
                } else {
                    fireFileSelectedEvent(chosenFile);
                }
            }
        });
        return builder.create();
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListeners.add(listener);
    }

    /**
     * True lists folders only.
     */
    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
        // Rebuilds the list so the next dialog created shows the new setting; a dialog already on
        // screen keeps its entries.
        loadFileList(currentPath);
    }

    /**
     * Only files whose names match are listed; a mask such as "*.pdf" or ".pdf" keeps the PDF
     * files, and "*.*" or null keeps every file. Folders are always listed.
     */
    public void setFileEndsWith(String fileEndsWith) {
        String mask = fileEndsWith;
        if (mask != null) {
            mask = mask.trim();
            // " *.PDF " trims to "*.PDF", loses the star to ".PDF" and is stored as ".pdf"; "*.*"
            // becomes ".*" and "*" becomes empty, both giving null.
            if (mask.startsWith("*")) {
                mask = mask.substring(1);
            }
            if (".*".equals(mask) || mask.isEmpty()) {
                mask = null;
            }
        }
        this.fileEndsWith = mask != null ? mask.toLowerCase(Locale.US) : null;
        loadFileList(currentPath);
    }

    public void showDialog() {
        createFileDialog().show();
    }

    private void fireFileSelectedEvent(File file) {
        // A copy is walked so a listener may register another listener while being notified
        // without breaking the loop.
        for (FileSelectedListener listener : new ArrayList<>(fileListeners)) {
            listener.fileSelected(file);
        }
    }

    private void loadFileList(File path) {
        this.currentPath = path;
        List<String> entries = new ArrayList<>();
        // The file system root has no parent, so it gets no ".." entry.
        if (path.getParentFile() != null) {
            entries.add(PARENT_DIR);
        }
        if (path.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File file = new File(dir, filename);
                    // Unreadable entries are left out, folders as well as files.
                    if (!file.canRead()) {
                        return false;
                    }
                    if (file.isDirectory()) {
                        return true;
                    }
                    // With the folders-only option set, no file passes. Otherwise, "Report.PDF"
                    // lower-cases to "report.pdf", which ends with ".pdf" and is kept.
                    return !selectDirectoryOption
                            && (fileEndsWith == null || filename.toLowerCase(Locale.US).endsWith(fileEndsWith));
                }
            };
            String[] names = path.list(filter);
            // File.list gives null when the path is not a folder or cannot be read, which leaves
            // only the ".." entry.
            if (names != null) {
                // Folders and files are sorted together ignoring case; ".." stays first because it
                // was added before the sort.
                Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
                entries.addAll(Arrays.asList(names));
            }
        }
        fileList = entries.toArray(new String[entries.size()]);
    }

    private File getChosenFile(String fileChosen) {
        if (PARENT_DIR.equals(fileChosen)) {
            return currentPath.getParentFile();
        }
        return new File(currentPath, fileChosen);
    }
}
