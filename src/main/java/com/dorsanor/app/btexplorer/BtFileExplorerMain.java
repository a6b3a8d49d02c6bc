/*
 * Runs the main screen, which lists Bluetooth devices found by discovery and devices already
 * paired, and runs an FTP server task. onCreate checks that the adapter is available, builds both
 * lists, registers one receiver for adapter and bond state changes, and starts the FTP server,
 * asking first when Bluetooth is off. A tap or long press on a row opens a context menu, which
 * stores selectedDevice before its connect, pair or unpair action runs. Some actions go through
 * numbered confirmation dialogs handled by inner listener classes. Discovery, pairing, unpairing
 * and the FTP server are posted to TaskExecutor together with the activity's handler. Back goes
 * through exitApp, which stops the server, unregisters the receiver and may ask to turn Bluetooth
 * off before finishing.
 */
package com.dorsanor.app.btexplorer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanor.app.ftp.FtpServerTask;
import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.app.support.ScreenSetup;
import com.dorsanor.common.DialogFactory;
import com.dorsanor.common.HelpDialog;
import com.dorsanor.common.QuickMenu;
import com.dorsanor.common.UpdatesDialog;
import com.dorsanor.common.ThemeManager;
import com.dorsanor.common.TitleViewFactory;
import com.dorsanor.logging.ViewLogActivity;

import java.util.ArrayList;

public class BtFileExplorerMain extends AppCompatActivity {
	
	/**
	 * Assigned only as the last step of an onCreate that gets past the adapter check, so it stays
	 * null when Bluetooth is unsupported; showToast uses it as the Toast context.
	 */
	private static BtFileExplorerMain instance = null;
	/**
	 * Set again to this activity on every onResume.
	 */
	public static Context appContext = null;
	/**
	 * Read by exitApp: when true and the adapter is still on, the user is asked whether to turn
	 * Bluetooth off. TurnOffBtDialogListener clears it on Yes and on No, so that question comes at
	 * most once per true value.
	 */
	static boolean btEnabledByApp = false;
	/**
	 * Index, in whichever list the menu came from, of the row whose context menu item was chosen
	 * last; -1 until then.
	 */
	private int selectedPosition = -1;
	/**
	 * Created with the activity on the main thread and so bound to its looper; snackbars and
	 * toasts are posted through it, and it is handed to the FTP, discovery, pair and unpair tasks.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Last task built by launchFtpServer. stopFtpServer does nothing while this is null, and the
	 * field is not cleared after a stop.
	 */
	private FtpServerTask ftpServer = null;
	/**
	 * Written only through setFtpRunning. It picks which of the start and stop menu items is
	 * visible and makes launchFtpServer refuse a second start.
	 */
	private boolean ftpRunning = false;
	
	private FoundDevicesAdapter foundDevicesAdapter = null;
	/**
	 * The same list object is read directly by FoundDevicesAdapter and handed to every
	 * DiscoveryTask; context menu positions index into it.
	 */
	private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	
	private PairedDevicesAdapter pairedDevicesAdapter = null;
	/**
	 * Replaced on every initPairedDevicesList call and given to a fresh PairedDevicesAdapter, so
	 * the list view and the context menu index the same list.
	 */
	private ArrayList<BluetoothDevice> pairedDevices = null;
	
	/**
	 * Set in onContextItemSelected before the chosen action runs; connect, pair and unpair,
	 * including the unpair after the confirmation dialog, act on it.
	 */
	private BluetoothDevice selectedDevice = null;
	
	/**
	 * Guards unregisterReceivers, which both exitApp and onDestroy may reach; unregistering a
	 * receiver that is no longer registered throws IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;
	/**
	 * One instance serves both registered actions, adapter state and bond state.
	 */
	private BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver();	

	public static BtFileExplorerMain getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, the point before which an
		// activity's theme has to be set for inflated views to use it.
		ThemeManager themeManager = new ThemeManager(this);
		themeManager.applyTheme();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		boolean bluetoothAvailable = BluetoothAdapterWrapper.getInstance().isAvailable();
		// The rest of onCreate needs the adapter, so it is skipped. The activity finishes only when
		// the dialog's OK button is pressed.
		if (! bluetoothAvailable) {
			 /* 1: "Bluetooth not supported" dialog */
			 showConfirmDialog(1);
			 return;
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon);

