package com.dorsanor.app.btexplorer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.logging.LogDatabase;
import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.BluetoothFtpSession;
import btftp.errors.FtpException;

/**
 * Attempts to create an FTP server connection to a remote Bluetooth device.
 */
final class ConnectTask extends BluetoothEnablingTask implements Runnable
{

    /** BT device to connect to */
    private BluetoothDevice device = null;

    /** FTP client used to connect and browse */
    private BluetoothFtpClient ftpClient = null;

    /** Resource hook */
    private Resources resources = null;

    /**
     * Creates a new ConnectTask object.
     * 
     * @param context   Android context.
     * @param handler   Allows posting new items to main UI thread.
     * @param device    BT device to connect to.
     * @param ftpClient FTP client.
     */
    ConnectTask( Context context, BluetoothDevice device, Handler handler,
            BluetoothFtpClient ftpClient )
    {
        super( context, handler );

        this.device = device;
        this.ftpClient = ftpClient;

        resources = context.getResources();
    }

    /**
     * Same steps as ConnectAndBrowseTask, but it stops after storing the session. No listing is
     * loaded, and the activity stays open on failure.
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

            BluetoothAdapterWrapper adapter = 
                BluetoothAdapterWrapper.getInstance();

            if( adapter.isEnabled() )
            {
                // An ongoing Bluetooth search slows connection attempts, so it is cancelled first.
                if( adapter.isDiscovering() )
                {
                    adapter.cancelDiscovery();
                }              
            }
            else
            {
                if( ! enableBluetooth() )
                {
                    return;
                }
                
                // Ends on notify or after 15 s, so the adapter state is checked again below.
                waitFor( lock, 15000L );

                /** Handle any errors turning Bluetooth on */
                if( ! adapter.isEnabled() )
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
                // A thrown FtpException is handled by the same null check as a null return.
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

            // Published only after a session exists, so later tasks read a live connection.
            TabHolderActivity.connected = true;
            TabHolderActivity.setConnection( session );

            log.log( resources.getString( R.string.log_connected_to_ftp_service ) +
                " " + session.getDevice().getName() +
                " (" + session.getDevice().getAddress() + ")" );
        }
        finally
        {
            dismissProgress();

            // Only set when enableBluetooth() registered a receiver, which does not happen when
            // Bluetooth was already on.
            if( registered )
            {
                unregisterStateReceiver();
            }

            if( log != null )
            {
                log.close();
            }
        }
    }

}
