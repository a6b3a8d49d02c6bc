package com.dorsanor.app.btexplorer;

import android.content.res.Resources;
import android.os.Handler;
import android.widget.TextView;

import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.BluetoothFtpSession;
import com.dorsanor.obex.ftp.FileEntry;

import java.util.ArrayList;

/**
 * Sends commands to an FTP server to move through the folder structure.
 */
final class NavigateFolderTask extends BackgroundTask implements Runnable
{

    /** Action types */
    private int action = -1;

    /** Used to update the folder listing */
    private RemoteFileBrowserFragment browser = null;

    /** Target folder name */
    private String folderName = null;

    /** Allows posting new items to main UI thread */
    private Handler handler = null;

    /** FTP client used to connect and browse */
    private BluetoothFtpClient ftpClient = null;

    /** Current FTP session */
    private BluetoothFtpSession session = null;

    /** List of items in current folder */
    private ArrayList<FileEntry> items = null;

    /** Used to notify list of data change */
    private RemoteFileBrowserFragment.FileListAdapter adapter = null;

    /** Shows the current folder path */
    private TextView nameView = null;

    /** Shows the number of items in the folder */
    private TextView countView = null;

    /** Resource hook */
    private Resources resources = null;

    /**
     * Creates a new NavigateFolderTask object.
     * 
     * @param browser    Used to update the folder listing.
     * @param action     Action type.
     * @param folderName Current folder name.
     * @param handler    Allows posting new items to main UI thread.
     * @param ftpClient  FTP client used to connect and browse.
     * @param session    Current FTP session.
     * @param items      List of items in current folder.
     * @param adapter    Used to update the list data.
     * @param nameView   Current folder path.
     * @param countView  Folder objects count.
     */
    NavigateFolderTask( RemoteFileBrowserFragment browser, int action,
            String folderName, Handler handler, BluetoothFtpClient ftpClient,
            BluetoothFtpSession session, ArrayList<FileEntry> items,
            RemoteFileBrowserFragment.FileListAdapter adapter, TextView nameView,
            TextView countView )
    {
        super( browser.getContext(), handler );

        this.browser = browser;
        this.action = action;
        this.folderName = folderName;
        this.handler = handler;
        this.ftpClient = ftpClient;
        this.session = session;
        this.items = items;
        this.adapter = adapter;
        this.nameView = nameView;
        this.countView = countView;

        resources = browser.getResources();
    }

    /**
     * Action 1 goes to the root, 2 goes up one level and 3 enters folderName. Any other value does
     * nothing, though progress is still shown and dismissed.
     */
    @Override
    public void run()
    {
        try
        {
            showIndeterminateProgress( 
                resources.getString( 
                    R.string.progress_msg_moving_to_folder ), true );

            switch( action )
            {
                /** Return to the file system's root */
                case 1:

                    goToRoot();

                break;

                /** Move up a level */
                case 2:

                    goUp();

                break;

                /** Move into the specified folder */
                case 3:

                    enterFolder();

                break;
            }
        }
        finally
        {
            dismissProgress();
        }
    }

    /**
     * Moves to and retrieves a folder listing for the 
     * currently selected folder.
     */

    private void enterFolder()
    {
        try
        {
            // The displayed path changes only after the server accepts the move, so a failure
            // leaves it unchanged.
            ftpClient.enterFolder( folderName, session );
            
            /** Update the displayed folder path */
            String currentPath = RemoteFileBrowserFragment.getCurrentPath();
            String path = "";
    
            // Avoids a double slash at the root. "/" plus "docs" gives "/docs", and "/docs" plus
            // "pics" gives "/docs/pics".
            if( currentPath.equals( "/" ) )
            {
                path = currentPath + folderName;
            }
            else
            {
                path = currentPath + "/" + folderName;
            }

            browser.setCurrentPath( path );
            // run() is called directly, so the listing loads inside this task's progress dialog.
            new LoadFolderTask( browser, handler, ftpClient, session, items, 
                adapter, nameView, countView ).run();
        }
        catch( Exception e )
        {
            showToast( 
                resources.getString(
                    R.string.error_move_to_folder ) );
        }
    }

    /**
     * Moves to and retrieves a folder listing for the 
     * parent of the currently selected folder.
     */
    private void goUp()
    {
        try
        {   
            ftpClient.goToParentFolder( session );
            
            String currentPath = RemoteFileBrowserFragment.getCurrentPath();           
            // Drops the last path segment. "/docs/pics" becomes "/docs", and "/docs" or "/" become
            // "", which is mapped to "/" below.
            String newPath = currentPath.substring( 0, currentPath.lastIndexOf( "/" ) );
            
            if( newPath.equals( "" ) )
            {
                newPath = "/";
            }

            browser.setCurrentPath( newPath );
            new LoadFolderTask( browser, handler, ftpClient, session, items, 
                adapter, nameView, countView ).run();
        }
        catch( Exception e )
        {
            showToast( 
                resources.getString(
                    R.string.error_move_to_parent_folder ) );
        }  
    }

    /**
     * Moves to and retrieves a folder listing for the root folder.
     */
    private void goToRoot()
    {
        try
        {    
            ftpClient.goToRootFolder( session );
            
            // Keeps the displayed path in step with the server after the move to the root.
            browser.setCurrentPath( "/" );
            new LoadFolderTask( browser, handler, ftpClient, session, items, 
                adapter, nameView, countView ).run();
        }
        catch( Exception e )
        {
            showToast( 
                resources.getString(
                    R.string.error_move_to_root_folder ) );
        }
    }

}
