/*
 * Sends app archives through the inherited FileSendTask flow. run shows progress and returns at
 * once, leaving sendFiles to a new thread. sendFiles turns each entry's path into a file name with
 * ".apk" appended, so path "Notes" becomes "Notes.apk", then hands the names to the superclass and
 * sends.
 */
package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.os.Handler;
import android.widget.BaseAdapter;

import com.dorsanor.obex.ftp.BluetoothFtpClient;

import java.io.File;
import java.util.ArrayList;

final class SendAppsTask extends FileSendTask {
	private ArrayList<FileEntry> entries = null;

	SendAppsTask(BluetoothFtpClient ftpClient, ArrayList<FileEntry> entries, ArrayList<File> files,
			Context context, Handler handler, BaseAdapter adapter){
		super(ftpClient, files, context, handler, adapter);
		this.entries = entries;
	}

	@Override
    public void run(){
		showProgress(resources.getString(R.string.progress_bar_msg_sending_app), 
				resources.getString(R.string.progress_msg_pushing_apps));
		Thread sendThread = new Thread(new Runnable(){
			@Override
			public void run() {
				sendFiles();				
			}
		});
		sendThread.start();
	}

	@Override
	protected void sendFiles(){
		try{
			ArrayList<String> fileNames = new ArrayList<String>();
			for(FileEntry entry : entries){
				String androidFileName = entry.path + ".apk";
				fileNames.add(androidFileName);
			}
			super.setFileNames(fileNames);
			super.sendFiles();
		}
		finally{
			// Whether sending succeeds or throws, the caller's entries list is emptied and the
			// adapter is told to redraw through handler.
			entries.clear();
			handler.post(new Runnable(){
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}	
}
