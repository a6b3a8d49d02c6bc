package com.dorsanor.app.btexplorer;

import android.content.res.Resources;
import android.os.Handler;

import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.logging.LogDatabase;
import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.FileEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sends a command to an FTP server to delete specified folders and files.
 */
final class DeleteFilesTask extends BackgroundTask implements Runnable
{

    /** Used to update the folder listing */
    private RemoteFileBrowserFragment browser = null;
    
    /** FTP client used to connect and browse */
    private BluetoothFtpClient ftpClient = null;
    
    /** List of selected folders and files */
    private ArrayList<FileEntry> items = null;

    /** Allows posting new items to main UI thread */
    private Handler handler = null;

    /** Resource hook */
    private Resources resources = null;
    
    /**
     * Creates a new DeleteFilesTask object.
     * 
     * @param ftpClient FTP client used to connect and browse.
     * @param items     List of selected folders and files.
     * @param browser   Used to update the folder listing.
     * @param handler   Allows posting new items to main UI thread.
     */
    public DeleteFilesTask( BluetoothFtpClient ftpClient, 
            ArrayList<FileEntry> items, 
            RemoteFileBrowserFragment browser,
            Handler handler )
    {
        super( browser.getContext(), handler );
        
        this.ftpClient = ftpClient;
        this.items = items;
        this.handler = handler;
        this.browser = browser;
        
        resources = browser.getResources();
    }
    
    /**
     * Deletes items in list order. The first failure ends the loop: earlier items stay deleted and
     * later ones are not tried. The selection is cleared and the listing refreshed either way.
     */
    @Override
    public void run()
    {
        LogDatabase log = new LogDatabase( browser.getContext() );
        ActivityNotifier notifier = new ActivityNotifier( browser.getContext() );

        // Declared outside the try so the catch block can tell whether the failing entry was a
        // folder or a file.
        FileEntry item = null;
        
        try
        {
            showIndeterminateProgress( 
                resources.getString( 
                    R.string.progress_msg_deleting_files ), false );
            
            Iterator<FileEntry> iter = items.iterator();
            
            while( iter.hasNext() )
            {
                item = iter.next();
                // Logging and notification follow deleteEntry(), so only deletions that returned
                // without error are recorded.
                deleteEntry( item );

                /** Log the deletion */
                if( item.isFolder() )
                {
                    log.log( resources.getString( R.string.log_deleted_folder ) +
                        " " + item.getName() + 
                        " " + resources.getString( R.string.str_on ) + " " +
                        resources.getString( R.string.str_remote_device2 ) );

                    notifier.onFolderDeleted();
                }
                else
                {
                    log.log( resources.getString( R.string.log_deleted_file ) +
                        " " + item.getName() +
                        " " + resources.getString( R.string.str_on ) + " " +
                        resources.getString( R.string.str_remote_device2 ) );

                    notifier.onFileDeleted();
                }                   
            }
            
            showLongToast(              
                resources.getString(
                    R.string.progress_msg_selected_files_deleted ) );
        }
        catch( Exception e )
        {
            // item is the entry whose deletion threw.
            if( item.isFolder() )
            {
                notifier.onFolderDeleteError( e );
            }
            else
            {
                notifier.onFileDeleteError( e );
            }

            if( item.isFolder() )
            {
                showToast( 
                    resources.getString(
                        R.string.error_folder_delete ) );
            }
            else
            {
                showToast( 
                    resources.getString(
                        R.string.error_file_delete ) );
            }
        }
        finally
        {
            dismissProgress();

            // Cleared so the same selection is not acted on again.
            items.clear();

            /** Force listview refresh */
            handler.post( new Runnable() {
                @Override
                public void run()
                {
                    browser.refreshListing();
                }
            });

            if( log != null )
            {
                log.close();
            }
        }
    }
    
    /**
     * Sends the command to the FTP server to delete the specified
     * folder or file.
     * 
     * @param item Folder or file to delete from the remote server.
     * 
     * @throws IOException Thrown if the FTP server does not acknowledge the
     * command to delete the specified folder or file, or the server
     * manifests an error when trying to delete the specified folder or file.
     */
    private void deleteEntry( FileEntry item )
        throws IOException
    {
        String name = item.getName();
        
        setProgressMessage(
            resources.getString( R.string.progress_msg_deleting ) + name );
 
        // Only the bare entry name is sent, using the shared connection held by TabHolderActivity.
        ftpClient.deleteFile( name, TabHolderActivity.getConnection() );

        setProgressMessage(
            resources.getString( R.string.progress_msg_done ) );
    }

}
