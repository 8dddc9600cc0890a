/*
 * Wraps file access for the app's data folder on external storage: listing a folder, testing for
 * or deleting one file, and turning a path into a shareable Uri. getFileUri is the hub for Uris;
 * getFileUriFromRelativePath prefixes the storage folder and delegates to it, and InstallApp uses
 * it on Android N and later to hand an APK to the system installer. deleteFile and isFileExists
 * swallow exceptions into false, while getFileUri shows an error dialog and returns null.
 */
package com.lorvinex.taclibrary.Classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.R;

import java.io.File;

/**
 * Every path here except getFileUri is resolved under the external storage root plus "/LorvinexDB".
 * Backslashes in the given parts become forward slashes.
 */
public class CFileManager {

    /**
     * Unlike getFileList, the array includes subdirectories and the folder part is not trimmed;
     * listFiles() may itself return null on an I/O or permission error.
     */
    public final static File[] getFileListArray(String aFolderPath) {
        String lPath = Environment.getExternalStorageDirectory() + "/LorvinexDB";
        lPath += "/" + aFolderPath.replace("\\", "/");

        File lFile = new File(lPath);
        if (!lFile.isDirectory())
            return null;
        return lFile.listFiles();
    }

    /**
     * Returns a comma-joined list of file names, with subfolders skipped, for example
     * "a.db,b.jpg". It is empty if the folder has no files and null if it is not a directory or
     * cannot be listed.
     */
    public final static String getFileList(String aFolderPath) {
        String lFiles = "";
        String lPath = Environment.getExternalStorageDirectory() + "/LorvinexDB";
        lPath += "/" + aFolderPath.replace("\\", "/");
        File lFile = new File(lPath);
        if (!lFile.isDirectory())
            return null;

        File[] lFileList = lFile.listFiles();
        if (lFileList == null)
            return null;
        for (File theFile : lFileList) {
            if (theFile.isFile()) {
                lFiles += (lFiles.length() > 0 ? "," : "") + theFile.getName();
            }
        }

        return lFiles;
    }

    /**
     * Three results: true when deleted, false when delete() failed or an exception was thrown, and
     * null when the path is missing or is a directory, so check for null before unboxing.
     */
    public final static Boolean deleteFile(String aFolderPath, String aFilename) {
        Boolean lIsOK = false;
        try {
            String lPath = Environment.getExternalStorageDirectory() + "/LorvinexDB";
            // An empty or blank folder puts the file directly under the LorvinexDB root.
            if (aFolderPath.trim().length() > 0) {
                lPath += "/" + aFolderPath.trim().replace("\\", "/");
            }
            // The filename may carry its own subfolders: folder "Voice" with name "x\a.mp3"
            // resolves to ".../LorvinexDB/Voice/x/a.mp3".
            lPath += "/" + aFilename.trim().replace("\\", "/");
            File lFile = new File(lPath);
            if (!lFile.isFile())
                return null;
            lIsOK = lFile.delete();
        } catch (Throwable ex) {

        }
        return lIsOK;
    }


    /**
     * Builds the path exactly as deleteFile does; a directory of that name gives false, as does
     * any exception.
     */
    public final static Boolean isFileExists(String aFolderPath, String aFilename) {
        Boolean lIsOK = false;
        try {
            String lPath = Environment.getExternalStorageDirectory() + "/LorvinexDB";
            if (aFolderPath.trim().length() > 0) {
                lPath += "/" + aFolderPath.trim().replace("\\", "/");
            }
            lPath += "/" + aFilename.trim().replace("\\", "/");


            File lFile = new File(lPath);
            if (lFile.isFile()) {
                lIsOK = lFile.exists();
            }

        } catch (Throwable ex) {

        }
        return lIsOK;
    }


    /**
     * Takes an absolute path. The authority must match a FileProvider declared in the manifest
     * whose paths cover the file, or getUriForFile throws IllegalArgumentException, which lands in
     * the catch.
     */
    public static Uri getFileUri(String aFilePath, Context aContext) {
        Uri lFileURI = null;
        try {
            File lFile = new File(aFilePath);
            if (!lFile.exists()) {
                throw new Exception("File not found: " + aFilePath);
            }

            lFileURI = FileProvider.getUriForFile(aContext, aContext.getApplicationContext().getPackageName() + ".fileprovider", lFile);

        } catch (Exception ex) {
            DialogBox.ShowError(aContext, ex.getMessage(), aContext.getResources().getString(R.string.word_error));
        }
        return lFileURI;
    }

    public static Uri getFileUriFromRelativePath(String aFileRelativePath, Context aContext) {
        // The prefix already ends in a slash and another is added, giving
        // "LorvinexDB//Voice/a.mp3", which java.io.File collapses; backslashes are not converted
        // here.
        String lPath = Environment.getExternalStorageDirectory() + "/LorvinexDB/";
        String lFilePath = lPath+ "/" + aFileRelativePath;
        return getFileUri(lFilePath, aContext);
    }

    public static void InstallApp(String aFilePath, Context aContext) {

        Intent intent;
        String mimetype = "application/vnd.android.package-archive";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri lAppUri = CFileManager.getFileUri(aFilePath, aContext);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(lAppUri, mimetype);
            // Required because aContext may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            File lF = new File(aFilePath);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(lF), mimetype);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        aContext.startActivity(intent);
    }
}
