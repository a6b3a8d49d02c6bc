/*
 * Local file helpers used by background tasks: a depth-first recursive delete, and a buffered copy
 * that reports its progress as a percentage to a BackgroundTask. Neither method throws; both
 * report failure through their boolean result.
 */
package com.dorsanor.app.btexplorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class FileOperations {

    /**
     * Returns true when the path did not exist. For a directory the result is that of deleting the
     * directory itself, which fails if any child was left behind.
     */
    boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            if (file.delete()) {
                return true;
            }
            return false;
        }

        // listFiles gives null when the folder cannot be listed; the folder's own delete then
        // decides the result.
        File[] children = file.listFiles();
        if (children == null || children.length == 0) {
            return file.delete();
        }
        for (File child : children) {
            // Recursion goes depth first, so a folder's contents are removed before the folder
            // itself; the result for each child is not checked here.
            deleteRecursively(child);
        }
        return file.delete();
    }

    /**
     * Returns true only when the whole source was written to dest. An IOException on open, read,
     * write or close gives false, and a partly written dest is left in place.
     */
    boolean copyFile(File src, File dest, BackgroundTask handler) {

        boolean success = false;
        FileInputStream input = null;
        FileOutputStream output = null;

        try {
            String destinationPath = dest.getAbsolutePath();
            // The parent is the absolute path cut at its last separator, so "/sdcard/a/b.txt"
            // gives "/sdcard/a".
            String basePath = destinationPath.substring(0,
                    destinationPath.lastIndexOf(File.separator));
            File parent = new File(basePath);

            // A missing parent is created first; if that fails nothing is copied and false is
            // returned.
            if ((parent.exists()) || ((parent.exists() != true) && (parent.mkdirs()))) {

                input = new FileInputStream(src);
                output = new FileOutputStream(dest);
                // sent is a double so that sent / total divides in floating point instead of
                // truncating to zero.
                double sent = 0;
                long total = src.length();
                // This is a 10 KB buffer. A read may return fewer bytes, so only the count
                // actually read is written and added to sent.
                byte[] buffer = new byte[10240];
                int bytes;
                while ((bytes = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytes);
                    sent += bytes;
                    // For example, 10240 of 40960 bytes gives 25.
                    int percent = (int) Math.floor((sent / total) * 100);
                    handler.setProgress(percent);
                }
                // The streams are closed here as well as in finally, so that output is flushed and
                // any error while closing counts as a failed copy before success is set.
                if (input != null) input.close();
                if (output != null) output.close();
                success = true;
            }
        } catch (IOException e) {
            success = false;
        } finally {
            // Closes what a failed copy left open; closing a closed stream does nothing.
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
            }
        }
        return success;
    }
}
