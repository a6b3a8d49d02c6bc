/*
 * Shows the contents of one local folder as a list, with folders sorted ahead of files, and lets
 * the user move between folders and create, rename, delete, cut, copy, paste, share, open and
 * install files. Menu choices first place their target files in selectedFiles or clipboardFiles.
 * showDialog then builds a confirmation or name-entry dialog whose listener acts on those lists.
 * Delete, paste and folder creation run as Runnables handed to TaskExecutor, while rename and
 * install act inside the click handler. After a change, refreshFileList reads the folder on the
 * calling thread and swaps the list contents on the UI thread through uiHandler.
 */
package com.dorsanor.app.btexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.app.storage.Storage;
import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.common.DialogFactory;
import com.dorsanor.common.TitleViewFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lifecycle order matters here: onCreateView sets the two text views and rootView, and
 * onActivityCreated sets the context, adapter and items label before the first refreshFileList,
 * whose posted Runnable uses all of them.
 */
public class LocalBrowserBaseFragment extends ListFragment {
	
	// Stores the current directory.
	//
	protected static File currentDirectory = new File (Storage.rootPath);
	
	/*
	 *  Arrays to store various local file data. These include:
	 *  
	 *  Visible Files:
	 *  Stores all the local files that the localBrowser should be displaying
	 *  
	 *  Selected Files: 
	 *  Stores only the selected files from the list.
	 *  
	 *  Clip Board:
	 *  Stores the files copied or cut from the current folder. 
	 *  This is used to paste into another directory. 
	 *    
	 */
	protected ArrayList<File> visibleFiles  = new ArrayList<File>();
	/**
	 * Context-menu actions replace its contents with the one pressed file; refreshFileList empties
	 * it on every refresh, and the delete and rename flows also empty it when they finish.
	 */
	protected ArrayList<File> selectedFiles = new ArrayList<File>(); 
	/**
	 * A non-empty clipboard is what enables paste in both the options menu and the context menu; a
	 * cut paste clears it once its sources are deleted.
	 */
	protected ArrayList<File> clipboardFiles = new ArrayList<File>();
	/**
	 * performPaste reads this to decide whether the sources are deleted after every copy has
	 * succeeded.
	 */
	private boolean clipboardIsCut = false;
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * fragment; worker tasks use it to reach the views, and PasteTask passes it on to
	 * BackgroundTask.
	 */
	protected Handler uiHandler = new Handler();
	
	// Adapter that displays the visible files. 
	//
	protected FileListAdapter fileAdapter = null;
	
	// Dialog content
	//
	private EditText nameInput = null;
	/**
	 * Appended to the count in the item-count view, e.g. 12 entries show as 12 followed by this
	 * label; loaded in onActivityCreated before the first refresh.
	 */
	protected static String itemsLabel = null;
	
	// UI Display Elements
	//
	protected TextView folderPathView = null;
	protected TextView itemCountView = null;
	
	// Stores the current context while running 
	//
	protected Context appContext = null;
	/**
	 * Supplies the menu inflater for the context menu and opens that menu when a file row is
	 * tapped.
	 */
	protected Activity hostActivity = null;

	// Used to access the root View for snackbar messages.
	//
	protected View rootView = null;

