/*
 * Lists the applications installed on this device and pushes the ticked ones to the remote
 * Bluetooth device. onActivityCreated binds an AppListAdapter to appList, then starts AppLoadTask
 * to fill that same list, and refreshAppList redraws the rows and the header count. Check boxes,
 * through SelectionChangeListener, keep selectedApps in step with what the user ticks, and both
 * the options menu and the context menu push from that list. A push first asks for confirmation,
 * showing the remote folder. On yes, ConfirmPushListener queues a ConnectTask on TaskExecutor when
 * no connection is up, then a SendAppsTask.
 */
package com.dorsanor.app.btexplorer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsanor.common.DialogFactory;
import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.app.support.ActivityNotifier;

import java.io.File;
import java.util.ArrayList;

/**
 * Displays a list of Android applications installed on
 * this device in a <code>ListView</code> for the user
 * to select. The selected applications can be pushed
 * to a remote Bluetooth device.
 * 
 */
public class AppsTabFragment extends ListFragment 
{   
    /**
     * Every loaded application, in display order. The adapter holds this same list object, so
     * positions from menus and listeners index straight into it.
     */
    private ArrayList<FileEntry> appList = new ArrayList<FileEntry>();
    /**
     * Applications chosen for pushing. Entries are taken from appList, and SelectionChangeListener
     * keeps duplicates out.
     */
    private ArrayList<FileEntry> selectedApps = new ArrayList<FileEntry>();
    private AppListAdapter adapter = null;
    /**
     * Read once, in the constructor, and later handed to ConnectTask by ConfirmPushListener.
     */
    private BluetoothDevice device = null;
    /**
     * Passed to every task started here so they can post work back to the thread that created the
     * fragment.
     */
    private Handler handler = new Handler();
    /**
     * One FTP client shared by the connect, send and disconnect tasks built in this fragment.
     */
    private BluetoothFtpClient transferSession = new BluetoothFtpClient();
    
    private TextView headerText = null;
    
    private Context context = null;
    private Activity activity = null;
    private View rootView = null;
       
    public AppsTabFragment() 
	{
		// The remote device is fetched at construction, not when a push happens, so this instance
		// keeps the value it saw then.
		device = TabHolderActivity.getRemoteDevice();
	}
    
    /*
    * (non-Javadoc)
    * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
    */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Mandatory
        super.onCreate(savedInstanceState);
           
