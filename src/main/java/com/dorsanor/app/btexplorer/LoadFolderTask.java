package com.dorsanor.app.btexplorer;

import android.content.res.Resources;
import android.os.Handler;
import android.widget.TextView;

import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.BluetoothFtpSession;
import com.dorsanor.obex.ftp.FileEntry;

import java.util.ArrayList;

/**
 * Retrieves a folder listing from an FTP server.
 */
final class LoadFolderTask extends BackgroundTask implements Runnable
{

    /** "Items" label used when updating count text view */
    private static String itemsLabel = null;

    /** Used to update the folder listing */
    private RemoteFileBrowserFragment browser = null;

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

    /** Allows posting new items to main UI thread */
    private Handler handler = null;

    /**
     * Creates a new LoadFolderTask object.
     * 
     * @param browser   Used to update the folder listing.
     * @param handler   Allows posting new items to main UI thread.
     * @param ftpClient FTP client used to connect and browse.
     * @param session   Current FTP session.
     * @param items     List of items in current folder.
     * @param adapter   Used to notify list of data change.
     * @param nameView  Shows the current folder path.
     * @param countView Folder objects count.
     */
    LoadFolderTask( RemoteFileBrowserFragment browser, Handler handler, 
            BluetoothFtpClient ftpClient, BluetoothFtpSession session,
            ArrayList<FileEntry> items, RemoteFileBrowserFragment.FileListAdapter adapter,
            TextView nameView, TextView countView )
    {
        super( browser.getContext(), handler );

        this.browser = browser;
        this.ftpClient = ftpClient;
        this.session = session;
        this.items = items;
        this.adapter = adapter;
        this.nameView = nameView;
        this.countView = countView;
        this.handler = handler;

        resources = browser.getResources();
        // This static field is overwritten by every constructor and read later in the posted UI
        // runnable.
        itemsLabel = resources.getString( R.string.str_items  );
    }


    
    /**
     * Lists the server's current folder. On failure only a toast is shown, and the previous items
     * and labels stay as they were.
     */
    @Override
    public void run()
    {
        final FileEntry[] list;
        try
        {
            list = ftpClient.getFolderListing( session ).getEntries();
        }
        catch( Exception e )
        {
            showToast( 
                resources.getString( 
                    R.string.error_folder_listing ) );
            
            return;
        }

        /** 
         * Force listview refresh 
         */
        handler.post( new Runnable() {
            @Override
            public void run()
            {
                // Cleared only after the listing succeeded, so a failed fetch keeps the old
                // contents. Changed here on the UI thread, where the list reads the items.
                items.clear();

                for( FileEntry entry : list )
                {
                    items.add( entry );
                }

                // Reads the fragment's static path, so callers must call setCurrentPath() before
                // running this task.
                String path = RemoteFileBrowserFragment.getCurrentPath();
                
                nameView.setText( path );
                // For example, 12 entries give "12 " followed by the localized items label.
                countView.setText( "" + items.size() + " " + itemsLabel );
                
                adapter.notifyDataSetChanged();
            }
        });
    }

}
