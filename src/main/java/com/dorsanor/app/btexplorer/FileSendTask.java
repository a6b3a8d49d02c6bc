/*
 * Pushes a list of local files to the connected Bluetooth device over OBEX FTP. run shows a
 * progress dialog and starts a worker thread. The worker sends each file in order, optionally
 * under a remote name set by setFileNames, and logs and notifies each successful send. Once the
 * worker ends, it dismisses progress, clears the file and name lists, and refreshes the adapter
 * through the handler.
 */
package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.BaseAdapter;

import com.dorsanor.logging.LogDatabase;
import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.obex.ftp.BluetoothFtpClient;

import jsr82.obex.FtpFileStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

class FileSendTask extends BackgroundTask implements Runnable {

	private BluetoothFtpClient ftpClient = null;
	private ArrayList<File> files = null;
	protected Handler handler = null;
	protected BaseAdapter adapter = null;
	protected Resources resources = null;	
	private Context context = null;
	private ArrayList<String> fileNames = null;
	
	public FileSendTask(
			BluetoothFtpClient ftpClient,
			ArrayList<File> files,
			Context context,
			Handler handler,
			BaseAdapter adapter) {
		
		super(context, handler);
		this.ftpClient = ftpClient;
		this.files = files;
		this.adapter = adapter;
		this.handler = handler;
		this.context = context;
		this.resources = context.getResources();
	}
	
	/**
	 * The transfer runs on a new thread, so this returns as soon as the progress dialog is
	 * requested.
	 */
	public void run() {
		
		showProgress(resources.getString(R.string.progress_bar_msg_sending_file), resources.getString(R.string.progress_msg_pushing_files));
		
		new Thread(
				new Runnable() {
					public void run() {
						sendFiles();
					}
				}).start();
	}
	
	/**
	 * Remote names match the files by index, and any missing position falls back to the local file
	 * name.
	 */
	protected void setFileNames(ArrayList<String> list) {
		this.fileNames = list;
	}
	
	/**
	 * Returns null when no list was set or the list is too short. With two names, index 2 gives
	 * null.
	 */
	private String getFileName(int index) {
		if (fileNames != null  && fileNames.size() >= (index+1)) {
			return fileNames.get(index);
		} else return null;
	}
	
	protected void sendFiles() {

        LogDatabase logDatabase = new LogDatabase(context);

        ActivityNotifier notifier = new ActivityNotifier(context);
		try {
			int i = -1;
			String name = null;
			// The first failure leaves the loop, so files after it are neither sent nor logged.
			for (File file : files) {
				++i;
				name = getFileName(i);
				if (name == null) {
					name = file.getName();
				}
                sendFile(file, name);
				
				logDatabase.log(resources.getString(R.string.log_uploaded_file)+" "+file.toString()+" "+
						resources.getString(R.string.str_to)+" "+TabHolderActivity.getConnection().getDevice().getName()+" "+
						resources.getString(R.string.str_from)+" "+resources.getString(R.string.str_this_device));
				
				// The ".apk" test uses the local file name and is case-sensitive.
				if (file.getName().endsWith(".apk")) {
					notifier.notifyApkSent(name,file.length());
				} else {
					notifier.notifyFileSent(name,file.length());
				}
			}
		} 
		catch(Throwable e) {
			notifier.notifyError(e);
			showToast(resources.getString(R.string.error_file_push));
			
		} finally {
			
			dismissProgress();
			files.clear();
			if (fileNames != null) {
				fileNames.clear();
			}

            // The adapter refresh is posted to the handler's thread instead of running on this
            // worker thread.
            handler.post(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

            if (logDatabase != null) logDatabase.close();
		}
	}
	
	/**
	 * Opens a remote stream sized to the local file length and copies the file in 10240-byte
	 * chunks. The percentage is sent after each chunk.
	 */
	private void sendFile(File file, String name) throws IOException {

        setProgressMessage(resources.getString(R.string.str_file)+" "+name+"\n"+resources.getString(R.string.progress_bar_msg_sending_to)+" "+TabHolderActivity.getConnection().getDevice().getName());

		FileInputStream fis = new FileInputStream(file);
		
		long size = file.length();
		OutputStream outStream = null;
		FtpFileStream ftpStream = null;
		try {
			ftpStream = ftpClient.sendFile(name,
                    size,
                    TabHolderActivity.getConnection());
			outStream = ftpStream.openOutputStream();
			
			byte[] buffer = new byte[10240];
			double sent = 0, fraction;
			int bytes = 0, percent;
			BufferedInputStream inStream = new BufferedInputStream(fis);
			while((bytes = inStream.read(buffer, 0, buffer.length)) != -1) {
				if (bytes != -1) {
					outStream.write(buffer, 0, bytes);
					sent += bytes;
					fraction = sent/size;
					percent = (int)Math.floor(fraction*100);
					setProgress(percent);
				}
			}
			outStream.flush();
			
			if (inStream != null) {
				inStream.close();
			} if (outStream != null) {
				outStream.close();
			}

            setProgressMessage(resources.getString(R.string.progress_msg_done));
			
		} finally {

			// Both the local input and the FTP stream are closed whether the copy succeeds or
			// throws.
			if (fis != null) fis.close();
			if (ftpStream != null) ftpStream.close();
		}
	}
}
