/*
 * Runs a Bluetooth FTP server on a background thread and answers client requests against the
 * device storage. run shows a progress dialog and makes sure Bluetooth is on, enabling it and
 * waiting up to 15 seconds if needed. It then builds an FtpServer bound to the inner
 * SessionHandler and loops on acceptConnection until stopServer clears the running flag and closes
 * the server. SessionHandler keeps one current folder, reset to Storage.rootPath on each
 * authentication, and checks each path it builds from a client name with isInStorage so that paths
 * leading outside that root are refused. Handlers log to LogDatabase, notify the activity and
 * return OBEX response codes.
 */
package com.dorsanor.app.ftp;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;

import com.dorsanor.app.btexplorer.BluetoothAdapterWrapper;
import com.dorsanor.app.btexplorer.BluetoothEnablingTask;
import com.dorsanor.app.btexplorer.BtFileExplorerMain;
import com.dorsanor.app.btexplorer.FileSaveTask;
import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.storage.Storage;
import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.common.DialogFactory;
import com.dorsanor.logging.LogDatabase;
import com.dorsanor.obex.HeaderSet;
import com.dorsanor.obex.ftp.BluetoothFtpSession;
import com.dorsanor.obex.ftp.FileEntry;
import com.dorsanor.obex.ftp.FolderListing;
import com.dorsanor.obex.ftp.FtpRequestHandler;
import com.dorsanor.obex.ftp.FtpServer;
import jsr82.obex.FtpFileStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class FtpServerTask extends BluetoothEnablingTask implements Runnable
{
	private FtpServer ftpServer = null;
	private SessionHandler requestHandler = null;
	
	private boolean requireAuthorization = false;
	private BtFileExplorerMain activity = null;
	private Resources resources = null;
	
	/**
	 * Volatile because stopServer writes it from another thread while run reads it in its accept
	 * loop.
	 */
	private volatile boolean running = false;
	/**
	 * onAuthenticate posts its confirmation dialog through this handler instead of touching the UI
	 * from the server thread.
	 */
	private android.os.Handler handler = null;
	
	public FtpServerTask(BtFileExplorerMain activity, boolean requireAuthorization, android.os.Handler handler)
	{
		super(activity, handler);
		this.requireAuthorization = requireAuthorization;
		this.activity = activity;
		this.handler = handler;
		requestHandler = new SessionHandler(this);
		resources = this.activity.getResources();
	}
	
	public void run()
    {
		boolean firstPass = true;

		try {
			showIndeterminateProgress(resources.getString(R.string.progress_dialog_msg_starting_ftp_server), false);
		 	
		 	BluetoothAdapterWrapper bta = BluetoothAdapterWrapper.getInstance();
	    	if (bta.isEnabled())
	    	{
	    		if (bta.isDiscovering()) {
	    			bta.cancelDiscovery();
	    		}
	    	} else {
	    		if (!enableBluetooth())
	    			return;

	    		// Waits up to 15 seconds on the inherited lock; the adapter is checked again
	    		// afterwards because the wait can end by timeout with Bluetooth still off.
	    		waitFor(lock, 15000);
	    		if (!bta.isEnabled())
	    		{
	    			showLongToast(R.string.str_error_ftp_server_turning_on_bt);
	    			return;
	    		}
	    	}

	    	try {
				ftpServer = new FtpServer(requestHandler);
			} catch (IOException ex) {
				showToast(R.string.str_error_starting_ftp_server);
				return;
			}
		} finally {
			dismissProgress();

			if (registered)
				unregisterStateReceiver();
		}
    	
    	// Set only once the server exists; stopServer clears it to end the loop below.
    	running = true;
    	
    	LogDatabase logs = new LogDatabase(context);
		// Each pass serves one incoming connection. Once stopServer has cleared running and closed
		// the server, the resulting accept failure ends the loop without a toast.
		while(running)
		{
			try {
				if (firstPass) {
					logs.logResource(R.string.str_ftp_server_started);
					showLongToast(R.string.str_ftp_server_started);
					firstPass = false;
				}
				
			    this.activity.setFtpRunning(true);
				ftpServer.acceptConnection();
			} catch(Exception e) {
				if (running)
				    showToast(R.string.str_error_accepting_bt_connection);
			} finally {
				if (logs != null)
					logs.close();
			}
		}
    }
	
	/**
	 * running is cleared before the server is closed, so the exception this raises in
	 * acceptConnection is taken as a stop, not an error. Returns true when closeServer succeeds or
	 * no server was ever made; an IllegalStateException is reported as the service not running.
	 */
	public boolean stopServer()
    {
		boolean success = false;
    	running = false;

    	LogDatabase logs = new LogDatabase(context);
	    try
	    {
	    	try {
		    	if (ftpServer != null)
		    		ftpServer.closeServer();
		    	
		    	success = true;
			    this.activity.setFtpRunning(false);
			    logs.logResource(R.string.str_ftp_server_stopped);
			    showLongToast(R.string.str_ftp_server_stopped);
			} catch (IllegalStateException ex) {
				showToast(R.string.str_ftp_service_not_running);
			} catch (IOException ex) {
				showToast(R.string.str_error_stopping_ftp_service);
	    	} 
	    } finally {
	    	if (logs != null)
	    		logs.close();
	    }
	    
	    return success;
    }
	
	/**
	 * Holds the state for a session: the current folder, plus the responded and approved flags
	 * shared between the dialog's click listener on the UI thread and the server thread that waits
	 * in onAuthenticate.
	 */
	class SessionHandler implements FtpRequestHandler
	{
		private File currentDirectory = new File(Storage.rootPath);
		/**
		 * Both flags are volatile because the listener sets them on another thread while
		 * onAuthenticate polls them.
		 */
		private volatile boolean responded = false;
		private volatile boolean approved = false;
		
		private AlertDialog authDialog = null;
		private FtpServerTask owner = null;
		
		SessionHandler(FtpServerTask owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Compares canonical paths, so ".." segments and symbolic links are resolved before the
		 * test. With root /sdcard, the name "../etc" gives /etc, which fails; appending the
		 * separator stops a sibling such as /sdcardX from matching the /sdcard prefix. A null file
		 * (the parent of the filesystem root) or an I/O error yields false.
		 */
		private boolean isInStorage(File file)
		{
			if (file == null)
				return false;
			try {
				String root = new File(Storage.rootPath).getCanonicalPath();
				String path = file.getCanonicalPath();
				String prefix = root.endsWith(File.separator) ? root : root + File.separator;
				return path.equals(root) || path.startsWith(prefix);
			} catch (IOException ex) {
				return false;
			}
		}
		
		/**
		 * approved is set before responded, so once the polling thread sees responded it also sees
		 * the answer. Any other button leaves approved as it was.
		 */
		class DialogClickListener implements DialogInterface.OnClickListener
	    {
			public void onClick(DialogInterface dialog, int which)
	    	{		
	    		switch (which) {
	                case DialogInterface.BUTTON_POSITIVE: // Yes button clicked
	                	approved = true;
	                    break;

	                case DialogInterface.BUTTON_NEGATIVE: // No button clicked
	                	approved = false;
	                    break;
	            }
	    		
	    		dialog.dismiss();
	    		responded = true;
	    	}
	    }
		
		/**
	     * Called when a client connects. If authorization is required, the
	     * user is asked to accept the connection and has 20 seconds to answer.
	     * @return true if the connection is accepted
	     */
		public boolean onAuthenticate(BluetoothFtpSession session, byte[] target)
	    {
			LogDatabase log = new LogDatabase(context);
			ActivityNotifier notifier = new ActivityNotifier(context);
			log.log(resources.getString(R.string.log_conn_req_from_device) + " " + session.getDevice().getName() + " (" + session.getDevice().getAddress() + ")");
			// The target bytes are turned into a string with the platform default charset before
			// being reported.
			if (target != null)
				notifier.notifyPassword(new String(target));
			else
				notifier.notifyNoPassword();
			

			boolean authorized = true;

			if (requireAuthorization)
			{
				log.logResource(R.string.log_authorizing_connection);
				final DialogFactory factory = new DialogFactory();
				// This method runs on the server thread, so the dialog is built and shown on the
				// handler's thread while this thread polls for the answer.
				handler.post(new Runnable() { 
			          public void run() { 
					      authDialog = factory.createYesNoMessageDialog(BtFileExplorerMain.appContext, 
							      R.string.app_name, R.drawable.icon, 
							      resources.getString(R.string.confirm_mesg_authorize_ftp_connect) + session.getDevice().getName() + " ( " + session.getDevice().getAddress() + " )",
							      new DialogClickListener());
					      authDialog.show();
			          } 
			     }); 
				 
				// Polls once per second; after 20 tries, about 20 seconds, the dialog is
				// dismissed. authDialog can still be null here if the posted runnable has not run
				// yet.
				int tries = 0;
				while(!responded)
				{
					try { Thread.sleep(1000); } catch (InterruptedException ex) { }
					tries++;
					if (tries == 20)
					{
						if (authDialog != null)
							authDialog.dismiss();
						break;
					}
				}
				
				if (responded)
					authorized = approved;
				else
					authorized = false;
			}
			
			// Three outcomes are logged. The user answered; or no authorization was asked, in
			// which case responded stays false and the connection is accepted; or the wait timed
			// out, which is a denial.
			try {
				if (responded)
				{
					if (authorized)
					{
					    log.log(resources.getString(R.string.log_conn_accepted) + " " + resources.getString(R.string.log_by_you));
					    notifier.notifyAccepted();
					} else {
					    log.log(resources.getString(R.string.log_conn_denied) + " " + resources.getString(R.string.log_by_you));
					    notifier.notifyDenied();
					}
				} else if (!requireAuthorization) {
					log.log(resources.getString(R.string.log_conn_accepted));
					notifier.notifyAccepted();
				} else {
					log.log(resources.getString(R.string.log_conn_denied) + ": " + resources.getString(R.string.log_auth_timed_out));
					notifier.notifyTimedOut();
				}
			} finally {
				if (log != null)
					log.close();
			}

			// responded is cleared so the next connection waits for a fresh answer, and each new
			// session starts at the storage root.
			responded = false;
			currentDirectory = new File(Storage.rootPath);
			return authorized;
	    }
		
		/**
	     * Creates a folder with the given name in the current folder and
	     * makes it the current folder.
	     * @return an OBEX response code
	     */
		public int onCreateFolder(BluetoothFtpSession session, String name)
	    {
			int responseCode = 0;
			String logMessage = null;
			LogDatabase log = new LogDatabase(context);
			String deviceName = session.getDevice().getName();
			ActivityNotifier notifier = new ActivityNotifier(context);
			// A read-only current folder is refused with a log entry and a notice. A path outside
			// storage is refused silently.
			if (!currentDirectory.canWrite()) {
				responseCode = 195; // forbidden
				logMessage = new String(deviceName + " " + resources.getString(R.string.log_tried_folder_creation_in_read_only) + " " + resources.getString(R.string.str_on) + " " + resources.getString(R.string.str_this_device));
				notifier.notifyFolderCreationFailed("tried folder creation in read-only folder");
			} else if (!isInStorage(new File(currentDirectory + File.separator + name))) {
				responseCode = 195; // forbidden
			} else if (!new File(currentDirectory + File.separator + name).mkdir()
					&& !new File(currentDirectory + File.separator + name).isDirectory()) {
				// The folder is made here, or an existing one is entered. A file of that name, or a
				// folder that cannot be made, is not entered.
				responseCode = 195; // forbidden
			} else {
				// On success the new folder becomes the current one, so a later put lands inside
				// it.
				currentDirectory = new File(currentDirectory + File.separator + name);
			    
			    responseCode = 160; // ok
			    logMessage = new String(deviceName + " " + resources.getString(R.string.log_created_folder) + " " + currentDirectory.toString() + " " + resources.getString(R.string.str_on) + " " + resources.getString(R.string.str_this_device));
			    notifier.notifyFolderCreated();
			}

			try {
				if (logMessage != null)
					log.log(logMessage);
			} finally {
				if (log != null)
					log.close();
			}
			
			return responseCode;
	    }
		
		/**
	     * Deletes the file or empty folder with the given name from the
	     * current folder.
	     * @return an OBEX response code
	     */
		public int onDelete(BluetoothFtpSession session, String name)
	    {
			// Starts as forbidden, so the read-only branches below only log and notify and keep
			// 195.
			int responseCode = 195; // forbidden
			LogDatabase log = new LogDatabase(context);
			String logMessage = null;
			String deviceName = session.getDevice().getName();
			ActivityNotifier notifier = new ActivityNotifier(context);
	    	File file = new File(currentDirectory + File.separator + name);
	    	if (!isInStorage(file)) {
	    		responseCode = 195; // forbidden
	    	} else if (!file.exists()) {
	    		responseCode = 196; // not found
	    	} else if (!file.canWrite()) {
	    		if (file.isDirectory())
	    		{
	    			logMessage = new String(deviceName + " " + resources.getString(R.string.log_tried_del_read_only_folder) + file.toString() + " " + resources.getString(R.string.str_on) + " " + resources.getString(R.string.str_this_device));
	    			notifier.notifyFolderDeleteFailed("read-only folder: " + name);
	    		} else {
	    			logMessage = new String(deviceName + " " + resources.getString(R.string.log_tried_del_read_only_file) + file.toString() + " " + resources.getString(R.string.str_on) + " " + resources.getString(R.string.str_this_device));
	    			notifier.notifyFileDeleteFailed("read-only file: " + name);
	    		}
	    	} else if (file.isDirectory()) {
	    	    // Only empty folders are deleted; a folder with any entry is refused.
	    	    if (file.listFiles().length != 0)
	    	    {
	    	    	logMessage = new String(deviceName + " " + resources.getString(R.string.log_tried_del_non_empty_folder) + file.toString() + " " + resources.getString(R.string.str_on) + " " + resources.getString(R.string.str_this_device));
	    	    	notifier.notifyFolderDeleteFailed("non-empty folder: " + name);
	    	    } else {
	    	    	file.delete();
	    	    	logMessage = new String(deviceName + " " + resources.getString(R.string.log_deleted_folder) + file.toString() + " " + resources.getString(R.string.str_on) + " " + resources.getString(R.string.str_this_device));
	    	    	notifier.notifyFolderDeleted();
	    	    	responseCode = 160; // ok
	    	    }
	    	} else {
	    	    file.delete();
	    	    logMessage = new String(deviceName + " " + resources.getString(R.string.log_deleted_file) + file.toString() + " " + resources.getString(R.string.str_on) + " " + resources.getString(R.string.str_this_device));
	    	    notifier.notifyFileDeleted();
	    	    responseCode = 160; // ok
	    	}
	    	
	    	try {
	    		if (logMessage != null)
	    			log.log(logMessage);
	    	} finally {
	    		if (log != null)
	    			log.close();
	    	}
	    	
	    	return responseCode;
	    }
		
		public void onDisconnect(BluetoothFtpSession session)
		{
			LogDatabase log = new LogDatabase(context);
			ActivityNotifier notifier = new ActivityNotifier(context);
			try {
				log.log(resources.getString(R.string.log_device_disconnected) + ": " + session.getDevice().getName());
				notifier.notifyDisconnected(session.getDevice().getName());
			} finally {
				if (log != null)
					log.close();
			}
		}

		/**
		 * Moves the current folder one level up unless it is the storage root.
		 */
		public int onParentFolder(BluetoothFtpSession session) 
		{
	    	// The string comparison catches the root spelled exactly as Storage.rootPath. The
	    	// containment check catches other spellings. At the root, its parent lies outside
	    	// storage, so the result is 192.
	    	if (currentDirectory.getAbsolutePath().equals(Storage.rootPath)
	    			|| !isInStorage(currentDirectory.getParentFile()))
	    		return 192; // bad request
	    	else
	    	{
	    		currentDirectory = currentDirectory.getParentFile();
	    		return 160; // ok
	    	}
		}

		/**
		 * Resets the current folder to the storage root.
		 */
		public int onRootFolder(BluetoothFtpSession bluetoothFtpSession)
	    {
	    	currentDirectory = new File(Storage.rootPath);
	    	return 160; // ok
	    }

		/**
		 * Makes the readable subfolder with the given name the current folder.
		 */
		public int onEnterFolder(BluetoothFtpSession bluetoothFtpSession, String name)
	    {
	    	// A missing name and a plain file both give 196. A folder outside storage or one that
	    	// cannot be read gives 195.
	    	int responseCode = 196; // not found
	    	File folder = new File(currentDirectory + File.separator + name);
	    	if (folder.exists())
	    	{
	    	    if (!isInStorage(folder))
	    	    	responseCode = 195; // forbidden
	    	    else if (!folder.isDirectory())
	    	    	responseCode = 196; // not found
	    	    else if (!folder.canRead())
	    	    	responseCode = 195; // forbidden
	    	    else
	    	    {
	    	    	currentDirectory = folder;
	    	    	responseCode = 160; // ok
	    	    }
	    	}
	    	
	    	return responseCode;
	    }

		/**
		 * Lists the readable entries of the current folder, folders first.
		 */
		public FolderListing onFolderListing(BluetoothFtpSession bluetoothFtpSession)
	    {
	    	File[] files = currentDirectory.listFiles();
	    	ArrayList<File> sorted = new ArrayList<File>();
	    	
	        // Unreadable entries are skipped. Folders are inserted at the front, so they come out
	        // in reverse order, while files keep their order. For example, listFiles [a/, b.txt,
	        // c/] becomes [c/, a/, b.txt].
	        for (File file: files)
	        {
	        	if (file.canRead())
	        	{
	        		if (file.isDirectory())
	                    sorted.add(0, file);
	        		else
	        		    sorted.add(file);
	        	}
	        }

	        FolderListing folder = new FolderListing();
	        // Only the last name of the current folder is sent, not its full path.
	        folder.setParentPath(currentDirectory.getName());

	        FileEntry entry;
	        for (File file: sorted)
	        {
	        	entry = new FileEntry();
	        	if (file.isDirectory())
	    		{
	        		entry.setFolder(true);
	        		entry.setSize("0");
	    		} else {
	    			entry.setFolder(false);
	        		entry.setSize(String.valueOf(file.length()));
	    		}

	    		entry.setName(file.getName());
	    		// Modification time is sent as milliseconds since the epoch, and folders report
	    		// size "0".
	    		entry.setModified(String.valueOf(file.lastModified()));
	    		// Writable entries report "RWD"; others report "R--".
	    		entry.setPermissions( ((file.canWrite()) ? "R" + "WD" : "R" + "--"));
	        	folder.addEntry(entry);
	        }
	        
	        return folder;
	    }
		
		/**
		 * Saves an incoming file into the current folder.
		 */
		public int onPutFile(BluetoothFtpSession session, String name, String type, long length, InputStream in)
	    {
			ActivityNotifier notifier = new ActivityNotifier(context);
	    	// The write check on the current folder comes before the containment check, as in
	    	// onCreateFolder.
	    	if (!currentDirectory.canWrite())
	    	{
	    		notifier.notifyPushFailed("trying to push to read-only folder");
	    		return 195; // forbidden
	    	} else if (!isInStorage(new File(currentDirectory + File.separator + name))) {
	    		return 195; // forbidden
	    	} else {
	    		String path = currentDirectory.getAbsolutePath();
	        	// FileSaveTask is run directly on this thread, so the method returns 160 only
	        	// after its run returns.
	        	new FileSaveTask(path, name, type, length, in, activity, handler, owner).run();
	    	}

    	    return 160; // ok
	    }
		
		/**
		 * Sends the named file from the current folder to the client.
		 */
		public int onGetFile(FtpFileStream localStream, BluetoothFtpSession session, String name, String type, OutputStream out)
	    {
	    	int responseCode = 0;
	    	int total = 0;
			ActivityNotifier notifier = new ActivityNotifier(context);
	    	File file = new File(currentDirectory + File.separator + name);
	    	// Checks run in order: containment, existence, readability, then folder. A folder name
	    	// gives 192 and is not sent.
	    	if (!isInStorage(file))
	    		responseCode = 195; // forbidden
	    	else if (!file.exists())
	    		responseCode = 196; // not found
	    	else if (!file.canRead()) {
	    		notifier.notifyError("cannot read file");
	    		responseCode = 195; // forbidden
	    	} else if (file.isDirectory()) { 
	    		responseCode = 192; // bad request
	    	} else {
	    	    BufferedInputStream br = null;
	    	    try{
	    	    	// The length header goes out before the body. A failure to send it is ignored
	    	    	// and the body is still streamed.
	    	    	HeaderSet reply = new HeaderSet();
	    	    	// 195 is the length header
	    	    	reply.setHeaderValue(195, new Long(file.length()));
	    	    	try {
	    	    	   localStream.sendHeaders(reply);
	    	    	} catch (IOException ex) { /* ignore */ }
	    	    	
	    	        br = new BufferedInputStream(new FileInputStream(file));
		        	// Copies in 10 KB chunks, adding each chunk's size to total, which is reported
		        	// after the copy.
		        	byte[] buffer = new byte[10240];
		        	int bytesRead = -1;
		        	while(true)
		        	{
		        		bytesRead = br.read(buffer, 0, buffer.length);
		        		if (bytesRead == -1)
		        			break;
		        		
		        		if (bytesRead != -1)
		        		{
		        			out.write(buffer, 0 , bytesRead);
		        			total += bytesRead;
		        		}
		        	}
		        	
		        	out.flush();
		        	
		        	// Both streams are closed after a complete copy. Any failure from here or the
		        	// copy above becomes 208 with the exception's message.
		        	if (br != null)
		        		br.close();
		        	if (out != null)
		        		out.close();	        
		        	responseCode = 160; // ok
		        	
		        	LogDatabase log = new LogDatabase(context);
		        	String deviceName = session.getDevice().getName();
		        	try {
		        		log.log(deviceName + " " + resources.getString(R.string.log_downloaded_file) + ": " + file + " " + resources.getString(R.string.str_from) + " " + resources.getString(R.string.str_this_device));
		        		notifier.notifyBytesDownloaded(total);
		        	} finally {
		        		if (log != null)
		        			log.close();
		        	}
	    		} 
	    		catch (Throwable ex)
	    	    { 
	    			notifier.notifyError(ex.getMessage());
	    			responseCode = 208; // internal error
	    		} finally {
	    			// Closes the file when the copy fails; after a good copy it is already closed.
	    			try { if (br != null) br.close(); } catch (IOException ex) { }
	    		}
	    	}
	    	
	    	return responseCode;
	    }
	}
}