		QuickMenu quickMenu = new QuickMenu(this);
		quickMenu.setUp();

		// Order of setup: found list, floating button, paired list, receivers, screen setup, then
		// the FTP start, which may only show the turn-on dialog; instance is assigned after all of
		// them.
		initFoundDevicesList();
		
		initFloatingButton();
		
		initPairedDevicesList();
		
		registerReceivers();
		
		ScreenSetup ss = new ScreenSetup();
		ss.setupScreen(this);
		
		startFtpServer();
		
		instance = this;
	}
	
	private void initFloatingButton() {
		ImageButton fab = (ImageButton) findViewById(R.id.floatingActionButton);
		fab.setOnClickListener(new FloatingButtonListener());
	}

	private void initFoundDevicesList() {
		ListView list = (ListView)this.findViewById(R.id.bt_main_found_devices);
		foundDevicesAdapter = new FoundDevicesAdapter(this);
		list.setAdapter(foundDevicesAdapter);	
		
		TextView emptyText = (TextView) findViewById(R.id.empty_view_found_devices);
		// The empty view is shown in place of the list while the adapter reports zero rows.
		list.setEmptyView(emptyText);	
		// Registering for the context menu plus ItemClickOpensContextMenu makes a plain tap open
		// the same menu as a long press.
		registerForContextMenu(list);
		list.setOnItemClickListener(new ItemClickOpensContextMenu(this));
	}
	
	private void initPairedDevicesList() {
		pairedDevices = BluetoothAdapterWrapper.getInstance().getBondedDevices();

		ListView list = (ListView)this.findViewById(R.id.bt_main_paired_devices);
		pairedDevicesAdapter = new PairedDevicesAdapter(this, pairedDevices);
		list.setAdapter(pairedDevicesAdapter);
		
		TextView emptyText = (TextView) findViewById(R.id.empty_view_paired_devices);
		list.setEmptyView(emptyText);			
		
		// The height is fixed so every paired row shows without scrolling: rows times 50 dp,
		// turned into pixels by density. Example: 3 devices at density 2.0 give 3 * 50 * 2.0 = 300
		// px. With no devices the layout is left as is and the empty view shows.
		int size = pairedDevices.size();
		if (size > 0) {
			float scale = getResources().getDisplayMetrics().density;
			ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (size * 50 * scale));
			list.setLayoutParams(new LinearLayout.LayoutParams(llp));
		}
		// Redraws the list from the newly set adapter.
		pairedDevicesAdapter.notifyDataSetChanged();
		
		registerForContextMenu(list);
		list.setOnItemClickListener(new ItemClickOpensContextMenu(this));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		appContext = this;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* Show appropriate menu item(s) */
		if (ftpRunning) {
			// Exactly one item of each start/stop and dark/light pair is visible at a time.
			menu.findItem(R.id.main_menu_item_start_ftp_server).setVisible(false);
			menu.findItem(R.id.main_menu_item_stop_ftp_server).setVisible(true);
		} else {
			menu.findItem(R.id.main_menu_item_start_ftp_server).setVisible(true);
			menu.findItem(R.id.main_menu_item_stop_ftp_server).setVisible(false);
		}
		ThemeManager themeManager = new ThemeManager(this);
		String theme = themeManager.getTheme();
		// Any saved theme other than "dark" counts as light here.
		if (theme.equals("dark")) {
			menu.findItem(R.id.main_menu_item_switch_to_dark_theme).setVisible(false);
			menu.findItem(R.id.main_menu_item_switch_to_light_theme).setVisible(true);
		} else {
			menu.findItem(R.id.main_menu_item_switch_to_dark_theme).setVisible(true);
			menu.findItem(R.id.main_menu_item_switch_to_light_theme).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		ThemeManager themeManager = new ThemeManager(this);
		Intent restartIntent = new Intent(this, BtFileExplorerMain.class);
		
		ActivityNotifier activityNotifier = new ActivityNotifier(this);
		switch (item.getItemId()) {
			case R.id.main_menu_item_find_bt_devices:
				discoverDevices();
				break;

            // The saved theme takes effect only in onCreate, so a new instance is started and this
            // one finished. This one's FTP server is stopped first, so that the new one's can start.
            case R.id.main_menu_item_switch_to_dark_theme:
                themeManager.saveTheme("dark");
                themeManager.applyTheme();
                stopFtpServer();
                startActivity(restartIntent);
                finish();
                break;

            case R.id.main_menu_item_switch_to_light_theme:
                themeManager.saveTheme("light");
                themeManager.applyTheme();
                stopFtpServer();
                startActivity(restartIntent);
                finish();
                break;

            case R.id.main_menu_item_make_discoverable:
				// Already discoverable: only a snackbar is shown. Otherwise the system is asked
				// for 300 seconds of discoverability under request code 1, which onActivityResult
				// matches.
				BluetoothAdapterWrapper btAdapter = BluetoothAdapterWrapper.getInstance();
				boolean isDiscoverable = btAdapter.isDiscoverable();
				if (! isDiscoverable) {					
					activityNotifier.notifyDiscoverableRequested();
			        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			        startActivityForResult(discoverableIntent, 1);
				} else {
					showSnackbar(R.string.str_already_discoverable);
					activityNotifier.notifyAlreadyDiscoverable();
				}
				break;
				
			case R.id.main_menu_item_start_ftp_server:
				startFtpServer();
				break;
				
			case R.id.main_menu_item_stop_ftp_server:
				stopFtpServer();
				break;

			case R.id.main_menu_view_log:
				Intent viewLogIntent = new Intent(this, ViewLogActivity.class);
				startActivity(viewLogIntent);
				break;

			case R.id.main_menu_received_apps:
				openReceivedApps();
				break;
				
			case R.id.main_menu_item_browse_local_device:
				openLocalBrowser();
				break;

			case R.id.main_menu_recent_updates:
				UpdatesDialog dlg = new UpdatesDialog(this);
				dlg.show();
				break;

			case R.id.main_menu_faq:
				showFaq();
				break;

			case R.id.main_menu_help:
				HelpDialog helpDlg = new HelpDialog(this);
				helpDlg.show();
				break;

			default:
				// Items not handled here go to the superclass, whose answer is returned.
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.context_menu_main_screen_device_list, menu);
	    
	    /* extract the position of the item clicked */
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // Position of the long-pressed or tapped row inside the list view v.
	    int itemPosition = info.position;
	    
	    BluetoothDevice dev = null;
	    
	    // The two lists are told apart by view id; each indexes its own backing list with the same
	    // position.
	    if (v.getId() == R.id.bt_main_paired_devices) { 
	    	/* The context menu was for a paired device */
	    	dev = pairedDevices.get(itemPosition);
	    	menu.findItem(R.id.context_menu_item_device_list_pair).setEnabled(false);
	    	menu.findItem(R.id.context_menu_item_device_list_unpair).setEnabled(true);
	    	menu.findItem(R.id.context_menu_item_device_list_connect).setEnabled(true);
	    } else if (v.getId() == R.id.bt_main_found_devices) {
	    	/* The context menu was for a found device */
	    	dev = foundDevices.get(itemPosition);
	    	// Items follow the bond state: bonded allows unpair and connect, none allows only
	    	// pair, and any other state, such as bonding, disables all three.
	    	if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
		    	menu.findItem(R.id.context_menu_item_device_list_pair).setEnabled(false);
		    	menu.findItem(R.id.context_menu_item_device_list_unpair).setEnabled(true);
		    	menu.findItem(R.id.context_menu_item_device_list_connect).setEnabled(true);	    		
	    	} else if (dev.getBondState() == BluetoothDevice.BOND_NONE) {
		    	menu.findItem(R.id.context_menu_item_device_list_pair).setEnabled(true);
		    	menu.findItem(R.id.context_menu_item_device_list_unpair).setEnabled(false);
		    	menu.findItem(R.id.context_menu_item_device_list_connect).setEnabled(false);	    		
	    	} else {
		    	/* showing 'bonding' state */
		    	menu.findItem(R.id.context_menu_item_device_list_pair).setEnabled(false);
		    	menu.findItem(R.id.context_menu_item_device_list_unpair).setEnabled(false);
		    	menu.findItem(R.id.context_menu_item_device_list_connect).setEnabled(false);
	    	}	    	
	    }
	    
	    TitleViewFactory factory = new TitleViewFactory(this);
	    // The menu header shows the name of the device found by one of the two branches above.
	    menu.setHeaderView(factory.createTitleWithIconRes(dev.getName(), 0));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    selectedPosition = info.position;
	    
	    View view = info.targetView;
	    // The row's parent is the ListView, whose id tells which backing list the position belongs
	    // to.
	    ListView parentListView = (ListView) view.getParent();
	    
	    if (parentListView.getId() == R.id.bt_main_paired_devices) {
	    	/* context menu was opened for a paired device entry */
	    	selectedDevice = pairedDevices.get(selectedPosition);
	    } else {
	    	/* context menu was opened for a found device entry */
	    	selectedDevice = foundDevices.get(selectedPosition);
	    	// Redraws the found rows so bond status text matches the devices' current state.
	    	foundDevicesAdapter.notifyDataSetChanged();
	    }		
	    
		// selectedDevice is already set here, so each action below works on the row the menu was
		// opened for.
		switch (item.getItemId()) {
		case R.id.context_menu_item_device_list_connect:
			connectSelectedDevice();
			result = true;
			break;
		case R.id.context_menu_item_device_list_pair:
			pairSelectedDevice();
			result = true;
			break;
		case R.id.context_menu_item_device_list_unpair:
			/* 4: confirm removal of pairing */
			showConfirmDialog(4);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	private void showFaq() {
		ActivityNotifier activityNotifier = new ActivityNotifier(this);
		activityNotifier.notifyFaq();
        String myFaqPageUrl = "http://faq.example/premium";
        // Opens the FAQ page through an ACTION_VIEW intent, answered by whatever app the system
        // resolves for the web address.
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(myFaqPageUrl));
        startActivity(viewIntent);		
	}
	
	private void openReceivedApps() {
		ActivityNotifier activityNotifier = new ActivityNotifier(this);
		activityNotifier.notifyScreen("BtExplorer-Main");
		Intent appsReceivedViaFTPIntent = new Intent(this, 
				AppsReceivedViaFTPActivity.class);
		startActivity(appsReceivedViaFTPIntent);
	}
	
	public void setFtpRunning(boolean running) {
		// Only writer of ftpRunning.
		ftpRunning = running;
	}
	
	private void startFtpServer() {
		// With Bluetooth off, dialog 2 is shown and its Yes button leads to launchFtpServer; with
		// it on, the server is launched directly.
		if (! BluetoothAdapterWrapper.getInstance().isEnabled()) {
			/* 2: ask to turn Bluetooth on */
			showConfirmDialog(2);
		} else {
			/* Bluetooth is already on */
			launchFtpServer();
		}
	}
	
	private void showSnackbar(int textId) {
		// Posting through the handler puts the snackbar on the main looper's queue instead of
		// showing it inside the caller's current step; rootLayout is its anchor view.
		final View view = findViewById(R.id.rootLayout);
		final int messageId = textId;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Snackbar sb = Snackbar.make(view, messageId, Snackbar.LENGTH_LONG);
				sb.show();
			}
		});
	}

	/**
	 * Same as the resource overload, for text built at run time such as the discoverable duration
	 * message.
	 */
	private void showSnackbar(String msg) {
		final View view = findViewById(R.id.rootLayout);
		final String message = msg;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Snackbar sb = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
				sb.show();
			}
		});
	}
	
	public void showToast(String msg) {
		final String message = msg;
		handler.post(new Runnable() {
			public void run() {
				// Uses the static instance rather than this as the Toast context.
				Toast.makeText(BtFileExplorerMain.instance, message, Toast.LENGTH_LONG).show();						
			}
		});
	}
	
	private void launchFtpServer() {
		// A running server is not started twice; the user is told instead.
		if (ftpRunning) {
			showSnackbar(R.string.str_ftp_already_running);
		} else {
			try {				
				// The task gets the activity, a true flag and the handler, and goes to
				// TaskExecutor through postCommand, while the discovery and pairing tasks use
				// postTransfer.
				ftpServer = new FtpServerTask(this, true, handler);
				TaskExecutor.getInstance().postCommand(ftpServer);
			} catch (Throwable ex){
				showSnackbar(R.string.str_cannot_start_ftp);
			}
		}
	}
	
	private void stopFtpServer() {
		try {
			// Null when launchFtpServer never built a task.
			if (ftpServer != null) {
				ftpServer.stopServer();
			}
		} catch (Throwable ex) {
			showSnackbar(R.string.str_cannot_stop_ftp);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Skipped when exitApp already unregistered, avoiding a second unregister.
		if (receiverRegistered) {
			unregisterReceivers();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back never takes the default path directly; exitApp decides when the activity finishes.
		exitApp();
	}
	
	private void exitApp() {
		// exitApp can run twice: when dialog 3 is shown, its listener clears btEnabledByApp and
		// calls exitApp again, which then stops the server again, skips the already unregistered
		// receiver and finishes.
		stopFtpServer();
		if (receiverRegistered) {
			unregisterReceivers();
		}
		BluetoothAdapterWrapper btAdapter = BluetoothAdapterWrapper.getInstance();
		if (btEnabledByApp && btAdapter.isEnabled()) {
			/* 3: ask to turn Bluetooth off */
			showConfirmDialog(3);
		} else {
			this.finish();
		}
	} 

	/**
	 * Used by dialog 1; only the positive button acts, dismissing the dialog and finishing the
	 * activity.
	 */
	class ExitDialogListener implements DialogInterface.OnClickListener {
		private Activity activity = null;

		public ExitDialogListener(Activity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					/* OK button was clicked */
					dialog.dismiss();
					activity.finish();
					break;
			}
		}
	}
	
	/**
	 * Type codes: 1 is an OK dialog for missing Bluetooth, 2 asks to turn Bluetooth on, 3 asks to
	 * turn it off, 4 confirms removal of a pairing; each is paired with its own listener class.
	 */
	private void showConfirmDialog(int dialogType) {
		
		AlertDialog dialog = null;
		
		DialogFactory factory = new DialogFactory();
		switch(dialogType) {
		case 1:
			dialog = factory.createOkDialog(this, R.string.app_name, R.drawable.icon, 
					R.string.alert_msg_bt_not_supported, new ExitDialogListener(this));
			break;
		case 2:
			dialog = factory.createYesNoDialog(this, R.string.app_name, R.drawable.icon, 
					R.string.confirm_mesg_turn_on_bt, new TurnOnBtDialogListener(this));
			break;
		case 3:
			dialog = factory.createYesNoDialog(this, R.string.app_name, R.drawable.icon, 
					R.string.confirm_mesg_turn_off_bt, new TurnOffBtDialogListener());
			break;
		case 4:
			dialog = factory.createYesNoDialog(this, R.string.app_name, R.drawable.icon, 
					R.string.confirm_mesg_remove_pairing, new UnpairConfirmListener());
		}
		dialog.show();
	}
	
	private void openLocalBrowser() {
		Intent intent = new Intent(this, LocalBrowserBaseActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Yes goes straight to launchFtpServer; No shows a snackbar that the server needs Bluetooth
	 * on; the dialog is dismissed for every button.
	 */
	class TurnOnBtDialogListener implements DialogInterface.OnClickListener {
        private Context context = null;
 
        TurnOnBtDialogListener(Context context) {
                this.context = context;
        }
 
        public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                                launchFtpServer();
                                break;
 
                        case DialogInterface.BUTTON_NEGATIVE:
                                showSnackbar(R.string.toast_msg_cannot_start_ftp_server_without_bt_on);
                                break;
                }
                dialog.dismiss();
        }
	}
	
	class TurnOffBtDialogListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				/* Yes button was clicked */
				turnOffBluetooth();
				/* 
				 * setting value to false prevents BT from being turned
				 * off if 'onBackPressed' is called more than once
				 */
				btEnabledByApp = false;					
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				/* 
				 * setting value to false prevents BT from being turned
				 * off if 'onBackPressed' is called more than once
				 */
				btEnabledByApp = false;					
				break;
			}
			// After Yes or No btEnabledByApp is false, so the exitApp call below takes the finish
			// branch.
			dialog.dismiss();	
			/* EXIT APPLICATION */
			exitApp();
		}
	}
	
	class UnpairConfirmListener implements DialogInterface.OnClickListener {
		
		/**
		 * Yes with Bluetooth off shows dialog 2 instead of unpairing; with it on, selectedDevice
		 * is unpaired. No only dismisses.
		 */
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				BluetoothAdapterWrapper btAdapter = BluetoothAdapterWrapper.getInstance();
				if (! btAdapter.isEnabled()) {
					showConfirmDialog(2);	
				} else {
					/* Bluetooth is already enabled */
					unpairSelectedDevice();
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
			dialog.dismiss();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 1 is the discoverable request. Its resultCode is RESULT_CANCELED (0) when
	    // refused, otherwise the granted duration in seconds, so a grant of 300 yields the success
	    // text, " 300 " and the seconds text.
	    switch (requestCode) {
		    case 1:
		        if (resultCode == 0) {
		            showSnackbar(R.string.error_make_discoverable);
		        } else {
		            showSnackbar(getString(R.string.success_make_discoverable) + " " +
		                    resultCode + " " + getString(R.string.str_seconds));
		        }
		        break;
	    }
	}
	
	private void discoverDevices() {
		ListView lvFoundDevices = (ListView) findViewById(R.id.bt_main_found_devices);
		// The task receives the shared foundDevices list, the handler, the found adapter and its
		// ListView, and is posted with postTransfer.
		DiscoveryTask task = new DiscoveryTask(this, foundDevices, handler, foundDevicesAdapter, lvFoundDevices);
		TaskExecutor.getInstance().postTransfer(task);
	}
	
	private void turnOffBluetooth() {
		BluetoothAdapterWrapper.getInstance().disable();
	}
	
	private void registerReceivers() {
		// Both filters are registered for the same receiver instance.
		IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(stateReceiver, stateChangeFilter);
		IntentFilter bondStateChangeFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(stateReceiver, bondStateChangeFilter);
		receiverRegistered = true;	
	}
	
	private void unregisterReceivers() {
		// One unregisterReceiver call removes the receiver from both filter registrations.
		unregisterReceiver(stateReceiver);
		receiverRegistered = false;
	}
	
	/**
	 * Lets a plain tap open the row's context menu; the list is registered for context menus, so
	 * onCreateContextMenu gets the row's AdapterContextMenuInfo as on a long press.
	 */
	class ItemClickOpensContextMenu implements AdapterView.OnItemClickListener {
		private Activity activity = null;
		
		ItemClickOpensContextMenu(Activity activity) {
			this.activity = activity;
		}
		
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			activity.openContextMenu(view);
		}
	}
	
	/**
	 * Adapter used to display found devices in main screen list.
	 *
	 */
	class FoundDevicesAdapter extends BaseAdapter {
	    /**
	     * The row count is read live from the outer foundDevices; getItem and getItemId both
	     * return the position, and devices are looked up by position in foundDevices.
	     */
	    private LayoutInflater inflater = null;
	    private Context context = null;
	    
	    /**
	     * Both labels are resolved once per adapter through the outer activity's getString.
	     */
	    private final String pairedText = getString(R.string.str_paired);
	    private final String notPairedText = getString(R.string.str_not_paired);
	    
	    FoundDevicesAdapter(Context context) {
	    	inflater = LayoutInflater.from(context);
	    	this.context = context;
	    }

	    public int getCount() {
	        return foundDevices.size();
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int itemPosition, View convertView, ViewGroup parent) {
	        FoundDeviceViewHolder holder = null;
	        // A row is inflated only when no recycled view is offered; the holder stored in the
	        // tag spares the findViewById lookups on reuse.
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.main_screen_device_list_item, null);

	            holder = new FoundDeviceViewHolder();
	            holder.nameView = (TextView) convertView.findViewById(R.id.main_screen_txt_dev_name);
	            holder.classView = (TextView) convertView.findViewById(R.id.main_screen_txt_dev_class);
	            holder.bondView = (TextView) convertView.findViewById(R.id.main_screen_txt_bond_status);

	            convertView.setTag(holder);
	        } else {
	            holder = (FoundDeviceViewHolder) convertView.getTag();
	        }

	        BluetoothDevice device = foundDevices.get(itemPosition);

	        holder.nameView.setText(device.getName());
	        // Any state other than bonded, bonding included, shows the not-paired text.
	        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
	        	holder.bondView.setText(pairedText);
	        } else {
	        	holder.bondView.setText(notPairedText);
	        }
	        
	        // The class line comes from a new DeviceClassDescriber built for each row.
	        DeviceClassDescriber describer = new DeviceClassDescriber(device, context);
	        holder.classView.setText(describer.describe());

	        return convertView;
	    }
	}
	
	class FoundDeviceViewHolder {
		TextView nameView = null;
		TextView classView = null;
		TextView bondView = null;
	}
	
	/**
	 * Adapter used to populate paired devices list in main screen.
	 *
	 */
	class PairedDevicesAdapter extends BaseAdapter {
	    private LayoutInflater inflater = null;
	    /**
	     * Holds the list passed in at construction, which is the outer pairedDevices of that
	     * moment.
	     */
	    ArrayList<BluetoothDevice> devices = null;
	    private Context context = null;
	    
	    PairedDevicesAdapter(Activity context, ArrayList<BluetoothDevice> devices) {
	    	inflater = LayoutInflater.from(context);
	    	this.devices = devices;
	    	this.context = context;
	    }

	    public int getCount() {
	        return devices.size();
	    }
	
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	
	    public View getView(int itemPosition, View convertView, ViewGroup parent) {
	        PairedDeviceViewHolder holder = null;
	        if (convertView == null) {
	            // Paired rows use a two-text layout with name and class and no bond status view.
	            convertView = inflater.inflate(R.layout.two_textviews_generic_device_list_item, null);

	            holder = new PairedDeviceViewHolder();
	            holder.nameView = (TextView) convertView.findViewById(R.id.txt_dev_name);
	            holder.classView = (TextView) convertView.findViewById(R.id.txt_dev_class);

	            convertView.setTag(holder);
	        } else {
	            holder = (PairedDeviceViewHolder) convertView.getTag();
	        }

	        BluetoothDevice device = devices.get(itemPosition);
	        holder.nameView.setText(device.getName());
	        
	        DeviceClassDescriber describer = new DeviceClassDescriber(device, context);
	        holder.classView.setText(describer.describe());

	        return convertView;
	    }
	}
	
	private class PairedDeviceViewHolder {
		TextView nameView = null;
		TextView classView = null;
	}
	
	/**
	 * Receives broadcasts specifying that Bluetooth state has changed.
	 *
	 */
	class BluetoothStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra gives -1, which matches no case; only STATE_ON acts, rebuilding
				// the paired list with a new adapter.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);				
				switch(state) {
				case BluetoothAdapter.STATE_ON:
					initPairedDevicesList();
					break;
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// Bonded and none both redraw the found rows and rebuild the paired list; bonding
				// and a missing extra (-1) are ignored.
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);				
				switch (bondState) {
				case BluetoothDevice.BOND_BONDED:
					foundDevicesAdapter.notifyDataSetChanged();
					initPairedDevicesList();
					break;
				case BluetoothDevice.BOND_NONE:
					foundDevicesAdapter.notifyDataSetChanged();
					initPairedDevicesList();
					break;
				}
			}
		}
		
	}
	
	/**
	 * Opens the selected device in TabHolderActivity if it is paired.
	 */
	private void connectSelectedDevice() {
		// Null selection and an unbonded device each end in a snackbar; only a bonded device opens
		// TabHolderActivity, passed as a Parcelable under "remote_device".
		if (selectedDevice == null) {
			showSnackbar(R.string.str_no_remote_device_selected);
		} else {
			if (selectedDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
				showSnackbar(R.string.str_please_pair_before_connect);
			} else {
				Intent intent = new Intent(this, TabHolderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("remote_device", selectedDevice);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	
	private void pairSelectedDevice() {
		// The task gets the device's address rather than the device, plus the activity, handler
		// and found adapter, and is posted with postTransfer.
		PairDeviceTask pairTask = new PairDeviceTask(selectedDevice.getAddress(), this, handler, foundDevicesAdapter);
		TaskExecutor.getInstance().postTransfer(pairTask);
	}
	
	private void unpairSelectedDevice() {
		RemovePairingTask removeTask = new RemovePairingTask(selectedDevice.getAddress(), this, handler, foundDevicesAdapter);
		TaskExecutor.getInstance().postTransfer(removeTask);
	}

	/* Listener for the floating button */
	class FloatingButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Same target as the browse-local-device menu item.
			openLocalBrowser();
		}
	}
}
