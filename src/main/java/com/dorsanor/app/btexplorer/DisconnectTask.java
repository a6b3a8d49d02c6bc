package com.dorsanor.app.btexplorer;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;

import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.logging.LogDatabase;
import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.BluetoothFtpSession;

/**
 * Closes an open FTP server connection.
 */
final class DisconnectTask extends BackgroundTask implements Runnable
{
    
    /** FTP client used to connect and browse */
    private BluetoothFtpClient ftpClient = null;
    
    /** FTP session to close */
    private BluetoothFtpSession session = null;
    
    /** Android activity */
    private Activity activity = null;
    
    /** Resource hook */
    private Resources resources = null;
    
    /**
     * Creates a new DisconnectTask object.
     * 
     * @param activity  Enclosing activity.
     * @param handler   Allows posting new items to main UI thread.
     * @param ftpClient FTP client used to connect and browse.
     * @param session   FTP session being closed.
     */
    DisconnectTask( Activity activity, Handler handler, BluetoothFtpClient ftpClient,
            BluetoothFtpSession session )
    {
        super( activity, handler );
        
        this.activity = activity;
        this.ftpClient = ftpClient;
        this.session = session;
        
        resources = activity.getResources();
    }
    
    /**
     * Closes the session, clears the shared connection state, logs the disconnect and finishes the
     * activity.
     */
    @Override
    public void run()
    {
        LogDatabase log = new LogDatabase( activity );
        ActivityNotifier notifier = new ActivityNotifier( activity );

        try
        {
            showIndeterminateProgress( 
                    resources.getString( 
                            R.string.progress_dialog_msg_disconnecting_from_device ), true );
                    // closeSession() catches its own errors. The connection state is still cleared
                    // and the activity finished when the disconnect fails.
                    closeSession();

            // Cleared so later tasks do not pick up the closed session.
            TabHolderActivity.connected = false;
            TabHolderActivity.setConnection( null );

            log.log( resources.getString( 
                    R.string.log_disconnected_from_ftp_service ) + ": " + 
                session.getDevice().getName() + 
                " (" + session.getDevice().getAddress() + ")" );
                    
            notifier.onFtpDisconnected();
                    
            activity.finish();
        }
        finally
        {
            dismissProgress();
            
            if( log != null )
            {
                log.close();
            }
        }
    }
    
    /**
     * Close open FTP connection to remote Bluetooth device.
     */
    private void closeSession()
    {
        try
        {
            // If disconnect() throws, abort() is skipped and the error goes to the notifier.
            ftpClient.disconnect( session );
            ftpClient.abort( session );
        }
        catch( Exception e )
        {
            new ActivityNotifier( activity ).onDisconnectError( e.getMessage() );
        }
    }

}