        // To inform the OS that the Fragment should receive onCreateOptionsMenu callback
        setHasOptionsMenu(true);
    }

 	/*
 	 * (non-Javadoc)
 	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
 	 */
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
 	{
 		// The header is looked up here because setupList and refreshAppList both write the
 		// application count into it.
 		rootView = inflater.inflate(R.layout.apps_browser_tab_fragment, container, false);
 	    headerText = (TextView) rootView.findViewById(R.id.app_tab_header);
 	    
 	    return rootView;
 	}
 	
 	/*
 	 * (non-Javadoc)
 	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
 	 */
 	@Override
 	public void onActivityCreated(Bundle savedInstanceState)
 	{
 	    super.onActivityCreated(savedInstanceState);
    	
 	    context = getContext();   	
 		activity = getActivity();
 		
 		// Registering the list view is what makes a long press open the menu built in
 		// onCreateContextMenu.
 		registerForContextMenu(getListView());
 	 	// setupList must run before loadApps: the adapter has to exist, bound to appList, before
 	 	// the list starts filling, and refreshAppList calls notifyDataSetChanged on it.
 	 	setupList();
 		loadApps();
 		
 		// Stores this fragment's context in a static field of BtFileExplorerMain, replacing any
 		// earlier value each time this runs.
 		BtFileExplorerMain.appContext = context;
 	}


 	/**
     * Called by the OS when the fragment is returned to the
     * foreground (and on creation).
     *
     */
    @Override
    public void onResume() 
    {
        super.onResume();
    }
	
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
    	// Fragment
    	inflater.inflate(R.menu.options_menu_apps_tab_fragment, menu);
	}
    
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Handle item selection
		boolean handled = true;
		
    	switch ( item.getItemId() ) 
    	{	        
	        // Both menu items report the event as handled; any other item goes to the superclass.
	        case R.id.menu_item_apps_push_apps:
	        	pushSelectedApps();  
	        	break;
	        case R.id.menu_item_apps_received_apps:
	        	openReceivedApps();  
	         	break;
        default:
        	handled = super.onOptionsItemSelected(item);
        	break;
       }
       
       return handled;          
    }
	   
	   
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // The position indexes appList directly, because the adapter's items are that list.
	    int fileListIndex = info.position;
	
	    // Local list - not remote
	    FileEntry file = appList.get(fileListIndex);
	        
	    Activity activity = getActivity();
	    
	    MenuInflater inflater = activity.getMenuInflater();
	    inflater.inflate(R.menu.context_menu_apps_tab_fragment, menu);
	    menu.setHeaderTitle(file.name);
	    menu.setHeaderIcon(file.icon);
	    // A copy-protected app cannot be read for sending, as its hidden check box shows.
	    menu.findItem(R.id.context_menu_item_apps_push_app).setEnabled(!file.selected);
	}
	

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    boolean handled = false;
	    
	    // Context menu events are ignored while this fragment is not the visible one
        if (!getUserVisibleHint()) 
        {
            // Returning false lets the event go on to other fragments, so the position lookup
            // below runs only for the visible one.
            return false;
        }

	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int fileListIndex = info.position;

        FileEntry file = appList.get(fileListIndex);

	    switch ( item.getItemId() ) 
	    {
	        case R.id.context_menu_item_apps_push_app:
	        {
	        	// A single-app push replaces any ticked selection, so only this app is sent.
	        	// notifyDataSetChanged then redraws the check boxes so the other rows show
	        	// unticked.
	        	this.selectedApps.clear();
	        	this.selectedApps.add(file);
	        	adapter.notifyDataSetChanged();
	        	pushSelectedApps();
	        	handled = true;
	        	break;
	        }
	        default:
	        	handled = super.onContextItemSelected(item);     
	    }		
	    return handled;
	};
	   
    private void openReceivedApps() 
	{
    	// Logs an event naming this tab, then opens the activity that lists received apps.
    	ActivityNotifier notifier = new ActivityNotifier( context );
		notifier.logEvent("Apps Tab");
		startActivity( new Intent( context, AppsReceivedViaFTPActivity.class ) );
    }

	private void pushSelectedApps()
	{
		// With nothing selected only a snackbar appears; otherwise the push confirmation dialog,
		// id 2, opens.
		if ( this.selectedApps.size() == 0 )
    	{
    		showToast( R.string.toast_msg_no_apps_selected_to_push );
    	}
    	else
    	{
    		showDialog(2);
    	}    
	}
	
	private void showToast(int msgResourceId)
	{
		// The snackbar is anchored to rootView, so onCreateView must already have run.
		Snackbar
		.make(rootView, msgResourceId, Snackbar.LENGTH_SHORT)
		.show();
	}
		
    /**
     * Loads the installed applications in the background.
     */
    private void loadApps()
    {
        // Clearing first drops earlier entries before AppLoadTask, given this fragment and the
        // same list, adds fresh ones.
        appList.clear();
        new AppLoadTask(this, appList).execute( (Void) null );
    }
    

	/**
     *  Creates and "wires" the <code>ListView</code>
     *  that displays the applications.
     */
    private void setupList()
    {
    	// The adapter receives appList itself, so later changes to the list need only
    	// notifyDataSetChanged to show.
    	adapter = new AppListAdapter( context, appList );
    	
    	setListAdapter( adapter );
    	
    	// The header is the count, a space, then the label string. For example, 42 entries give
    	// "42 " followed by str_applications. Here it reflects whatever appList holds before
    	// loading starts.
    	headerText.setText( appList.size() + " " + getString( R.string.str_applications) );
    }
    
    /**
     * Refresh 
     */
    void refreshAppList()
    {
    	// Package-private so other classes in this package can redraw after appList changes. Like
    	// setupList, it updates both the rows and the header count.
    	adapter.notifyDataSetChanged();
    	headerText.setText( appList.size() + " " + getString( R.string.str_applications) );
    }

    /**
     * Shows the disconnect (1) or push confirmation (2) dialog.
     */
    private void showDialog(int id)
    {
    	DialogFactory factory = new DialogFactory();
    	AlertDialog alert = null;
    	
    	switch ( id )
    	{
	        // Case 1 wraps a DisconnectTask for the current connection in a ConfirmClickListener,
	        // which the yes/no dialog calls on an answer.
	        case 1:
	        {
	        	DisconnectTask task = new DisconnectTask( this.activity, handler, transferSession, TabHolderActivity.getConnection() );
	        	
	        	ConfirmClickListener listener = new ConfirmClickListener( task );
	        	alert = factory.createYesNoDialog( context, R.string.app_name, R.drawable.icon, R.string.confirm_mesg_disconnect, listener );
	        	
	        	break;   
	        }	
	        case 2:
	        {
	        	// The current remote path goes on its own line between quotes. For "/Music" the
	        	// message reads: the first string, a newline, "' /Music '", a newline, then the
	        	// second string.
	        	String msg = getString( R.string.confirm_mesg_push_location_apps ) + "\n' "
	        			  + RemoteFileBrowserFragment.getCurrentPath()
	        			  + " '\n" 
	        			  + getString( R.string.confirm_mesg_push_location_part2 ); 
	        	// The listener reads selectedApps when the user answers, not when the dialog is
	        	// built.
	        	alert = factory.createYesNoMessageDialog( context, R.string.app_name, R.drawable.icon, msg, new ConfirmPushListener( this.activity ) );
	        	break;
	        }
        	default:
        		break;   	        		
    	}
    	
    	alert.show();
    }
    
	/**
	 * Checks to see if we are connected to a remote device
	 * and displays a dialog if we are to ask user if we
	 * really want to start a new connection.
	 * 
	 * @return true if we are not currently connected to a
	 * remote device and continuing is allowed. Otherwise, false.
	 */
	public boolean checkNotConnected()
	{
		boolean notConnected = true;
    	
    	// While TabHolderActivity reports no connection, this returns true and shows nothing. When
    	// connected, it returns false and opens the disconnect dialog, id 1, instead.
    	if ( TabHolderActivity.connected )
    	{
    		notConnected = false;
    		showDialog(1);
    	}
    	return notConnected;
	} 	
		
    /**
     * Only the positive button starts any work, and every click dismisses the dialog.
     */
    class ConfirmPushListener implements DialogInterface.OnClickListener 
	{
		private Activity activity     = null;
		    	
		ConfirmPushListener(Activity activity)
		{
			this.activity = activity;
		}
		
	    /*
	     * (non-Javadoc)
	     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	     */
	    @Override
	    public void onClick(DialogInterface dialog, int which) 
		{
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
				{					
					// Without a connection, a ConnectTask is posted first, so it is queued on
					// TaskExecutor ahead of the transfer task.
					if ( TabHolderActivity.connected == false )
					{
						// Create Connect Task 
						ConnectTask connectTask = new ConnectTask( this.activity, device, handler, transferSession );
						
						// Add connect Task to task queue
						TaskExecutor.getInstance().postTransfer( connectTask );
					}
					
					// Create list of files to transfer
					
					int index = 0;
					FileEntry file = null;
					
					ArrayList<File> filesToSend = null;
					
					// Each selected entry's File is collected in selection order. SendAppsTask
					// gets these files together with selectedApps itself and the adapter.
					int size = selectedApps.size();
					filesToSend = new ArrayList<File>();
				    
					for ( index = 0; index < size; index++ )
					{
						file = selectedApps.get( index );
						filesToSend.add( file.file );
					}					
								
					// Create Transfer Task
					SendAppsTask transferTask = new SendAppsTask( transferSession, selectedApps, filesToSend, this.activity, handler, adapter );
					
					// Add Transfer Task to task queue
					TaskExecutor.getInstance().postTransfer( transferTask );
				}
				break;
	        case DialogInterface.BUTTON_NEGATIVE:
	        default:	        		
	            break;
			}
			// Reached for every button, so the dialog closes whichever one was pressed.
			dialog.dismiss();
		}		
	}   
    
    /**
     * Monitors check state changes of an application's
     * <code>CheckBox</code> and updates the selection.
     * 
     */
    class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener
    {   
    	/**
    	 * The row position this listener serves. getView creates a new listener on every bind, so
    	 * a recycled row never keeps an old position.
    	 */
    	private int position = 0;
    	
    	SelectionChangeListener(int position)
    	{
    		this.position = position;
    	}

    	/* (non-Javadoc)
    	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
    	 */
    	@Override
    	public void onCheckedChanged(CompoundButton checkBox, boolean status) 
    	{        		
    		FileEntry app = appList.get( position );
    		
    		// Checking adds the app only if it is missing, so rebinding an already selected row
    		// adds no duplicate. Unchecking removes it, which does nothing if it was not selected.
    		if ( status )
    		{
    			// Checked
    			if ( selectedApps.contains(app) == false )
    			{
    				selectedApps.add( app );
    			}
    		}
    		else
    		{
    			// Un-checked
    			selectedApps.remove( app );
    		}
    	}    	
    }   
    
    /**
     * Adapter for presenting each application as an item in
     * the <code>ListView</code>. 
     * 
     */
    class AppListAdapter extends BaseAdapter
	{   	
    	/**
    	 * This is appList itself, passed in by setupList.
    	 */
    	private ArrayList<FileEntry> items = null;
    	private LayoutInflater inflater = null;
    	private Context context = null;
    	   
    	AppListAdapter(Context context, ArrayList<FileEntry> items)
    	{
    	    this.items = items;
    	    inflater = LayoutInflater.from(context);
    	    
    	    this.context = context;
	    }
    	

    	/*
    	 * (non-Javadoc)
    	 * @see android.widget.BaseAdapter#getCount()
    	 */
    	@Override
    	public int getCount() 
    	{
    	    return items.size();
    	}
    	

    	/*
    	 * (non-Javadoc)
    	 * @see android.widget.BaseAdapter#getItem(int)
    	 */
    	@Override
    	public Object getItem(int position) 
    	{
    	    // Returns the position, not the entry; entries are read through appList or items
    	    // instead.
    	    return position;
    	}
    	

    	/*
    	 * (non-Javadoc)
    	 * @see android.widget.BaseAdapter#getItemId(int)
    	 */
    	@Override
    	public long getItemId(int position) 
    	{
    	    return position;
    	}
    	

    	/*
    	 * (non-Javadoc)
    	 * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
    	 */
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    	    ViewHolder holder;
    	    	
    	    // Rows are inflated once and then recycled. The ViewHolder stored as the tag spares
    	    // repeated child lookups on each bind.
    	    if ( convertView == null ) 
    	    {
    	        convertView = inflater.inflate(R.layout.app_list_item_icon_text, null);
    	    	
    	        holder = new ViewHolder();
    	
    	        holder.titleView = (TextView) convertView.findViewById( R.id.img_txt_list_item_big_text );
    	        holder.subtitleView = (TextView) convertView.findViewById( R.id.img_txt_list_item_small_text );
    	        holder.iconView = (ImageView) convertView.findViewById( R.id.img_txt_list_item_icon );
    	        holder.checkBox = (CheckBox) convertView.findViewById( R.id.app_list_item_chk_box );
    	        
    	        convertView.setTag( holder );
    	    } 
    	    else 
    	    {
    	        holder = (ViewHolder) convertView.getTag();
    	    }  
    	
    		// The new listener must be attached before setChecked below. On a recycled row, the
    		// old listener still holds the previous position, and setChecked would change that
    		// other app's selection.
    		SelectionChangeListener selectListener = new SelectionChangeListener( position );
    		holder.checkBox.setOnCheckedChangeListener( selectListener );    		
    		
	        FileEntry file = items.get( position );
	        // The check state is restored from selectedApps, because a recycled row still carries
	        // the state of the app it showed last.
	        if ( selectedApps.contains( file ) )
	        {    	
	        	holder.checkBox.setChecked( true );
	        }
	        else
	        {
	        	holder.checkBox.setChecked( false );
	        }
	        
	        // System and copy protected markers
	        String subtitle = "";
	        
	        // The directory flag sets the system-app label, and the selected flag appends the
	        // copy-protected label directly after it with no separator. With neither flag the
	        // subtitle is empty.
	        if ( file.directory )
	        {
	        	subtitle = context.getString( R.string.str_system_app );
	        }
	        if ( file.selected )
	        {
	        	subtitle = subtitle + context.getString( R.string.str_copy_protected );
	        }
	        
		    holder.titleView.setText( file.name );
		    holder.subtitleView.setText( subtitle );
		    holder.iconView.setImageDrawable( file.icon );
		    
		    // The lock icon is looked up on every bind because the ViewHolder does not keep it.
		    ImageView lockedIcon = (ImageView) convertView.findViewById(R.id.app_list_item_lock_icon);
		    // Entries with the selected flag hide their check box and show the lock, so they
		    // cannot be ticked from the list. Both branches set both views, so a recycled row
		    // never keeps the other state.
		    if ( file.selected )
		    {
		    	holder.checkBox.setVisibility( View.INVISIBLE );
		    	lockedIcon.setVisibility( View.VISIBLE );
		    }
		    else
		    {
		    	holder.checkBox.setVisibility( View.VISIBLE );
		    	lockedIcon.setVisibility( View.INVISIBLE );
		    }
	        
    	    return convertView;
    	}
    	
    	class ViewHolder	
    	{
    	    TextView titleView    = null;
    	    TextView subtitleView = null;
    	    
    	    ImageView iconView    = null;
    	    
    	    CheckBox checkBox     = null;
    	}
	}
}
