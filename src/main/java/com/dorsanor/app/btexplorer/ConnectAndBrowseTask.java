package com.dorsanor.app.btexplorer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.TextView;

import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.logging.LogDatabase;
import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.BluetoothFtpSession;
import com.dorsanor.obex.ftp.FileEntry;
import btftp.errors.FtpException;

import java.util.ArrayList;

/**
 * Attempts to create an FTP server connection then automatically starts
 * browsing the remote server's folder contents.
 */
final class ConnectAndBrowseTask extends BluetoothEnablingTask implements Runnable
{

    /** Enclosing file browsing activity */
    private RemoteFileBrowserFragment fileBrowser = null;

    /** BT device to connect to */
    private BluetoothDevice device = null;

    /** FTP client used to connect and browse */
    private BluetoothFtpClient ftpClient = null;

    /** Android context */
    private Context context = null;

    /** Items in current or parent folder */
    private ArrayList<FileEntry> items = null;

    /** Used to update the list data */
    private RemoteFileBrowserFragment.FileListAdapter listAdapter = null;

    /** Label showing the current folder path */
    private TextView statusView = null;

    /** Label showing the number of items in the folder */
    private TextView countView = null;

    /** Allows posting new items to main UI thread */
    private Handler handler = null;

    /** Resource hook */
    private Resources resources = null;

    /**
     * Creates a new ConnectAndBrowseTask object.
     * 
     * @param fileBrowser    Enclosing file browsing activity.
     * @param device         BT device to connect to.
     * @param handler        Allows posting new items to main UI thread.
     * @param ftpClient      FTP client used to connect and browse.
     * @param items          Items in current or parent folder.
     * @param adapter        Used to update the list data.
     * @param folderPath     Label for full path to folder.
     * @param folderContents Label for the current folder's item count.
     */
    ConnectAndBrowseTask( RemoteFileBrowserFragment fileBrowser,
            BluetoothDevice device, Handler handler, BluetoothFtpClient ftpClient,
            ArrayList<FileEntry> items, RemoteFileBrowserFragment.FileListAdapter adapter, 
            TextView folderPath, TextView folderContents )
    {
        super( fileBrowser.getContext(), handler );

        this.fileBrowser = fileBrowser;
        this.device = device;
        this.context = fileBrowser.getContext();
        this.handler = handler;
        this.ftpClient = ftpClient;
        this.items = items;
        this.listAdapter = adapter;
        this.statusView = folderPath;
        this.countView = folderContents;

        this.resources = context.getResources();
    }

    /**
     * Turns Bluetooth on if needed, connects, and publishes the session to TabHolderActivity. It
     * then loads the root listing on this same thread. If no session was made, finally closes the
     * hosting activity.
     */
    @Override
    public void run()
    {
        BluetoothFtpSession session = null;

        LogDatabase log = new LogDatabase( context );

        try
        {
            /** Turn the Bluetooth adapter on */
            showIndeterminateProgress( 
                resources.getString(
                    R.string.progress_dialog_msg_connecting_to_device ),
                    false );

            BluetoothAdapterWrapper wrapperAdapter = 
                BluetoothAdapterWrapper.getInstance();

            if( wrapperAdapter.isEnabled() )
            {
                // An ongoing Bluetooth search slows connection attempts, so it is cancelled before
                // connecting.
                if( wrapperAdapter.isDiscovering() )
                {
                    wrapperAdapter.cancelDiscovery();
                }              
            }
            else
            {
                if( ! enableBluetooth() )
                {
                    return;
                }
                
                // lock and registered belong to BluetoothEnablingTask. The wait ends on notify or
                // after 15 s, so isEnabled() is checked again below.
                waitFor( lock, 15000L );

                /** Handle any errors turning Bluetooth on */
                if( ! wrapperAdapter.isEnabled() )
                {
                    showLongToast( 
                        resources.getString(
                            R.string.toast_msg_error_turning_on_bt ) );

                    return;
                }

            }

            /** Connect to the device's FTP service */
            setProgressMessage(
                resources.getString(
                    R.string.progress_dialog_msg_connecting_to_device ) );

            try
            {
                session = ftpClient.connect( device );
            }
            catch( FtpException e )
            {
                // A thrown FtpException and a null return both end up in the same null check
                // below.
                session = null;
            }

            if( session == null )
            {
                showToast( 
                    resources.getString(
                        R.string.toast_msg_ftp_connect_error ) );

                return;
            }
            new ActivityNotifier( context )
                .onFtpConnected( session.getGreeting() );

            // Set only once a session exists, so tasks reading getConnection() see a live session.
            TabHolderActivity.connected = true;
            TabHolderActivity.setConnection( session );

            log.log( resources.getString( R.string.log_connected_to_ftp_service ) +
                " " + session.getDevice().getName() + 
                " (" + session.getDevice().getAddress() + ")" );
            
            /** A new connection always starts at the root folder */
            fileBrowser.setCurrentPath( "/" );
            // run() is called directly, so the listing loads synchronously while the connecting
            // progress dialog is still shown.
            new LoadFolderTask( fileBrowser, handler, ftpClient, session, 
                items, listAdapter, statusView, countView ).run();
        }
        finally
        {
        	// Cleared on every exit so a new connect attempt can be started.
        	RemoteFileBrowserFragment.connecting = false;
        	
            dismissProgress();
            
            if( registered )
            {
                unregisterStateReceiver();
            }

            if( log != null )
            {
                log.close();
            }
            
            // Any failure before a session exists, including Bluetooth not turning on, closes the
            // activity.
            if( session == null )
            {
                fileBrowser.getActivity().finish();
            }
        }
    }

}
