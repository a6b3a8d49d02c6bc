package com.dorsanor.app.btexplorer;

import android.content.res.Resources;
import android.os.Handler;
import android.widget.TextView;

import com.dorsanor.logging.LogDatabase;
import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.BluetoothFtpSession;
import com.dorsanor.obex.ftp.FileEntry;
import com.dorsanor.app.support.ActivityNotifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class CreateFolderTask extends BackgroundTask implements Runnable
{
	private RemoteFileBrowserFragment browser = null;
	private Handler handler = null;
	private BluetoothFtpClient ftpClient = null;
	private BluetoothFtpSession session = null;
	private String folderName = null;
	private ArrayList<FileEntry> remoteFiles = null;
	private RemoteFileBrowserFragment.FileListAdapter adapter = null;
	private TextView headerView = null;
	private TextView countView = null;

    /**
	 * Creates a task that creates a folder on the remote
	 * device and then shows its contents.
	 *
	 * @param handler - method for communication with main thread.
	 * 
	 */
	CreateFolderTask( RemoteFileBrowserFragment fragment, Handler handler, BluetoothFtpClient ftpClient, BluetoothFtpSession session, String folderName, ArrayList<FileEntry> remoteFiles, RemoteFileBrowserFragment.FileListAdapter adapter, TextView headerView, TextView countView )
	{
		// The fragment's context is used to display error messages
		super( fragment.getContext(), handler );
		
		browser = fragment;
		this.handler = handler;
		this.ftpClient = ftpClient;
		this.session = session;
		this.folderName = folderName;
		this.remoteFiles = remoteFiles;
		this.adapter = adapter;
		this.headerView = headerView;
		this.countView = countView;
	}
    
    /**
     * Points the browser at the newly created folder so the user
     * doesn't have to open it by themselves.
     */
    private void openNewFolder()
    {
    	String currPath = RemoteFileBrowserFragment.getCurrentPath();
        String newPath  = null;
        
        // Root gets no extra separator: "/" + "Docs" gives "/Docs", while "/Music" + "/" + "Docs"
        // gives "/Music/Docs".
        if ( currPath.equals( "/" ) )
        {
            // Root...
            newPath  = currPath + this.folderName;
        }
        else
        {
            // Not root...
            newPath  = currPath + "/" + this.folderName;
        }
        browser.setCurrentPath(newPath);
    }
    
    
    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
    	Resources resources = null;
    	LogDatabase db = new LogDatabase( browser.getContext() );
    	ActivityNotifier notifier = new ActivityNotifier( browser.getContext() );
    	
    	try
    	{
		    try
		    {
		        // The folder is created with the new name, and entered. An IOException
		        // skips the logging, the path change and the reload.
		        this.ftpClient.createFolder( this.folderName, this.session );
		        
		        resources = browser.getResources();
		        // Logged before openNewFolder, so getCurrentPath still returns the parent folder;
		        // the entry reads parent, separator, then the new name.
		        db.log( resources.getString( R.string.log_folder_created ) + " " + RemoteFileBrowserFragment.getCurrentPath() + File.separator + this.folderName + " " +  
		        		resources.getString( R.string.str_on ) + " " + resources.getString( R.string.str_remote_device2 ) );
		        
		        notifier.logFolderCreated();
		        openNewFolder();
		        // The reload runs synchronously on this thread through run(). It comes after
		        // openNewFolder so it lists the new folder.
		        new LoadFolderTask( browser, this.handler, this.ftpClient, this.session, this.remoteFiles, this.adapter, this.headerView, this.countView ).run();
		    }
		    catch ( IOException e )
		    {
		    	notifier.reportException(e);
		    	showToast( R.string.error_folder_creation );
		    }
    	}
    	finally
    	{
    		// The log database is closed on success and on failure alike.
    		if ( db != null )
    		{
    			db.close();
    		}
    	}
    }
}
