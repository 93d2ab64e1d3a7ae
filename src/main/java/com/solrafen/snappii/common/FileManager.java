/*
 * Manages a cache folder, where files are named by the MD5 hash of their URL, and a storage folder
 * that holds files under the current app's id. The constructor creates both folders and marks each
 * with .nomedia. DrawableManager reuses the cache folder and the name generator for its image disk
 * cache, and getFileWithNameIfExists relies on that.
 */
package com.solrafen.snappii.common;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.solrafen.snappii.SnappiiApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();

    private final Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();

    private File cacheDir;

    private File fileStorageDir;


    public FileManager(Context context) {
        cacheDir = createDirectory(StorageUtils.getCacheDirectory(context));
        forbidMediaScanning(cacheDir);
        String packageName = context.getApplicationContext().getPackageName();
        fileStorageDir = createDirectory(StorageUtils.getOwnCacheDirectory(context, packageName));
        forbidMediaScanning(fileStorageDir);
    }

    public FileNameGenerator getFileNameGenerator() {
        return this.fileNameGenerator;
    }

    public File getFile(String url) {
        return getFile(url, FilenameUtils.getExtension(url));
    }

    public File getFile(String url, String ext) {
        String filename = getFileNameGenerator().generate(url);
        if (StringUtils.isNotBlank(ext)) {
            filename += "." + ext;
        }
        return new File(this.cacheDir, filename);
    }

    /**
     * Uses mkdir, not mkdirs, so only the last level of dirName is created. The storage folder
     * itself already exists from the constructor.
     */
    public File getPermanentDirectory(String dirName) {
        File dir = new File(fileStorageDir, dirName);
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    public File getFileFromDirectory(String fileName, File dir) {
        return new File(dir, fileName);
    }

    /**
     * Closes both streams, including the caller's input stream, whether or not the copy succeeds.
     * An error is only logged, so the caller gets no sign of it and a partly written file may
     * remain.
     */
    public void writeStreamToFile(InputStream is, File file) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            IoUtils.copyStream(is, outputStream, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IoUtils.closeSilently(is);
            IoUtils.closeSilently(outputStream);
        }
    }

    public static File createDirectory(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * A .nomedia file makes the Android media scanner skip the folder. Failure to create it is
     * only logged.
     */
    public static void forbidMediaScanning(File file) {
        try {
            if (file.exists() && file.isDirectory()) {
                File fileNoMedia = new File(file.getPath() + File.separator + ".nomedia");
                if (!fileNoMedia.exists()) {
                    fileNoMedia.createNewFile();
                }
            }
        } catch (IOException e) {
            Log.v(TAG, e.getMessage());
        }
    }

    public File getCacheDir() {
        return this.cacheDir;
    }

    public File getFileStorageDir() {
        return fileStorageDir;
    }

    public File fileToStorage(String dir, String name, String ext) throws IOException {
        return fileToStorage(new String[]{dir}, name, ext);
    }

    /**
     * Builds storage/appId/dir[0]/dir[1]/name.ext. For example, app id 7, dirs {"a","b"}, name
     * "photo" and ext "png" give storage/7/a/b/photo.png. Missing parent folders are created, but
     * the file itself is not.
     */
    public File fileToStorage(String[] dir, String name, String ext) throws IOException {
        long appDbId = SnappiiApplication.getInstance().getAppModule().getAppId();
        String path = getFileStorageDir() + File.separator + appDbId + File.separator +
                StringUtils.join(dir, File.separator) + File.separator + name +
                (StringUtils.isEmpty(ext) ? "" : "." + ext);
        File file = new File(path);
        Files.createParentDirs(file);
        return file;
    }

    /**
     * Adds (1), (2) and so on before the extension until a free name is found. If /d/pic.jpg and
     * /d/pic(1).jpg exist, it returns /d/pic(2).jpg; a name that is already unused comes back as
     * given.
     */
    public static String getNearestAvailableName(String initialName) {
        String newName;
        String path = new File(initialName).getParent();
        String fileBaseName = Files.getNameWithoutExtension(initialName);
        String extension = Files.getFileExtension(initialName);
        File file = new File(initialName);
        int number = 1;
        newName = initialName;
        while (file.exists()) {
            newName = path + File.separator + fileBaseName + "(" + number + ")" +
                    (StringUtils.isNotEmpty(extension) ? "." + extension : "");
            file = new File(newName);
            number++;
        }
        return newName;
    }

    public File getFileWithNameIfExists(String url) {
        File resultFile = null;
        File file = getFile(url);
        if (file.exists()) {
            resultFile = file;
        } else {
            // Falls back to a file named by the bare hash with no extension, which is how the
            // image disk cache stores entries made with this same generator. listFiles gives null
            // if the folder can't be read, and the method then returns null.
            final String urlFileName = getFileNameGenerator().generate(url);
            File parent = new File(file.getParent());
            File[] filesWithName = parent.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String s) {
                    return FilenameUtils.getName(s).equals(urlFileName);
                }
            });
            if (filesWithName != null && filesWithName.length > 0) {
                resultFile = filesWithName[0];
            }
        }
        return resultFile;
    }
}
