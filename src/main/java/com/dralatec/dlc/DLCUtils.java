/*
 * Lists, copies and deletes files under the app's private files directory, treating every path
 * argument as relative to it. Each entry point locks DLCUtils.class, either in a synchronized
 * block or as a static synchronized method, so they run one at a time. The lock is reentrant, so
 * recursive calls on subdirectories do not block.
 */
package com.dralatec.dlc;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DLCUtils {
    private static final String TAG = "DRALATEC DLCUtils";

    /**
     * Recurses into subdirectories and returns file paths relative to the files directory. For
     * example, "dlc" holding a.txt and x/b.png gives "dlc/a.txt" and "dlc/x/b.png", in listFiles
     * order. A missing path gives an empty list because listFiles returns null.
     */
    static List<String> getListPathsInLocalFS(String path) {
        synchronized (DLCUtils.class) {
            File filesDir = DralatecApp.getAppContext().getFilesDir();
            File dirPath = new File(filesDir, path);
            File[] filesList = dirPath.listFiles();
            List<String> paths = new ArrayList<String>();
            if (filesList != null) {
                for (File f : filesList) {
                    if (f.isDirectory()) {
                        List<String> dirPaths = getListPathsInLocalFS(path + "/" + f.getName());
                        paths.addAll(dirPaths);
                    } else {
                        paths.add(path + "/" + f.getName());
                    }
                }
            }

            return paths;
        }
    }

    /**
     * Copies a file or directory tree within the files directory. A missing source is silently
     * ignored. With overwrite false, existing destination files are kept; with overwrite true they
     * are overwritten.
     */
    static void copyOnFS(String source, String destination, boolean overwrite) throws IOException {
        synchronized (DLCUtils.class) {
            File filesDir = DralatecApp.getAppContext().getFilesDir();
            File sourceFile = new File(filesDir, source);
            if (!sourceFile.exists()) {
                return;
            }
            File destFile = new File(filesDir, destination);

            if (sourceFile.isDirectory()) {
                // mkdir also returns false if the directory already exists, so existence is
                // checked again before giving up.
                if (!destFile.exists() && !destFile.mkdir()) {
                    if (!destFile.exists()) {
                        DralatecUtils.LogError(TAG, "(copyOnFS) Unable to create directory" + destFile.getAbsolutePath());
                        return;
                    }
                }

                String[] children = sourceFile.list();
                // Each child is copied by a recursive call on the extended relative paths, so
                // nested directories are rebuilt level by level under the same overwrite rule.
                for (int i = 0; i < children.length; i++) {
                    String newSource = source + File.separator + children[i];
                    String newDest = destination + File.separator + children[i];
                    copyOnFS(newSource, newDest, overwrite);
                }
            } else {
                copyFilePrivOnFS(new FileInputStream(sourceFile), destFile, overwrite);
            }

        }
    }

    /**
     * This method is only called inside copyOnFS's lock. It owns the input stream and closes it
     * whether the copy is skipped or done.
     */
    private static void copyFilePrivOnFS(InputStream in, File dst, boolean overwrite) throws IOException {
        if (dst.exists() && !overwrite) {
            in.close();
            return;
        }

        // try-with-resources closes both streams even when a read or write throws. The loop ends
        // when read returns -1 at end of stream.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Returns true when nothing exists at the path, so a second delete still succeeds. File.delete
     * returns false for a non-empty directory.
     */
    public static synchronized boolean deleteFileFromFS(String filePath) {
        File filesDir = DralatecApp.getAppContext().getFilesDir();
        File file = new File(filesDir, filePath);

        if (!file.exists()) {
            return true;
        }

        return file.delete();
    }

    public static boolean deleteRecursiveFromFS(String filePath) {
        synchronized (DLCUtils.class) {
            File filesDir = DralatecApp.getAppContext().getFilesDir();
            File file = new File(filesDir, filePath);

            if (file.exists()) {
                if (file.isDirectory()) {
                    // Children go first because File.delete fails on a non-empty directory. The
                    // first failing child returns false and leaves the remaining entries in place.
                    for (File child : file.listFiles()) {
                        if (!deleteRecursiveFromFS(filePath + File.separator + child.getName())) {
                            return false;
                        }
                    }
                }
                return file.delete();
            }
            return true;
        }
    }

    /**
     * Walks the tree like getListPathsInLocalFS but returns absolute paths.
     */
    static List<String> getListPathsFS(String path) {
        synchronized (DLCUtils.class) {
            File filesDir = DralatecApp.getAppContext().getFilesDir();
            File dirPath = new File(filesDir, path);
            File[] filesList = dirPath.listFiles();
            List<String> paths = new ArrayList<String>();
            if (filesList != null) {
                for (File f : filesList) {
                    if (f.isDirectory()) {
                        List<String> dirPaths = getListPathsFS(path + "/" + f.getName());
                        paths.addAll(dirPaths);
                    } else {
                        paths.add(f.getAbsolutePath());
                    }
                }
            }

            return paths;
        }
    }

    /**
     * Joins folder and localPath with "/" under the files directory without checking that the
     * result exists.
     */
    static synchronized String getPathsFS(String folder, String localPath) {
        File filesDir = DralatecApp.getAppContext().getFilesDir();
        File file = new File(filesDir, folder + "/" + localPath);

        return file.getAbsolutePath();
    }
}
