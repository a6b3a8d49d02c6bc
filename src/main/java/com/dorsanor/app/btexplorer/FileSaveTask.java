/*
 * Copies an incoming stream into a file in a given folder on a background thread, reporting
 * progress and the outcome through a BackgroundTask listener. run creates the target file and
 * rejects any name that resolves outside the folder. It then copies in fixed-size chunks, updating
 * a percentage, and schedules an APK scan on the saved file. The second constructor marks the save
 * as remote, which adds a success toast and a log entry.
 */
package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.dorsanor.logging.LogDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSaveTask implements Runnable {
	
	private String folder = null;
	private String fileName = null;
	private InputStream input = null;
	private long length = 0;
	private BackgroundTask listener = null;
	/**
	 * Set only by the second constructor; it decides whether run shows a success toast and writes
	 * a log entry.
	 */
	private boolean isRemote = false;
	private Resources resources = null;
	private Context context = null;
	
	public FileSaveTask(
            String folder,
            String file,
            long length,
            InputStream input,
            Context context,
            Handler handler,
            BackgroundTask listener) {

        this.folder = folder;
        this.fileName = file;
        this.length = length;
        this.input = input;
        this.context = context;
        this.listener = listener;
        this.resources = context.getResources();
    }

    public FileSaveTask(String folder,
                        String file,
                        String type,
                        long length,
                        InputStream input,
                        Context context,
                        Handler handler,
                        BackgroundTask listener) {

        this.folder = folder;
        this.fileName = file;
        this.length = length;
        this.input = input;
        this.listener = listener;
        this.context = context;
        this.isRemote = true;
        this.resources = context.getResources();
    }
	
	@Override
	public void run() {
		
		// Data moves in 10240-byte chunks, and the progress value is updated after each chunk.
		byte[] buffer = new byte[10240];
		FileOutputStream output = null;
		try {
			File target = new File(folder+File.separator+fileName);
			// A name such as "../x" resolves outside the folder, so it is refused before any file
			// is created and reported with the error toast below.
			if (!isInsideFolder(target, folder)) {
				throw new IOException(fileName);
			}
			output = new FileOutputStream(target);

            listener.setProgressMessage(resources.getString(R.string.str_file)+" "+fileName+"\n"+
                    resources.getString(R.string.progress_bar_msg_saving_in)+" "+folder);
			double sent = 0;
			int percentComplete = 0;
            int bytes = 0;
			
			while((bytes = input.read(buffer)) != -1) {

				output.write(buffer,0,bytes);
				sent += bytes;
				// The percentage is based on the expected length, not the bytes read. For example,
				// 5120 bytes written of 10240 expected gives floor(50.0) = 50.
				percentComplete = (int)Math.floor((sent/length)*100);
				listener.setProgress(percentComplete);
			}
			output.flush();
			output.close();

            // The scan is scheduled only after the output has been flushed and closed, so it sees
            // the complete file.
            new ApkScanner(context).scheduleScan(folder, fileName, isRemote);

			if (isRemote) {
				listener.showToast(resources.getString(R.string.str_file_saved)+ folder+"/"+fileName);
				LogDatabase logDatabase = new LogDatabase(context);
				try {
					logDatabase.log(
                            resources.getString(R.string.str_remote_device)+" "+
                            resources.getString(R.string.log_uploaded_file)+" "+
                            resources.getString(R.string.str_to)+" "+
                            resources.getString(R.string.str_this_device)+" "+
                            resources.getString(R.string.str_at)+" "+folder+File.separator+fileName
                    );
				} finally {
					if (logDatabase != null) logDatabase.close();
				}
			}
		} 
		catch (IOException e) {
			listener.showToast(resources.getString(R.string.error_file_save)+fileName);
		}
		finally {
			// Closes the output a failed copy left open; closing it again does nothing.
			try {
				if (output != null) output.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * getCanonicalPath resolves ".." and links before the prefix test. A separator is appended so
	 * a base of "/data/dl" accepts "/data/dl/a" but rejects "/data/dl2/a".
	 */
	private static boolean isInsideFolder(File target, String folder) throws IOException {
		String base = new File(folder + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}
}
