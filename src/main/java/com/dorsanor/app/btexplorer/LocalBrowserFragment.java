/*
 * Local file browser tab that pushes selected files to the remote Bluetooth device. The options
 * menu and the context menu share item id 999. The context route first replaces the selection with
 * the one pressed file. Both routes reach pushSelectedFiles, which either shows a toast for an
 * empty selection or opens the send dialog. On confirmation, the inner ConfirmClickListener posts
 * a ConnectTask if there is no connection, then a FileSendTask that uses the same ftpClient. Back
 * at the storage root, while connected, shows a disconnect dialog instead of leaving.
 */
package com.dorsanor.app.btexplorer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dorsanor.app.storage.Storage;
import com.dorsanor.common.DialogFactory;
import com.dorsanor.obex.ftp.BluetoothFtpClient;

import java.io.File;

//  Browse local
//
public class LocalBrowserFragment extends LocalBrowserBaseFragment {
	/**
	 * One FTP client per fragment, handed to the connect, send and disconnect tasks alike.
	 */
	private BluetoothFtpClient ftpClient = new BluetoothFtpClient();
	private BluetoothDevice remoteDevice = null;
	private Resources resources = null;

	public LocalBrowserFragment() {
		// Read in the constructor, so TabHolderActivity must load the device before it creates
		// this fragment.
		this.remoteDevice = TabHolderActivity.getRemoteDevice();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These inherited fields are set here, after the activity exists, because getContext and
		// getActivity are not yet reliable when the fragment is constructed.
		appContext = getContext();
		hostActivity = getActivity();
		resources = getResources();
		BtFileExplorerMain.appContext = appContext;
	}

	@Override
	public boolean navigateUp() {
		boolean done = false;

		if (currentDirectory.getAbsolutePath().equals(Storage.rootPath)) {
			if (TabHolderActivity.connected) {
				showDialog(5);      // disconnect dialog
			} else  // allows exit
				done = super.navigateUp();
		} else goToParentFolder();

		return done;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);

		// Id 999 is shared with the context menu, and both routes end in pushSelectedFiles.
		menu.add(Menu.NONE, 999, 0, getString(R.string.str_push_files)).
				setIcon(R.drawable.ic_action_upload);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;

		switch (item.getItemId()) {
		case 999:
		    pushSelectedFiles();
			break;
		default:
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

	// Menu while showing files
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(Menu.NONE, 999, 0, resources.getString(R.string.str_push_files)).
				setIcon(R.drawable.ic_action_upload);

		//  Get item index
		int selection = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// Files are looked up by adapter position in visibleFiles, so this list must match what
		// the adapter shows.
		File file = visibleFiles.get(selection);

		//  Disable if directory
		if (file.isDirectory())
			menu.findItem(999).setEnabled(false);
		else
			menu.findItem(999).setEnabled(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean done = false;

		// Context item events go to every fragment in the activity; returning false here lets the
		// visible tab handle the event instead.
		if (!getUserVisibleHint()) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int selection = info.position;
		File file = visibleFiles.get(selection);

		switch (item.getItemId()) {
		case 999:
			// The context route sends only the pressed file and drops any earlier checkbox
			// selection.
			selectedFiles.clear();      // clear and just send one
			selectedFiles.add(file);
		    pushSelectedFiles();
			done = true;
			break;

		default:
			done = super.onContextItemSelected(item);
			break;
		}
		return done;
	}

	/**
	 * Static access to the inherited current folder, for callers that hold no fragment reference.
	 */
	static File getCurrentDirectory() {
		return currentDirectory;
	}

	void pushSelectedFiles() {
		if (selectedFiles.size() == 0) {
			String message = resources.getString(R.string.toast_msg_no_files_selected);
			showMessage(message);
		} else {
			showDialog(6);      // send dialog
		}
	}

	@Override
	protected void showDialog(int dialogId) {
		DialogFactory dialogFactory = new DialogFactory();
		AlertDialog dialog = null;

		switch (dialogId) {
			case 5:     // disconnect
				DisconnectTask disconnectTask = new DisconnectTask(hostActivity, uiHandler, ftpClient, TabHolderActivity.getConnection());
				// Fully qualified because, inside this class, the simple name ConfirmClickListener
				// refers to the inner class below, not to this package-level one that wraps a
				// task.
				com.dorsanor.app.btexplorer.ConfirmClickListener disconnectListener = new com.dorsanor.app.btexplorer.ConfirmClickListener(disconnectTask);
				dialog = dialogFactory.createYesNoDialog(appContext, R.string.app_name, R.drawable.icon,
						R.string.confirm_mesg_disconnect, disconnectListener);
				break;

			case 6:     // send
				// The confirm text puts the remote browser's current path, the push target, in
				// quotes on its own line.
				String pushFilesText = getString(R.string.confirm_mesg_push_location_files) + "\n' " +
						RemoteFileBrowserFragment.getCurrentPath() + " '\n" +
						getString(R.string.confirm_mesg_push_location_part2);
				ConfirmClickListener sendListener = new ConfirmClickListener(appContext);
				dialog = dialogFactory.createYesNoMessageDialog(appContext, R.string.app_name, R.drawable.icon,
						pushFilesText, sendListener);
				break;

			default:
				// Parent handles other dialogs
				super.showDialog(dialogId);
				break;
		}

		if (dialog != null)
			dialog.show();
	}

	/**
	 * Handles the send confirmation. Any button other than the positive one only dismisses the
	 * dialog.
	 */
	class ConfirmClickListener implements DialogInterface.OnClickListener {
		private Context context = null;

		ConfirmClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Establish new Bluetooth connection
				if (!TabHolderActivity.connected) {
					// Connect is posted ahead of the send task, and both tasks share
					// ftpClient.
					TaskExecutor.getInstance().postTransfer(new ConnectTask(context, remoteDevice, uiHandler, ftpClient));
				}
				// send files
				FileSendTask sendTask = new FileSendTask(ftpClient, selectedFiles, context, uiHandler, fileAdapter);
				// Gets the live selectedFiles list and the adapter, not copies taken at this
				// moment.
				TaskExecutor.getInstance().postTransfer(sendTask);

				break;
			}
			dialog.dismiss();
		}
	}
}