	//=============================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without this the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
		// onOptionsItemSelected are not called.
		setHasOptionsMenu(true);
	}
	
	//=============================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View theView = inflater.inflate(R.layout.local_file_browser_base_fragment, container, false);
		
		folderPathView = (TextView)theView.findViewById(R.id.file_browser_txt_current_folder);
		itemCountView = (TextView)theView.findViewById(R.id.file_browser_txt_num_items_in_folder);
		
		// Kept for showMessage, which anchors every Snackbar to this view.
		rootView = theView;
		
		return theView;
	}
	
	//=============================================================================

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Stores the current context while running
		//
		appContext = getContext();
		hostActivity = getActivity();
		// Long-pressing a row now calls onCreateContextMenu; onListItemClick also opens this menu
		// when a file is tapped.
		registerForContextMenu(getListView());
		
		// The adapter holds the same list objects, so refreshFileList must refill visibleFiles in
		// place rather than replace it for the display to follow.
		fileAdapter = new FileListAdapter(this, visibleFiles, selectedFiles);
		setListAdapter(fileAdapter);
		
		itemsLabel = getResources().getString(R.string.str_items);
		
		BtFileExplorerMain.appContext = appContext;
		
		// First read of currentDirectory; onResume reads it again each time the fragment returns.
		refreshFileList();
	}
	
	//=============================================================================
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.options_menu_local_browser_base_fragment, menu);
	}
	
	//=============================================================================
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Disables paste options when there is nothing copied or cut.
		//
		if(clipboardFiles.size() != 0)
		    menu.findItem(R.id.options_menu_item_local_browser_paste).setEnabled(true);
		else
			menu.findItem(R.id.options_menu_item_local_browser_paste).setEnabled(false);
	}
	
	//=============================================================================

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Options-menu actions work on selectedFiles as it stands, unlike context-menu actions,
	    // which first narrow it to the pressed file.
	    switch (item.getItemId())
	    {
	        case R.id.options_menu_item_local_browser_create_folder:
	        	showCreateFolderDialog();
	        	return true;
	            
	        case R.id.options_menu_item_local_browser_delete:
	        	showDeleteDialog();
	            return true;
	            
	        case R.id.options_menu_item_local_browser_cut:
	        	cutSelected();
	        	return true;
	        	
	        case R.id.options_menu_item_local_browser_copy:
	        	copySelected();
	        	return true;
	        	
	        case R.id.options_menu_item_local_browser_paste:
	        	pasteSelected();
	        	return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	//=============================================================================

	// Context Menu for items in file list.
	//
	@Override
	public void onCreateContextMenu (ContextMenu menu, View theView, ContextMenu.ContextMenuInfo menuInfo)
	{		
		super.onCreateContextMenu (menu, theView, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row position indexes visibleFiles directly, so the adapter must show rows in the
		// same order as visibleFiles.
		int position = info.position;

		// Get the currently selected item.
		//
		File fileItem = visibleFiles.get(position);
        
		// Populate it.
		//
		MenuInflater inflater = hostActivity.getMenuInflater();
		inflater.inflate(R.menu.context_menu_local_browser_base_file_list, menu);
		
		// Display the file name and icon in the context menu.
		//
		String name = fileItem.getName();
		
		// Determine the correct thumbnail/icon to use.
		//
        Bitmap theThumbnail = IconCache.getInstance(appContext).getIcon(name, fileItem.isDirectory());
		// The header shows the file name with the icon IconCache picks from the name and the
		// folder flag.
		menu.setHeaderView (new TitleViewFactory(appContext).createTitleWithBitmap(name, theThumbnail));
		
		// Can delete from this file system if we have write permissions.
		//
		if(fileItem.canWrite())
		{
			// Delete and rename are offered only when the item itself is writable.
			menu.findItem(R.id.context_menu_item_local_browser_delete).setEnabled(true);
			menu.findItem(R.id.context_menu_item_local_browser_rename).setEnabled(true);
		}
		else
		{
			menu.findItem(R.id.context_menu_item_local_browser_delete).setEnabled(false);
			menu.findItem(R.id.context_menu_item_local_browser_rename).setEnabled(false);
		}
		
		// Only enable cut/copy/paste for files; paste only if there is something to paste.
		//
		if(fileItem.isFile())
		{
			// Only cut if we have write permissions.
			//
			if (fileItem.canWrite())
				menu.findItem(R.id.context_menu_item_local_browser_cut).setEnabled(true);
			else
				menu.findItem(R.id.context_menu_item_local_browser_cut).setEnabled(false);

			// Paste targets currentDirectory, not the pressed item, so the pressed file only
			// decides whether the entry is shown enabled.
			if(clipboardFiles.size() != 0)
				menu.findItem(R.id.context_menu_item_local_browser_paste).setEnabled(true);
			else
				menu.findItem(R.id.context_menu_item_local_browser_paste).setEnabled(false);
			
			menu.findItem(R.id.context_menu_item_local_browser_copy).setEnabled(true);
		}
		else
		{
			// Folders never get cut, copy or paste from this menu, so the clipboard only ever
			// receives files through it.
			menu.findItem(R.id.context_menu_item_local_browser_cut).setEnabled(false);			
			menu.findItem(R.id.context_menu_item_local_browser_copy).setEnabled(false);
			menu.findItem(R.id.context_menu_item_local_browser_paste).setEnabled(false);
		}

		// Share, open and install are only offered for files under external storage.
		//
		menu.findItem(R.id.context_menu_item_local_browser_share).setVisible(false);
		// Hiding all three first means each stays hidden unless the checks below turn it back on.
		menu.findItem(R.id.context_menu_item_local_browser_open).setVisible(false);
		menu.findItem(R.id.context_menu_item_local_browser_install).setVisible(false);

		// Canonical paths resolve links and dot segments before the prefix test; e.g. with root
		// /storage/emulated/0, the file /storage/emulated/0/Download/a.txt yields true, and an
		// IOException leaves it false.
		boolean canExpose = false;
		try
		{
			File theRoot = Environment.getExternalStorageDirectory();
			canExpose = fileItem.getCanonicalPath().startsWith(theRoot.getCanonicalPath());
		}
		catch(IOException e)
		{
			canExpose = false;
		}

		// FileProvider.getUriForFile is only reached for files that passed the external-storage
		// test.
		if(fileItem.isFile() && canExpose)
		{
			// Check if we can share this file.
			//
			if(canShareFile(fileItem))
				menu.findItem(R.id.context_menu_item_local_browser_share).setVisible(true);
			else
				menu.findItem(R.id.context_menu_item_local_browser_share).setVisible(false);

			// APK files are offered for install instead of open.
			//
			if(name.endsWith(".apk"))
			{
				// The suffix test is case-sensitive, so App.APK falls to the open branch instead.
				menu.findItem(R.id.context_menu_item_local_browser_install).setVisible(true);
				menu.findItem(R.id.context_menu_item_local_browser_open).setVisible(false);
			}
			else
			{
				// Check if we can open this file.
				//
				if(canOpenFile(fileItem))
					menu.findItem(R.id.context_menu_item_local_browser_open).setVisible(true);
				else
					menu.findItem(R.id.context_menu_item_local_browser_open).setVisible(false);

				menu.findItem(R.id.context_menu_item_local_browser_install).setVisible(false);
			}
		}
	}
	
	//=============================================================================

	private boolean canShareFile(File theFile)
	{
		// Publish a URI for the selected file and check whether any activity can handle it.
		//
		Uri fileUri = FileProvider.getUriForFile(appContext, "com.dorsanor.fileprovider.btexplorer", theFile);
		// Checked with the URI as data and no explicit MIME type, whereas shareSelectedFile sends
		// the stream with the provider's type.
		Intent shareIntent = new Intent(Intent.ACTION_SEND, fileUri);
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// resolveActivity returns null when no installed activity matches, which hides the share
		// entry.
		return (shareIntent.resolveActivity(appContext.getPackageManager()) != null);
	}

	//=============================================================================

	private boolean canOpenFile(File theFile)
	{
		// Publish a URI for the selected file and check whether any activity can handle it.
		//
		Uri fileUri = FileProvider.getUriForFile(appContext, "com.dorsanor.fileprovider.btexplorer", theFile);
		Intent openFileIntent = new Intent(Intent.ACTION_VIEW, fileUri);
		openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		openFileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Same test as canShareFile, using the view action that openSelectedFile later sends.
		return (openFileIntent.resolveActivity(appContext.getPackageManager()) != null);
	}

	//=============================================================================

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Don't register the selection if this fragment is no longer in view.
		//
		if(!getUserVisibleHint())
		{
			// Context-item selections are offered to each fragment of the activity in turn;
			// returning false lets a fragment that is not on screen pass the event on.
			return false;
		}
		
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    int position = info.position;
	    // The menu info gives the row the menu was opened on, so the pressed file is looked up
	    // again here.
	    File theFile = visibleFiles.get(position);
	    
	    switch (item.getItemId())
	    {
	        case R.id.context_menu_item_local_browser_delete:
	        {
	        	// Each single-file action replaces the selection with the pressed file so the
	        	// shared dialog and task code, which reads selectedFiles, acts on that file only.
	        	selectedFiles.clear();
	        	selectedFiles.add(theFile);	        	
	        	showDeleteDialog();
	            return true;
	        }
	           
	        case R.id.context_menu_item_local_browser_rename:
	        {
	        	selectedFiles.clear();
	        	selectedFiles.add(theFile);	        	
	        	showRenameDialog();
	            return true;	       
	        }
	            
	        case R.id.context_menu_item_local_browser_cut:
	        {
	        	selectedFiles.clear();
	        	selectedFiles.add(theFile);
	        	cutSelected();
	        	return true;
	        }
	        
	        case R.id.context_menu_item_local_browser_copy:
	        {
	        	selectedFiles.clear();
	        	selectedFiles.add(theFile);
	        	copySelected();
	        	return true;
	        }
	        case R.id.context_menu_item_local_browser_paste:
	        {
	        	// Pastes the whole clipboard into currentDirectory, whichever row was pressed.
	        	pasteSelected();
	        	return true;
	        }
	        case R.id.context_menu_item_local_browser_share:
	        {
	        	// Share the selected file through an Intent using its file provider URI.
	        	// 
	        	selectedFiles.clear();
	        	selectedFiles.add(theFile);
	        	shareSelectedFile();
	        	return true;
	        }
			case R.id.context_menu_item_local_browser_open:
			{
				// Open the selected file through an Intent using its file provider URI.
				//
				selectedFiles.clear();
				selectedFiles.add(theFile);
				openSelectedFile();
				return true;
			}
			case R.id.context_menu_item_local_browser_install:
			{
				selectedFiles.clear();
				selectedFiles.add(theFile);
				showInstallDialog();
				return true;
			}
	        default:
	            return super.onContextItemSelected(item);
	    }
	}

	//=============================================================================

	private void showInstallDialog()
	{
		// Type 10 selects the install confirmation in showDialog; InstallListener reads the file
		// from selectedFiles.
		showDialog(10);
	}

	//=============================================================================

	private void openSelectedFile()
	{
		// Callers put exactly one file in selectedFiles before calling this.
		File theFile = selectedFiles.get(0);
		
		// Determine the URI that can be used to share this file.
		//
		Uri shareUri = FileProvider.getUriForFile(appContext,
										  "com.dorsanor.fileprovider.btexplorer",
										  theFile);
		
		// The open is reported before the resolve check, so it is reported even if no app can take
		// the file.
		new ActivityNotifier(appContext).notifyFileOpened(theFile.getName());
		
		// Let the user choose an app to open the file with.
		//
		Intent openFileIntent = new Intent(Intent.ACTION_VIEW, shareUri);
		openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		openFileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// Verify that the intent will resolve to an activity.
		//
		if (openFileIntent.resolveActivity(appContext.getPackageManager()) != null)
		{
			// A chooser is shown each time, so the user picks the app for every open.
			startActivity(Intent.createChooser(openFileIntent, appContext.getString(R.string.str_open_with)));
		}
	}

	//=============================================================================

	private void shareSelectedFile()
	{
		File theFile = selectedFiles.get(0);
		
		// Determine the URI that can be used to share this file.
		//
		Uri shareUri = FileProvider.getUriForFile(appContext,
										  "com.dorsanor.fileprovider.btexplorer",
										  theFile);
		
		// Reported before the resolve check below, as in openSelectedFile.
		new ActivityNotifier(appContext).notifyFileShared(theFile.getName());
		
		// Send the file to an app that can receive it.
		//
		Intent shareIntent = new Intent(Intent.ACTION_SEND, shareUri);
		shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
		// setType clears the data URI the constructor set, so the receiver gets the file only
		// through EXTRA_STREAM. The type is the file's own, which the provider takes from its
		// extension.
		shareIntent.setType(appContext.getContentResolver().getType(shareUri));
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
		// Verify that the intent will resolve to an activity.
		//
		if (shareIntent.resolveActivity(appContext.getPackageManager()) != null)
		{
			// Started without a chooser, so the system picks or asks for the receiving app.
			startActivity(shareIntent);
		}
	}
	
	//=============================================================================

	@Override
	public void onResume()
	{
		// Re-reads the folder each time the fragment comes back, so changes made while away show
		// up.
		refreshFileList();
		super.onResume();
	}
	
	//=============================================================================

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Tapping a folder enters it; tapping a file opens the same context menu a long press
		// does.
		File clickedFile = visibleFiles.get(position);
		
		if (clickedFile.isDirectory())
		{
			currentDirectory = clickedFile;
			refreshFileList();
		}
		else
		{
			hostActivity.openContextMenu(v);
		}
	}

	//=============================================================================

	// Returns true if we are at the root folder. If we are not, moves up one
	// level and returns false.
	//
	public boolean navigateUp()
	{
		// A true result tells the caller the browser is already at the top, so it can handle back
		// itself.
		boolean returnValue = true;
		
		// Plain string comparison of the absolute path with Storage.rootPath.
		if(currentDirectory.getAbsolutePath().equals(Storage.rootPath))
			returnValue = true;
		else
		{
			// goToParentFolder repeats the root check, then moves up and refreshes.
			goToParentFolder();
			returnValue = false;
		}
		
		return returnValue;
	}
	
	//=============================================================================

	private void cutSelected()
	{
		// The clipboard keeps its own list, so a later refresh emptying selectedFiles leaves it
		// intact.
		clipboardFiles.clear();
		clipboardFiles.addAll(selectedFiles);
        clipboardIsCut = true;
	}
	
	//=============================================================================
	
	private void copySelected()
	{
		clipboardFiles.clear();
		clipboardFiles.addAll(selectedFiles);
        clipboardIsCut = false;
	}

	//=============================================================================
	
	private void performPaste(BackgroundTask theTask)
	{
        // Runs inside PasteTask.run; it reaches the views only through showMessage and
        // refreshFileList, which both post to uiHandler.
        int errorCount = 0;
        FileOperations theFileOps = new FileOperations();

        // Make sure source and destination folder locations are different.
        //
        if(clipboardFiles.get(0).getParentFile().getAbsolutePath().equals(currentDirectory.getAbsolutePath()))
        {
            // Only the first clipboard file's parent is compared; e.g. files cut from /a and
            // pasted while in /a stop here before any copy.
            showMessage(getString(R.string.error__paste_src_destination_same));
        }
        else
        {
	        for(File sourceFile : clipboardFiles)
	        {
			  	// Each file keeps its name and lands directly in currentDirectory; the task is
			  	// passed through to FileOperations.copyFile.
			  	if(!theFileOps.copyFile(sourceFile, new File(currentDirectory + File.separator + sourceFile.getName()), theTask))
	            {
	            	errorCount++;
	            }
	            else
	            {
	                // Refreshing after each successful copy lets the list grow as files arrive.
	                refreshFileList();
	            }
			}

	        // Any failed copy skips the success path, so a cut's sources are not deleted and the
	        // clipboard is kept; e.g. 2 failures out of 5 report 2.
	        if(errorCount > 0)
	        {
	        	String theErrorMesg =
	                            getString(R.string.toast_msg_file_copy_error_part1) + " " +
	                            errorCount + " " + 
	                            getString(R.string.str_file_or_files); 
	        	
	        	showMessage(theErrorMesg);
	        }
	        else
	        {
	        	// Display a completed message.
	        	//
	            showMessage(getString(R.string.str_all_files_copied));
	            
	            // Delete the sources if this was a cut operation.
	            //
	            if(clipboardIsCut)
	            {
		            // Sources are deleted only when every copy succeeded. The clipboard is then
		            // cleared, as its files are gone; a copy's clipboard stays for another paste.
		            for(File sourceFile : clipboardFiles)
		    		{
		    			theFileOps.deleteRecursively(sourceFile);
		    		}
		            clipboardFiles.clear();
	            }

	            // Refreshes currentDirectory once more after the clipboard work is done.
	            refreshFileList();
	        }
        }
	}
	
	//=============================================================================

	private void pasteSelected()
	{
		// Type 3 in showDialog asks for confirmation with the clipboard count.
		if(clipboardFiles.size() == 0)
			showMessage(getString(R.string.str_no_items_selected_paste));
		else
	        showDialog(3);
	}
	
	//=============================================================================

	void showDeleteDialog()
	{
		// Type 1 in showDialog builds the delete confirmation, which reads selectedFiles for its
		// count.
		if(selectedFiles.size() == 0)
			showMessage(getString(R.string.str_no_items_selected_deletion));
		else
			showDialog(1);
	}
	
	//=============================================================================

	void showCreateFolderDialog()
	{
		// Type 2 in showDialog builds the folder-name dialog.
		showDialog(2);
	}	
	
	//=============================================================================
	
	private void showRenameDialog()
	{
		// Type 4 in showDialog builds the rename dialog and fills in the current name.
		showDialog(4);
	}

	//=============================================================================

	class PasteTask extends BackgroundTask implements Runnable
	{
		/**
		 * Kept for symmetry with the other tasks; run reaches the fragment through the enclosing
		 * instance.
		 */
		private LocalBrowserBaseFragment fragment = null;
		
		public PasteTask(LocalBrowserBaseFragment theFragment)
		{
			// showProgress and dismissProgress used in run come from BackgroundTask, built with
			// this context and handler.
			super(appContext, uiHandler);
			fragment = theFragment;
		}

		@Override
		public void run()
		{
			try
    		{
    			// Progress is shown before copying begins, and the finally block dismisses it even
    			// when performPaste throws.
    			showProgress(getString(R.string.str_copy),
    						 getString(R.string.progress_dialog_msg_pasting_files));
    			
    			performPaste(this);
    		}
    		catch(Exception e)
    		{
				// The exception message is appended directly after the error text.
				LocalBrowserBaseFragment.this.showMessage(getString(R.string.error_local_files_paste) + e.getMessage());
    		}
    		finally
    		{
    			dismissProgress();
    		}
		} 
	};
	
	//=============================================================================

	class PasteConfirmListener implements DialogInterface.OnClickListener
	{	
		private LocalBrowserBaseFragment fragment = null;

		PasteConfirmListener(LocalBrowserBaseFragment theFragment)
		{
			fragment = theFragment;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					PasteTask theTask = new PasteTask(fragment);
					// The task is built only on the positive button; performPaste does not depend
					// on which thread runs it.
					TaskExecutor.getInstance().postTransfer(theTask);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}

			// Dismissed on both buttons since each button closes the dialog through this listener.
			dialog.dismiss();
		}
	}

	//=============================================================================

	class DeleteTask implements Runnable
	{
		private LocalBrowserBaseFragment fragment = null;
		// The selection as it was when the delete was confirmed.
		private ArrayList<File> files = new ArrayList<File>(selectedFiles);
		
		public DeleteTask(LocalBrowserBaseFragment theFragment)
		{
			fragment = theFragment;
		}

		@Override
		public void run()
		{
			try
    		{
				FileOperations theFileOps = new FileOperations();
				int errorCount = 0;
			
		        // Runs on the executor thread and walks the copy of the selection taken on the UI
		        // thread. The finally block empties the shared selection whether or not deletion
		        // fails.
		        for(File theFile : files)
		        {
		           	// deleteRecursively reports failure by returning false; e.g. 3 files with 1
		           	// failure report 1.
		           	if(!theFileOps.deleteRecursively(theFile))
		           		errorCount++;
		        }
		         
		        if(errorCount > 0)
		        	showMessage(getString(R.string.error_local_files_deletion) + errorCount + " " +
		        				getString(R.string.str_file_or_files));
		        else
		        	showMessage(getString(R.string.progress_msg_selected_files_deleted));
		        
		        // refreshFileList is called on the UI thread here, so its listing runs there and
		        // it then posts its own update.
		        uiHandler.post(new Runnable()
		        {
		             @Override
		             public void run()
		             {
		                 fragment.refreshFileList();
		             }
		        });
    		}
    		catch(Exception e)
    		{
    			showMessage(getString(R.string.error_local_files_deletion) + e.getMessage());
    		}
    		finally
    		{
    			selectedFiles.clear();
    		}
		} 
	};
	
	//=============================================================================

	class DeleteConfirmListener implements DialogInterface.OnClickListener
	{	
		private LocalBrowserBaseFragment fragment = null;

		DeleteConfirmListener(LocalBrowserBaseFragment theFragment)
		{
			fragment = theFragment;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					// Building the task here copies selectedFiles at click time, before the list
					// can change again.
					DeleteTask theTask = new DeleteTask(fragment);
					TaskExecutor.getInstance().postTransfer(theTask);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}

			dialog.dismiss();
		}
	}
	
	//=============================================================================

	class CreateFolderTask implements Runnable
	{
		private LocalBrowserBaseFragment fragment = null;
		private String folderName = null;
		private File parentFolder = null;
    	
		public CreateFolderTask(LocalBrowserBaseFragment theFragment, String name, File where)
		{
			fragment = theFragment;
			folderName = name;
			parentFolder = where;
		}
		
		@Override
		public void run()
		{
			try
			{
				// The new folder's path is the parent's absolute path, a separator and the entered
				// name.
				File userFolder = new File(parentFolder.getAbsolutePath() + File.separator + folderName);
	        	// mkdir reports failure by returning false, not by throwing. The list is refreshed
	        	// either way.
	        	if(!userFolder.mkdir())
	        		showMessage(getString(R.string.error_local_folder_creation) + folderName);
	        	
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						fragment.refreshFileList();
					}
				});
			}
			catch(Exception e)
			{
				// Reached only on an exception; a false mkdir is reported above.
				showMessage(getString(R.string.error_local_folder_creation) + e.getMessage());
			}
		}
	}

	//=============================================================================

	class CreateFolderListener implements DialogInterface.OnClickListener
	{		
		private LocalBrowserBaseFragment fragment = null;

		CreateFolderListener(LocalBrowserBaseFragment theFragment)
		{
			fragment = theFragment;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					
			        // Makes sure the folder name has no invalid characters.
			        //
					String folderName = nameInput.getText().toString().trim();
					
			        if(folderName.equals(""))
			        {
			        	showMessage(getString(R.string.str_no_name_entered));
			        }
			        else if(folderName.contains("/") ||
			        		folderName.contains(":") ||
			        		folderName.contains("*") ||
			        		folderName.contains("?") ||
			        		folderName.contains("<") ||
			        		folderName.contains(">") ||
			        		folderName.contains("|"))
			        {
			        	showMessage(getString(R.string.str_special__chars_not_allowed));
			        }
			        else
			        {
			        	// Creates the folder name in another thread.
			        	//
			        	CreateFolderTask theTask = new CreateFolderTask(fragment, folderName, currentDirectory);
			        	TaskExecutor.getInstance().postTransfer(theTask);			        		
			        }
					
					// Cleared for every positive press, valid or not, so the field starts empty
					// next time.
					nameInput.setText("");
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}

			dialog.dismiss();
		}
	}
	
	//=============================================================================

	class RenameListener implements DialogInterface.OnClickListener
	{	
		private LocalBrowserBaseFragment fragment = null;

		RenameListener(LocalBrowserBaseFragment theFragment)
		{
			fragment = theFragment;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
				{
					// Check for errors.
					//
					String newFileName = nameInput.getText().toString().trim();
					
			        // Same trimming and character checks as CreateFolderListener.
			        if(newFileName.equals(""))
			        {
			        	showMessage(getString(R.string.error_file_rename_no_name_entered));
			        }
			        else if(newFileName.contains("/") ||
			        		newFileName.contains(":") ||
			        		newFileName.contains("*") ||
			        		newFileName.contains("?") ||
			        		newFileName.contains("<") ||
			        		newFileName.contains(">") ||
			        		newFileName.contains("|"))
			        {
			        	showMessage(getString(R.string.str_special__chars_not_allowed));
			        }
			        else
			        {
			        	nameInput.setText("");
			        	// Renaming keeps the file in its own parent folder; only the name changes.
			        	File theFile = selectedFiles.get(0);
			        	
			        	// renameTo reports failure by returning false rather than throwing.
			        	if(!theFile.renameTo(new File(theFile.getParentFile().getAbsolutePath() + File.separator +  newFileName)))
			        		showMessage(getString(R.string.error_local_file_rename));	        		

						// Refreshes only after a rename was attempted; invalid names fall straight
						// through.
						fragment.refreshFileList();
					}
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}

			dialog.dismiss();
			// The selection is emptied after every button, including cancel and rejected names.
			selectedFiles.clear();
		}
	}

	//=============================================================================
	
	class InstallListener implements DialogInterface.OnClickListener
	{
		private Context context = null;

		InstallListener(Context theContext)
		{
			context = theContext;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
				{
					File theFile = selectedFiles.get(0);
					// A null result is handled below by reporting an unknown APK.
					ApkFileInfo info = new ApkInfoLoader(context).readApkInfo(theFile);

					// Report the install before passing control to the Android install service.
					//
					ActivityNotifier theNotifier = new ActivityNotifier(context);
					if(info != null)
					{
						theNotifier.notifyApkInstall(info.label);
					}
					else
					{
						theNotifier.notifyUnknownApkInstall();
					}

					// Publish the selected file.
					//
					Uri selectedFileURI = Uri.fromFile(theFile);

					// Display the intent.
					//
					Intent theIntent = new Intent(Intent.ACTION_VIEW, selectedFileURI);
					// setDataAndType sets both at once; calling setType alone would clear the data
					// set by the constructor.
					theIntent.setDataAndType(selectedFileURI, "application/vnd.android.package-archive");
					context.startActivity(theIntent);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}

			dialog.dismiss();
		}
	}

	//=============================================================================

	void refreshFileList()
	{
		// Clear current list of files and retrieve new list for display.
		//
		// listFiles returns null when the folder cannot be listed. The view then shows an empty
		// folder with 0 items.
		File[] fileArray = currentDirectory.listFiles();
		
		// Kept in separate lists so folders can be placed ahead of files after sorting.
		final ArrayList<File> directories = new ArrayList<File>(); 
		final ArrayList<File> files = new ArrayList<File>();
		
		if(fileArray != null)
		{
			for (File currentFile : fileArray)
			{
				// Unreadable entries are skipped entirely and do not count toward the item total.
				if(currentFile.canRead())
				{
					if (currentFile.isDirectory())
						directories.add(currentFile);
					else
						files.add(currentFile);
				}
			}
		}
		
		// Sort the files and directories using the default comparable interface.
		//
		Collections.sort(directories);
		// File ordering compares path strings, which are case-sensitive on Android, so B.txt sorts
		// before a.txt.
		Collections.sort(files);
		
		// This method is also called from worker threads, so the lists the adapter reads and the
		// views are only changed through uiHandler.
		uiHandler.post(new Runnable() 
        {
            @Override
            public void run()
            {
				// Clear existing file list and add new files
				//	
				visibleFiles.clear();
				// Folders first, then files, each in sorted order; row positions in both menus
				// index this order.
				visibleFiles.addAll(directories);
				visibleFiles.addAll(files);
				
				// currentDirectory is read when this Runnable runs, not when the listing was
				// taken.
				folderPathView.setText(currentDirectory.getAbsolutePath());
				itemCountView.setText(visibleFiles.size() + " " + itemsLabel);
				
				// The selection is dropped on each refresh because its files may no longer be in
				// the list.
				selectedFiles.clear();
				
            	fileAdapter.notifyDataSetChanged();
            }
        });
	}
	
	//=============================================================================

    protected void goToParentFolder()
    {
    	// At the top folder this does nothing; otherwise it steps to the parent and refreshes.
    	if(!currentDirectory.getAbsolutePath().equals(Storage.rootPath))
    	{
    		currentDirectory = currentDirectory.getParentFile();
    		refreshFileList();
    	}
    }
    
    //=============================================================================
    //	Display Messages and alerts.

    protected void showMessage(final String message)
	{
        // Posting lets worker tasks call this directly; each message shows as a short Snackbar on
        // rootView.
        uiHandler.post(new Runnable()
        {
             @Override
             public void run()
             {
				Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
             }
        });
	}

	//=============================================================================

	protected void showDialog(int theType)
	{
		// Types 1, 2, 3, 4 and 10 each build a dialog below; any other value leaves alert null.
		AlertDialog alert = null;
		DialogFactory theFactory = new DialogFactory();

		switch (theType)
		{
			case 1:
				// E.g. 3 selected files give the delete label, 3, the file label and a question
				// mark.
				String message = getString(R.string.str_delete) + " " + selectedFiles.size() + " " +
								 getString(R.string.str_file_or_files) + " ?";

				// If there is only one item, check to see if this is a folder and
				// if it contains any items.
				//
				if(selectedFiles.size() == 1)
				{
					File theFile = selectedFiles.get(0);

					if(theFile.isDirectory())
					{
						// listFiles returns null for an unreadable folder, which is then treated
						// as empty.
						File[] afiles = theFile.listFiles();
						int totalItems = 0;
						
						if(afiles != null)
							totalItems = afiles.length;
						
						// Only direct children are counted, not the contents of nested folders.
						if(totalItems > 0)
			        		message = getString(R.string.confirm_mesg_delete_non_empty_folder_part1) + " " +
			        				  totalItems + " " +
			        				  getString(R.string.str_file_or_files) + " ?";
			        	else
			        		message = getString(R.string.confirm_mesg_delete_empty_folder);
		        	}
				}

				alert = theFactory.createYesNoMessageDialog(appContext, R.string.app_name,
															R.drawable.icon, message,
															new DeleteConfirmListener(this));
				break;

			case 2:
				alert = buildCreateFolderDialog(new CreateFolderListener(this));
				break;
				
			case 3:
				// Built the same way as the delete message, using the clipboard size.
				String messageStr = getString(R.string.str_paste) + " " + clipboardFiles.size() + " " +
     				            getString(R.string.str_file_or_files) + " ?";
				alert = theFactory.createYesNoMessageDialog(appContext, R.string.app_name,
						                                    R.drawable.icon, messageStr, 
						 								    new PasteConfirmListener(this));
				break;
				
			case 4:
				alert = buildRenameDialog(new RenameListener(this));
				
					
				// Show the name of the file or folder currently being renamed.
				//	
				if(selectedFiles.size() == 1)
				{
					File theFile = selectedFiles.get(0);
		        	// buildRenameDialog has just created a fresh nameInput, so the prefilled name
		        	// goes into the field this dialog shows.
		        	nameInput.setText(theFile.getName());					
				}
				else
				{
					nameInput.setText("");
				}	

				// Sets the same EditText that buildInputDialog already placed in the dialog.
				alert.setView(nameInput);
				break;

			case 10:
				// InstallListener gets appContext and reads the APK from selectedFiles when the
				// positive button is pressed.
				alert = theFactory.createYesNoDialog(appContext, R.string.app_name,
						R.drawable.icon, R.string.confirm_mesg_install_selected_apps,
						new InstallListener(appContext));
				break;
		}

		alert.show();
	}

	//=============================================================================
    //=============================================================================

	private AlertDialog buildCreateFolderDialog(DialogInterface.OnClickListener theListener)
	{
		String title = getString(R.string.title_create_folder_dialog);
		// The literal characters close the prompt and match the set the listeners reject.
		String label = getString(R.string.str_enter_folder_name_part1) + "/:*?<>|)";
		String button = getString(R.string.str_create);
		return buildInputDialog(title, label, button, theListener);
	}
	
	//=============================================================================

    private AlertDialog buildRenameDialog(DialogInterface.OnClickListener theListener)
    {
		String title = getString(R.string.title_rename_dialog);
		// Same character list as the create-folder prompt.
		String label = getString(R.string.str_enter_rename_file_part1) + "/:*?<>|)";
		String button = getString(R.string.str_rename);
		return buildInputDialog(title, label, button, theListener);
    }
	
	//=============================================================================

    private AlertDialog buildInputDialog(String title, String label, String button, DialogInterface.OnClickListener theListener)
    {
		AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
	   
		alert.setCustomTitle(new TitleViewFactory(appContext).getHoloTitle(title, R.drawable.icon));
		alert.setMessage(label);

		// Each build replaces the shared nameInput, and the listeners read that field at click
		// time, so they see the input of the most recently built dialog.
		nameInput = new EditText(appContext);	
		nameInput.setText("");
		alert.setView(nameInput);
		
		// Not cancelable, so only the two buttons close it; both go to the same listener, which
		// checks which button was pressed.
		alert.setCancelable(false);
		alert.setPositiveButton(button, theListener);	   
		alert.setNegativeButton(getString(R.string.str_cancel), theListener);
        
		return(alert.create());      
    }
	
	//=============================================================================
}
