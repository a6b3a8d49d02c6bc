/*
 * Shows the folder listing of a remote device's file server in a list. Menu, context menu, tap and
 * checkbox actions become background tasks posted to the shared transfer executor. Each task is
 * handed the shared items list, the adapter and the two header TextViews, and selectedItems
 * collects the files that pull and delete apply to. Disconnect, delete, pull and create-folder go
 * through showDialog, which pairs a prepared task or listener with a confirmation dialog. The
 * current path and the connecting flag are static, so every instance shares them, while connection
 * state is read from TabHolderActivity.
 */
package com.dorsanor.app.btexplorer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.FileEntry;
import com.dorsanor.common.TitleViewFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RemoteFileBrowserFragment extends ListFragment {
	/**
	 * Entries of the folder on screen; list positions from clicks and menus index this list
	 * directly.
	 */
	private ArrayList<FileEntry> items = new ArrayList<FileEntry>();
	/**
	 * Files chosen for pull or delete. A context action clears this list and puts only its one
	 * entry in, and opening a folder or moving up clears it.
	 */
	private ArrayList<FileEntry> selectedItems= new ArrayList<FileEntry>();
	private BluetoothDevice device = null;
	/**
	 * Created when the fragment is constructed, so it posts to the looper of that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * One client instance is handed to every task this fragment creates.
	 */
	private BluetoothFtpClient ftpClient =new  BluetoothFtpClient();
	private FileListAdapter adapter = null;
	private TextView currentFolderText = null;
	private TextView itemCountText = null;
	/**
	 * Static, so it outlives this fragment. handleBackPressed compares it with "/" to choose
	 * between the disconnect dialog and moving up.
	 */
	private static String currentPath = "/";
	private EditText folderNameInput = null;
	private Resources resources = null;
	private Context context = null;
	private Activity activity = null;
	/**
	 * Set before a connect task is posted; while it is true, onResume starts neither a connect nor
	 * a refresh.
	 */
	static boolean connecting = false;
	private View rootView = null;

	public RemoteFileBrowserFragment() {
		device = TabHolderActivity.getRemoteDevice();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView =  inflater.inflate(R.layout.remote_file_browser_tab_fragment, container, false);
		currentFolderText = (TextView)rootView.findViewById(R.id.file_browser_txt_current_folder);
		itemCountText = (TextView)rootView.findViewById(R.id.file_browser_txt_num_items_in_folder);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getContext();
		activity = getActivity();
		resources = getResources();
		// Registration needs the list view, which exists only after onCreateView has returned.
		registerForContextMenu(getListView());
		adapter = new FileListAdapter(context);
		setListAdapter(adapter);
		BtFileExplorerMain.appContext = context;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_menu_remote_file_browser_tab_fragment, menu);
	}

	/**
	 * Item availability follows TabHolderActivity.connected each time the menu is prepared, so
	 * every remote action is disabled while disconnected.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(TabHolderActivity.connected){
			menu.findItem(R.id.menu_item_remote_browser_create_folder).setEnabled(true);
			menu.findItem(R.id.menu_item_remote_browser_ftp_root).setEnabled(true);
			menu.findItem(R.id.menu_item_remote_browser_pull).setEnabled(true);
			menu.findItem(R.id.menu_item_remote_browser_delete).setEnabled(true);
			menu.findItem(R.id.menu_item_remote_browser_disconnect).setEnabled(true);
		}
		else{
			menu.findItem(R.id.menu_item_remote_browser_create_folder).setEnabled(false);
			menu.findItem(R.id.menu_item_remote_browser_ftp_root).setEnabled(false);
			menu.findItem(R.id.menu_item_remote_browser_pull).setEnabled(false);
			menu.findItem(R.id.menu_item_remote_browser_delete).setEnabled(false);
			menu.findItem(R.id.menu_item_remote_browser_disconnect).setEnabled(false);
		}
	}
	
	/**
	 * Dispatches each known item to its start method; other ids go to the superclass, and its
	 * result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_item_remote_browser_create_folder : 
			startCreateFolder();
			break;
		case R.id.menu_item_remote_browser_pull : 
			startPull();
			break;
		case R.id.menu_item_remote_browser_ftp_root : 
			navigateToRoot();
			break;
		case R.id.menu_item_remote_browser_delete : 
			startDelete();
			break;
		case R.id.menu_item_remote_browser_disconnect : 
			promptDisconnect();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * The header shows the long-pressed entry's name and icon. Pull is disabled for folders, so
	 * from here a folder can only be deleted.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	    
		super.onCreateContextMenu(menu, v, menuInfo);		
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		FileEntry entry = items.get(position);
		activity.getMenuInflater().inflate(R.menu.context_menu_remote_file_browser_tab_fragment, menu);
		String name = entry.getName();
		menu.setHeaderTitle(name);
		Bitmap bitmap = IconCache.getInstance(context).getIcon(name, entry.isFolder());
		menu.setHeaderIcon(new BitmapDrawable(resources, bitmap));
		if(entry.isFolder()){
			menu.findItem(R.id.context_menu_item_remote_browser_filelist_pull).setEnabled(false);
		}
		else{
			menu.findItem(R.id.context_menu_item_remote_browser_filelist_pull).setEnabled(true);
		}
	}
	
	/**
	 * Every fragment receives the selected context item, so returning false when this one is not
	 * visible leaves the item to the visible fragment. Either action replaces any multi-selection
	 * with the long-pressed entry alone.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		if(!getUserVisibleHint()) return false;
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		FileEntry entry = items.get(position);
		switch (item.getItemId()) {
		case R.id.context_menu_item_remote_browser_filelist_pull : 
			selectedItems.clear();
			selectedItems.add(entry);
			startPull();
			break;
		case R.id.context_menu_item_remote_browser_filelist_delete : 
			selectedItems.clear();
			selectedItems.add(entry);
			startDelete();			
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Tapping a folder opens it and drops the selection. Tapping a file toggles it in
	 * selectedItems by equals, then redraws so its checkbox follows.
	 */
	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		FileEntry entry = items.get(position);
		if(entry.isFolder()){
			openFolder(entry.getName());	
			selectedItems.clear();
		}
		else{
			//For keeping track of items selected (for multiple selections)
			if(selectedItems.contains(entry)){
				selectedItems.remove(entry);
			}
			else{
				selectedItems.add(entry);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * While a connect is in progress nothing is started; otherwise an existing connection is
	 * reloaded, and without one a connect is begun.
	 */
	@Override
	public void onResume() {
		if(!connecting){
			if(TabHolderActivity.connected){
				refreshListing();
			}
			else{			
				connectDevice();
			}
		}
		super.onResume();

	}

	void setCurrentPath(String path){
		currentPath = path;
	}

	static String getCurrentPath(){
		return currentPath;
	}

	/**
	 * Dialog 4 confirms a pull into the local browser's current directory; with nothing selected,
	 * only a snackbar is shown.
	 */
	void startPull() {
		if(selectedItems.size() == 0 ){
			showSnackbar(getString(R.string.str_no_items_selected_pull));
		}
		else{
			showDialog(4);		
		}
	}
	
	/**
	 * Dialog 2 confirms the delete; with nothing selected, only a snackbar is shown.
	 */
	void startDelete() {
		if(selectedItems.size() == 0 ){
			showSnackbar(getString(R.string.str_no_items_selected_deletion));
		}
		else{
			showDialog(2);
		}
	}
	
	void startCreateFolder(){
		showDialog(3);
	}
	
	void promptDisconnect(){
		showDialog(1);
	}
	
	/**
	 * connecting is set before the task is posted, so an onResume during the connect starts
	 * nothing more.
	 */
	private void connectDevice(){
		if(!TabHolderActivity.connected){
	    	connecting = true;
			ConnectAndBrowseTask task = new ConnectAndBrowseTask(this, device, handler, ftpClient, items, adapter, currentFolderText, itemCountText);
			TaskExecutor.getInstance().postTransfer(task);
		}
		else{
			refreshListing();
		}
	}
	
	/**
	 * Reloads the current folder on the existing connection; does nothing when not connected.
	 */
	void refreshListing(){
		if(TabHolderActivity.connected){
			LoadFolderTask browseTask = new LoadFolderTask(this, handler, 
					ftpClient, TabHolderActivity.getConnection(), items, adapter, currentFolderText, itemCountText);
			TaskExecutor.getInstance().postTransfer(browseTask);
		}
	}

	/**
	 * openFolder passes mode 3 together with the folder name, while navigateUp passes mode 2 and
	 * navigateToRoot passes mode 1, both without a name.
	 */
	private void openFolder(String folderName) {
		NavigateFolderTask navigateTask = new NavigateFolderTask(this, 3, folderName,
				handler, ftpClient, TabHolderActivity.getConnection(), items, adapter, currentFolderText, itemCountText);
		TaskExecutor.getInstance().postTransfer(navigateTask);
	}

	private void navigateUp() {
		NavigateFolderTask navigateTask = new NavigateFolderTask(this, 2, null,
				handler, ftpClient, TabHolderActivity.getConnection(), items, adapter, currentFolderText, itemCountText);
		TaskExecutor.getInstance().postTransfer(navigateTask);
	}

	private void navigateToRoot() {
		NavigateFolderTask navigateTask = new NavigateFolderTask(this, 1, null,
				handler, ftpClient, TabHolderActivity.getConnection(), items, adapter, currentFolderText, itemCountText);
		TaskExecutor.getInstance().postTransfer(navigateTask);
	}
	
	/**
	 * When connected, it handles the press and returns false: at "/" the disconnect dialog opens,
	 * and elsewhere the selection is cleared and the view moves up one folder. When not connected,
	 * it does nothing and returns true.
	 */
	public boolean handleBackPressed(){
		boolean result = true;
		if(TabHolderActivity.connected){
			if(currentPath.equals("/")){
				showDialog(1);
			}
			else{
				selectedItems.clear();	
				navigateUp();
			}
			result = false;
		}
		return result;
	}

	// 1: disconnect, 2: delete, 3: create folder, 4: pull
	private void showDialog(int id) {
		AlertDialog dialog = null;
		DialogInterface.OnClickListener listener = null;
		com.dorsanor.common.DialogFactory factory = new com.dorsanor.common.DialogFactory();
		// Each case pairs a task built now, or for id 3 the folder-name listener, with a yes/no
		// dialog.
		switch (id) {
		case 1: {    
			DisconnectTask task = new DisconnectTask(activity, handler, ftpClient, TabHolderActivity.getConnection());
			listener = new ConfirmClickListener(task);
			dialog = factory.createYesNoDialog(context, R.string.app_name, R.drawable.icon, R.string.confirm_mesg_disconnect, listener);
			break;
		}
		case 2: {   
			DeleteFilesTask task  = new DeleteFilesTask(ftpClient, selectedItems, this, handler);
			listener = new ConfirmClickListener(task);
			// With three files selected, the message reads the delete string, " 3 ", the
			// file-or-files string and " ?". A single selected folder gets the folder confirmation
			// text instead.
			String message = getString(R.string.str_delete) + " " + selectedItems.size() + " " + getString(R.string.str_file_or_files)+ " ?";
			if(selectedItems.size() == 1){
				FileEntry entry = selectedItems.get(0);
				if(entry.isFolder()){
					message = getString(R.string.confirm_mesg_delete_folder);
				}
			}
			dialog = factory.createYesNoMessageDialog(context, R.string.app_name, R.drawable.icon, message, listener);
			break;
		}
		case 3: {    
			listener = new CreateFolderClickListener(this);
			dialog = buildCreateFolderDialog(listener);
			break;
		}
		case 4: {    
			// The target shown is LocalBrowserFragment's current directory, quoted on its own line
			// between the two message parts.
			String message = getString(R.string.confirm_mesg_pull_location) + "\n' " +
					LocalBrowserFragment.getCurrentDirectory().getAbsolutePath() + " ' \n" 
					+ getString(R.string.confirm_mesg_pull_location_part2);
			DownloadFilesTask task = new DownloadFilesTask(ftpClient, selectedItems, context, handler, adapter);
			listener = new ConfirmClickListener(task);
			dialog = factory.createYesNoMessageDialog(context, R.string.app_name, R.drawable.icon, message, listener);
			break;
		}
		}

		dialog.show();
	}

	/**
	 * Replaces folderNameInput with a fresh empty EditText each time, and
	 * CreateFolderClickListener later reads that field. The dialog is not cancelable, so only its
	 * two buttons close it.
	 */
	private AlertDialog buildCreateFolderDialog(DialogInterface.OnClickListener listener) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		TitleViewFactory factory = new TitleViewFactory(context);
		View titleView = factory.getHoloTitleRes(R.string.title_create_folder_dialog, R.drawable.icon);

		builder.setCustomTitle(titleView);
		// Apart from the closing parenthesis, the appended characters are exactly the ones
		// CreateFolderClickListener rejects.
		builder.setMessage(getString(R.string.str_enter_folder_name_part1) + "/:*?<>|)"  );
		folderNameInput = new EditText(context);
		folderNameInput.setText("");
		builder.setView(folderNameInput);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.str_create), listener);
		builder.setNegativeButton(getString(R.string.str_cancel), listener);
		dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Posted through handler so that callers on any thread can use it; rootView anchors the
	 * snackbar.
	 */
	private void showSnackbar(final String message){
		handler.post(new Runnable() {
			@Override
			public void run() {
				Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Both dialog buttons share this listener: only the positive one acts, and either one
	 * dismisses the dialog.
	 */
	class CreateFolderClickListener implements DialogInterface.OnClickListener{
		private RemoteFileBrowserFragment owner = null;

		CreateFolderClickListener(RemoteFileBrowserFragment owner){
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE : 
				// Input is trimmed first, so "  docs " creates "docs" and all-blank input counts
				// as empty.
				String folderName = folderNameInput.getText().toString().trim();
				if(folderName.equals("")){
					showSnackbar(getString(R.string.str_no_name_entered));
				}
				else if(folderName.contains("/") || folderName.contains(":") || folderName.contains("*") || folderName.contains("?") || 
						folderName.contains("<") || folderName.contains(">") || folderName.contains("|")){
					showSnackbar(getString(R.string.str_special__chars_not_allowed));
				}
				else{
					CreateFolderTask createFolderTask = new CreateFolderTask(owner, handler, ftpClient,   
							TabHolderActivity.getConnection(), folderName, items,  adapter, currentFolderText, itemCountText);
					TaskExecutor.getInstance().postTransfer(createFolderTask);
				}
				// Cleared after every positive press, whether or not a folder was created.
				folderNameInput.setText("");
				break;
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * Bound to a row position when the row is drawn. Checking a folder opens it instead of
	 * selecting it, and checking a file adds it at most once.
	 */
	class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
		private int position = 0;
		
		ItemCheckListener(int position){
			this.position = position;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			FileEntry entry = items.get(position);
			if( isChecked ){
				if(entry.isFolder()){
					String folderName = entry.getName();
					openFolder(folderName);
				}
				else{
					if(!selectedItems.contains(entry)){
						selectedItems.add(entry);
					}
				}
			}
			else{
				// Unchecking removes the entry whether it is a file or a folder.
				selectedItems.remove(entry);
			}
		}
	}

	/**
	 * Rows are drawn from the fragment's items and selectedItems. getItem returns the position
	 * itself, so callers index items directly.
	 */
	class FileListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;
		private final DecimalFormat sizeFormat = new DecimalFormat();
		
		FileListAdapter(Context context){
			this.context = context;
			inflater = LayoutInflater.from(context);
			sizeFormat.setMaximumFractionDigits(2);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_browser_list_item_icon_text, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.file_browse_list_item_text_big);
				holder.sizeView=(TextView) convertView.findViewById(R.id.file_browse_list_item_text_small_1);
				holder.dateView = (TextView) convertView.findViewById(R.id.file_browse_list_item_text_small_2);
				holder.iconView = (android.widget.ImageView)convertView.findViewById(R.id.file_browse_list_item_icon);
				holder.checkBox = (android.widget.CheckBox)convertView.findViewById(R.id.file_browse_list_item_chk_box);
				convertView.setTag(holder);
		    } else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is attached before setChecked. setChecked calls it whenever the state
			// changes, and the duplicate guard makes a re-add harmless. A folder (selected by a
			// context delete) is not drawn checked, as a checked folder opens.
			holder.checkBox.setOnCheckedChangeListener(new ItemCheckListener(position));
			FileEntry entry = items.get(position);
			String name = entry.getName();
			if(selectedItems.contains(entry) && !entry.isFolder()){
				holder.checkBox.setChecked(true);
			}
			else{
				holder.checkBox.setChecked(false);
			}
			
			holder.nameView.setText(name);
			Bitmap icon = IconCache.getInstance(context).getIcon(name, entry.isFolder());
			holder.iconView.setImageBitmap(icon);
			// The formatter's text goes in the date slot for files and folders alike.
			String info = FileInfoFormatter.formatEntry(entry);
			//Show checkbox for files but not for folders
			if(!entry.isFolder()){
				holder.checkBox.setVisibility(View.VISIBLE);
				// Size is shown in KB with at most two decimals and locale grouping; for example,
				// 1536 bytes gives 1.5 KB and 1000 bytes gives 0.98 KB.
				double kb = Long.valueOf(entry.getSize())/1024d;
				String size = sizeFormat.format(kb);
				holder.sizeView.setText(size + " KB");
			}
			else{
				// A folder keeps its row layout, with the checkbox invisible rather than gone and
				// the size left empty.
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.sizeView.setText("");
			}
			holder.dateView.setText(info);
			return convertView;
		}
	}
}
