package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.BaseAdapter;

import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.logging.LogDatabase;
import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.FileEntry;
import jsr82.obex.FtpFileStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Pulls files from the remote device to the current device.
 */
final class DownloadFilesTask extends BackgroundTask implements Runnable
{
    
    /** FTP client used to connect and browse */
    private BluetoothFtpClient ftpClient = null;
    
    /** List of selected files to pull */
    private ArrayList<FileEntry> items = null;
    
    /** Android context */
    private Context context = null;

    /** Allows posting new items to main UI thread */
    private Handler handler = null;
    
    /** Used to update the adapter view */
    private BaseAdapter adapter = null;
    
    /** Resource hook */
    private Resources resources = null;
    
    /**
     * Creates a new DownloadFilesTask object.
     * 
     * @param ftpClient FTP client used to connect and browse.
     * @param items     List of selected files to pull.
     * @param context   Android context.
     * @param handler   Allows posting new items to main UI thread.
     * @param adapter   Used to update the adapter view.
     */
    public DownloadFilesTask( BluetoothFtpClient ftpClient, 
            ArrayList<FileEntry> items, Context context, Handler handler, 
            BaseAdapter adapter) 
    {
        super( context, handler );
        
        this.ftpClient = ftpClient;
        this.items = items;
        this.context = context;
        this.handler = handler;
        this.adapter = adapter;
        
        resources = context.getResources();
    }
    
    @Override
    public void run()
    {        
        // Set on the shared client before any transfer starts.
        ftpClient.setBufferSize( 10240 );

        showProgress( resources.getString( R.string.progress_bar_msg_receiving_file ),
           resources.getString( R.string.progress_msg_pulling_files ) );
        
        downloadAll();
    }
    
    /**
     * Pulls all selected files from the remote device.
     */
    private void downloadAll()
    {
        // Downloads files in list order. The first failure, including a rejected name, ends the
        // batch. The selection is cleared and the adapter refreshed either way.
        LogDatabase log = new LogDatabase( context );
        ActivityNotifier notifier = 
            new ActivityNotifier( context );
        
        try
        {
            for( FileEntry entry : items )
            {
                downloadFile( entry );

                // Logged only after downloadFile() returns. The folder path comes from the same
                // getCurrentDirectory() call used to choose where files are saved.
                log.log( 
                    resources.getString( R.string.log_downloaded_file ) + " " +
                        RemoteFileBrowserFragment.getCurrentPath() + File.separator + 
                        entry.getName() + " " +
                        resources.getString( R.string.str_from ) + " " +
                        TabHolderActivity.getConnection().getDevice().getName() + " " +
                        resources.getString( R.string.str_to ) + " " +
                        resources.getString( R.string.str_this_device ) + " " + 
                        resources.getString( R.string.str_at ) + " " + 
                        LocalBrowserFragment.getCurrentDirectory().getAbsolutePath() );
            }
            
            showLongToast( resources.getString( R.string.str_all_files_saved_in ) + 
                LocalBrowserFragment.getCurrentDirectory().getAbsolutePath() );
        }
        catch( Exception e )
        {
            notifier.onFileDownloadError( e );
            
            showToast( resources.getString( R.string.error_pull_file ) );
        }
        finally
        {
            dismissProgress();
            
            items.clear();
            
            /** Force listview refresh */
            handler.post( new Runnable() {
                @Override
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }
            });
            
            if( log != null )
            {
                log.close();
            }
        }
    }
    
    /**
     * Performs the actual file copy.
     * 
     * @param entry Metadata for the file to be pulled
     * from the FTP server.
     * 
     * @throws IOException Thrown if problems occur reading data from the FTP
     * server or the file system.
     */
    private void downloadFile( FileEntry entry )
        throws IOException
    {
        InputStream input = null;
        String fileName = entry.getName();
        FtpFileStream ftpStream = null;
        
        try
        {
            setProgressMessage(
                resources.getString( R.string.progress_msg_pulling ) + fileName );

            ftpStream = 
                ftpClient.getFile( fileName, TabHolderActivity.getConnection() );
            
            long fileSize = ftpStream.getLength();
            
            input = ftpStream.openInputStream();

            String dir = LocalBrowserFragment.getCurrentDirectory()
                .getAbsolutePath();

            // Checked before any bytes are written. A server-supplied name that resolves outside
            // dir throws an IOException, which ends the whole batch.
            if( ! isInsideFolder( dir, fileName ) )
            {
                throw new IOException( "Invalid file name: " + fileName );
            }
            
            // run() is called directly, so the file is fully written before the streams are closed
            // in finally.
            new FileSaveTask( dir, fileName, fileSize, input, context, 
                handler, this ).run();

            setProgressMessage(
                resources.getString( R.string.progress_msg_done ) );
        }
        finally
        {
            // The input stream is closed before the FtpFileStream it came from.
            if( input != null )
            {        
                input.close();          
            }
            
            if( ftpStream != null )
            {
                ftpStream.close();
            }
        }
    }

    /**
     * Checks that a file name resolves to a location inside a folder.
     * 
     * @param dir  Folder the file is saved in.
     * @param name File name.
     * 
     * @return True if the resolved file lies inside the folder.
     * 
     * @throws IOException Thrown if the paths cannot be resolved.
     */
    private static boolean isInsideFolder( String dir, String name )
        throws IOException
    {
        // Canonical paths resolve ".", ".." and symbolic links. For example, dir "/sdcard/dl" with
        // name "../x" resolves to "/sdcard/x" and fails the check.
        File base = new File( dir ).getCanonicalFile();
        File target = new File( base, name ).getCanonicalFile();

        String basePath = base.getPath();

        // The trailing separator stops a sibling such as "/sdcard/dl2/f" from matching
        // "/sdcard/dl". A root path that already ends in the separator is left as is.
        if( ! basePath.endsWith( File.separator ) )
        {
            basePath = basePath + File.separator;
        }

        return target.getPath().startsWith( basePath );
    }
    
}
