package com.dorsanor.app.btexplorer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;

/**
 * Task used to enable Bluetooth on the user's device
 * and wait for the prompt to be handled before proceeding.
 * 
 */
public abstract class BluetoothEnablingTask extends BackgroundTask
{
    // Activity context for display, etc.
	protected Context context = null;
	
	// Used to reference resources and device configuration
	private Resources resources = null;
	
	// Used to track Bluetooth enable prompt status
	private boolean waitingForOn = false;
	
	// Monitors changes to the Bluetooth state
	private BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver();
	
	// Object used for synchronization
	protected Object lock = new Object();
	
	// Save registration state of the Bluetooth state receiver
	protected boolean registered = false;
	
	/**
	  * Creates a new background task that will enable Bluetooth
	  * when 'run'.
	  *
	  * @param context the calling Activity.
	  * @param handler for communication with the main thread.
	  */
	public BluetoothEnablingTask( Context context, Handler handler )
	{
		super( context, handler );
		
		this.context = context;
		this.resources = context.getResources();
	}
	
	
	/**
	 * Requests Bluetooth to be enabled on the user's device and
	 * registers for state changes so callers can wait until it is on.
	 * Includes display of progress and error messages.
	 * 
	 * @return true if the enable request was accepted; otherwise, false.
	 */
	protected boolean enableBluetooth()
	{
		// Order matters: the flag is set and the receiver registered before enable() is called, so
		// a STATE_ON broadcast arriving right after the call is not missed.
		BluetoothAdapterWrapper btAdapter = BluetoothAdapterWrapper.getInstance();
		boolean started = false;
		
		// Add Bluetooth State Receiver so we can wait until
		// user has responded to the prompt before proceeding
		this.waitingForOn = true;
		
		// Record that Bluetooth was turned on by the app
		BtFileExplorerMain.btEnabledByApp = true;
		
		// Turn on Bluetooth State Receiver
		registerStateReceiver();
		
		// Show progress of enabling Bluetooth
		setProgressMessage( this.resources.getString( R.string.progress_dialog_msg_turning_on_bt ) );
		
		// Enable Bluetooth with prompt
		started = btAdapter.enable();
		
		if ( !started )
		{
			// On failure the flag is cleared, but the receiver stays registered. The caller must
			// unregister it, using the registered field.
			this.waitingForOn = false;
			BtFileExplorerMain.btEnabledByApp = false;
			showLongToast( R.string.toast_msg_error_turning_on_bt );
		}
		return started;
	}
	
	/**
	 * Register BluetoothStateReceiver to detect when Bluetooth
	 * has been enabled or disabled.
	 */
	private void registerStateReceiver()
	{
		IntentFilter   filter = null;
		
		// Setup the listener for Bluetooth on/off messages...
		filter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
		this.context.registerReceiver(stateReceiver, filter);
		
		// The registered field lets finally blocks unregister only when registration happened.
		// unregisterReceiver throws for a receiver that was never registered.
		this.registered = true;
	}
	
	/**
	 * Unregisters the BluetoothStateReceiver.
	 */
	protected void unregisterStateReceiver()
	{
		this.context.unregisterReceiver(stateReceiver);
		this.registered = false;
	}
	
	/**
	 * Waits on the given lock until notified or the timeout expires.
	 * 
	 * @param lock the object to wait on.
	 * @param timeout maximum time to wait in milliseconds.
	 */
	protected void waitFor( Object lock, long timeout )
	{
		synchronized( lock )
		{
			try
			{
				// The wait can end by notify, by timeout, or by interrupt, which is swallowed.
				// Callers must recheck the state afterwards.
				lock.wait( timeout );
			}
			catch (InterruptedException e) {}
		}		
	}
	
	/**
	 * Wakes up a thread waiting on the given lock.
	 * 
	 * @param lock the object to notify.
	 */
	protected void notifyLock( Object lock )
	{
		synchronized( lock )
		{
		    // notify wakes a single waiter. If no thread is waiting yet, the signal is lost and
		    // the waiter's timeout bounds the wait instead.
		    lock.notify();	
		}	
	}
	
	/**
	 * Receives various Bluetooth state changes as
	 * broadcast messages from the OS. Currently only
	 * handles Bluetooth on. Others are ignored.
	 * 
	 */
	class BluetoothStateReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String   strAction = null;
			int     state = -1;
			
			// What action?
			strAction = intent.getAction();
			
			if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals( strAction ) )
			{
				// The -1 default for a missing extra matches no case and is ignored.
				state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, -1 );
				switch(state)
				{
					case BluetoothAdapter.STATE_ON:
						
					    // Only the first STATE_ON after an enable request wakes the waiter.
					    // STATE_ON events this task did not ask for are ignored.
					    if ( waitingForOn )
						{
							waitingForOn = false;
							notifyLock( lock );
						}
						break;
					default:
					    // BluetoothAdapter.STATE_OFF
						// BluetoothAdapter.STATE_TURNING_ON
						// BluetoothAdapter.STATE_TURNING_OFF
						break;
				}
			}
		}
	}
}
