package com.dorsanor.app.btexplorer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorsanor.app.support.ActivityNotifier;

import java.util.ArrayList;

/**
 * Searches for and adds all nearby Bluetooth devices to the list.
 */
class DiscoveryTask extends BackgroundTask implements Runnable
{
    
    /** Android context */
    private Context context = null;

    /** List of discovered devices */
    private ArrayList<BluetoothDevice> devices = null;

    /** List adapter, used to tell the List was updated */
    private BaseAdapter listAdapter = null;

    /** Used to change the listview's size at runtime */
    private ListView listView = null;
    
    /** Resource hook */
    private Resources resources = null;
    
    /** Allows posting new items to main UI thread */
    private Handler uiHandler = null;
    
    /** Is true until the Bluetooth adapter completes its device search */
    private boolean discovering = false;
    
    /** Is true as long as the Bluetooth adapter is turning on */
    private boolean turningOnBt = false;

    /** Indicates the app registered the BT broadcast listeners */
    private  boolean receiverRegistered = false;
    
    /** Used to signal when the Bluetooth adapter is turned on by this app */
    private Object btOnLock = new Object();
    
    /** Used to signal when the Bluetooth adapter completes its device search */
    private Object discoveryLock = new Object();
    
    /** Receives state changes in the Bluetooth adapter */
    private DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver();   
    
    /** Indicates the Bluetooth adapter is done searching for devices */
    private boolean discoveryFinished = false;
    
    /**
     * Creates a new DiscoveryTask object.
     * 
     * @param context Android Context.
     * @param devices List of discovered devices.
     * @param uiHandler Allows posting new items to main UI thread.
     * @param adapter List adapter.
     * @param listView List view.
     */
    DiscoveryTask( Context context, ArrayList<BluetoothDevice> devices,
             Handler uiHandler, BaseAdapter adapter, ListView listView )
    {
        super( context, uiHandler );
        
        this.context = context;
        this.uiHandler = uiHandler;
        this.devices = devices;
        this.listView = listView;
        this.listAdapter = adapter;
        
        resources = context.getResources();
    }
    
    /**
     * Blocks its thread for up to 15 s while Bluetooth turns on and up to 30 s while discovery
     * runs, so it must not run on the UI thread. Results reach the UI only through uiHandler. The
     * finally block tears down progress and receivers on every exit, including the early returns.
     */
    @Override
    public void run()
    {
        try
        {
            showIndeterminateProgress( 
                    resources.getString(
                            R.string.progress_dialog_msg_about_to_start_discovery ),
                false );
            
            // Receivers are registered before Bluetooth is enabled so the STATE_ON broadcast that
            // wakes btOnLock cannot arrive before anyone listens for it.
            registerReceivers();
            // The list is emptied before the search and filled only by the receiver. The adapter
            // is told of the change once, after the search ends.
            devices.clear();

            BluetoothAdapterWrapper adapter = BluetoothAdapterWrapper.getInstance();

            /** Turn Bluetooth on */
            if( ! adapter.isEnabled() )
            {
                if( ! turnOnBluetooth() )
                {
                    return;
                }
                
                // Returns on a notify from the receiver or after 15 s. A timeout looks the same as
                // a notify, so isEnabled() is checked again below.
                waitOn( btOnLock, 15000L );
                
                /** Handle any errors turning Bluetooth on */
                if( ! adapter.isEnabled() )
                {
                    showLongToast( R.string.toast_msg_error_turning_on_bt );
                    
                    return;
                }
            }

            discoveryFinished = false;
            
            if( ! startDiscovery() ) {
                return;
            }
            
            // Waits up to 30 s for ACTION_DISCOVERY_FINISHED. On timeout the code falls through to
            // the cancel below.
            waitOn( discoveryLock, 30000L );
            
            /** Cancel discovery if it has not finished */
            if( ! discoveryFinished )
            {
                BluetoothAdapterWrapper.getInstance().cancelDiscovery();
            }
            
            // The list view layout and notifyDataSetChanged() touch views, so both are posted to
            // the UI thread.
            uiHandler.post( new Runnable() {
                @Override
                public void run()
                {
                    updateListLayout();
                    listAdapter.notifyDataSetChanged();
                }
            });
            
            int num = devices.size();
            
            /** Notify the user if no devices were discovered */
            if( num == 0 )
            {
                showLongToast( R.string.toast_msg_error_discovery_result_no_devices );
            }
            /** Or update the user that devices were found */
            else
            {
                showLongToast(
                        resources.getString( 
                                R.string.toast_msg_discovery_result_num_of_devices ) 
                        + " " + num );
            }
        }
        finally
        {
            // Runs on every path, including a failed enable or a failed startDiscovery().
            dismissProgress();
            
            // Guarded because an exception thrown before registerReceivers() finishes leaves
            // nothing to unregister.
            if( receiverRegistered )
            {
                unregisterReceivers();    
            }
        }
    }
    
    /**
     * Updates the layout of the list view.
     */
    private void updateListLayout()
    {
        int listSize = devices.size();
        
        // The notifier is told the count every time, including zero.
        new ActivityNotifier( context ).onDevicesDiscovered( listSize );
        
        // With no devices the current layout of the list view is left unchanged.
        if( listSize > 0 )
        {
            float densityMultiplier = resources
                .getDisplayMetrics().density;

            // Each row is given 125 dp and converted with the screen density. For example, 4
            // devices at density 2.0 give 4 × 125 × 2.0 = 1000 px of height.
            int itemHeightInDevIndepPixels = 125;
            
            /** Set listview height in pixels */
            android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    (int)( 
                            listSize * 
                            itemHeightInDevIndepPixels * 
                            densityMultiplier ) );
            
            LinearLayout.LayoutParams ll = 
                    new LinearLayout.LayoutParams( params );

            listView.setLayoutParams( ll );    
        }
    }

    /**
     * Turns the Bluetooth adapter ON
     * 
     * @return True if the Bluetooth adapter was successfully enabled.
     */
    private boolean turnOnBluetooth()
    {  
        BluetoothAdapterWrapper adapter = BluetoothAdapterWrapper.getInstance();
        
        // Set before enable() so that a STATE_ON broadcast wakes btOnLock only for a request this
        // task made.
        turningOnBt = true;
        BtFileExplorerMain.btEnabledByApp = true;
        
        setProgressMessage(
                resources.getString( 
                        R.string.progress_dialog_msg_turning_on_bt ) );
        
        boolean result = adapter.enable();
        
        if( ! result )
        {
            // Cleared on failure so a later STATE_ON from elsewhere does not notify a lock nobody
            // is waiting on.
            turningOnBt = false;
            BtFileExplorerMain.btEnabledByApp = false;
            showLongToast( R.string.toast_msg_error_turning_on_bt );
        }
        
        return result;
    }

    /**
     * Start the Bluetooth adapter's device search.
     * 
     * @return True if the adapter's device indicates the search has started.
     */
    private boolean startDiscovery()
    {
        BluetoothAdapterWrapper adapter = BluetoothAdapterWrapper.getInstance();
        
        // Kept false during the cancel. Any DISCOVERY_FINISHED this cancel triggers then cannot
        // wake discoveryLock early, and late ACTION_FOUND results are ignored.
        discovering = false;       
        adapter.cancelDiscovery();
        
        /** Give the adapter a moment after cancelling before searching again */
        Object delayLock = new Object();
        
        // Nothing ever notifies this private lock, so this is a fixed 1.5 s pause that ends early
        // only on interrupt.
        synchronized( delayLock )
        {
            try
            {
                delayLock.wait( 1500L );
            }
            catch( InterruptedException e )
            {
            }
        }
        
        setProgressMessage(
                resources.getString( 
                        R.string.progress_dialog_msg_discovery_in_progress ) );

        // Must be true before startDiscovery(), because the receiver drops ACTION_FOUND and
        // DISCOVERY_FINISHED while it is false.
        discovering = true;
        
        boolean result = adapter.startDiscovery();
        
        if( ! result ) 
        {
            discovering = false;
            showLongToast( R.string.toast_msg_error_starting_discovery );
        }
        
        return result;
    }

    /**
     * Register to receive Bluetooth broadcasts.
     */
    private void registerReceivers()
    {
        // One receiver is registered three times, once per action. The single unregisterReceiver()
        // call removes all three registrations.
        IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED );
        context.registerReceiver( discoveryReceiver, filter );
        
        filter = new IntentFilter( 
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
        context.registerReceiver( discoveryReceiver, filter );
        
        filter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND );
        context.registerReceiver( discoveryReceiver, filter );
        
        receiverRegistered = true;
    }

    /**
     * Un-register Bluetooth broadcast receivers.
     */
    private void unregisterReceivers()
    {
        context.unregisterReceiver( discoveryReceiver );
        receiverRegistered = false;
    }
    
    /**
     * Puts current thread into wait state until another
     * thread issues notify() on lock.
     * 
     * @param lock Synchronization object.
     */
    private void waitOn( Object lock, long timeout )
    {
        // Interruption is swallowed, so callers cannot tell a notify from a timeout or an
        // interrupt and must re-check state afterwards.
        synchronized( lock )
        {
            try
            {
                lock.wait( timeout );
            }
            catch( InterruptedException e )
            {
            }            
        }
    }
    
    /**
     * Wakes another thread that has issued wait() on lock.
     * 
     * @param lock Synchronization object.
     */
    private void notifyWaiter( Object lock )
    {
        synchronized( lock )
        {
            // Wakes one waiter. In this class only the task thread ever waits on these locks.
            lock.notify();
        }
    }
    
    /**
     * Receives Bluetooth broadcasts.
     */
    class DiscoveryReceiver extends BroadcastReceiver
    {
        /**
         * Catches Bluetooth broadcasts.
         * 
         * @param context Android context.
         * @param intent Information about the state of the device.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Each branch acts only while its flag is set, and clears the flag before notifying. A
            // repeated broadcast therefore notifies at most once.
            String action = intent.getAction();
            
            /**
             * BT adapter state has changed, so notify client if
             * the BT adapter is now turned on.
             */
            if( BluetoothAdapter.ACTION_STATE_CHANGED.equals( action ) ) 
            {   
                // The -1 default means a missing extra matches no case and is ignored.
                int state = intent.getIntExtra( 
                    BluetoothAdapter.EXTRA_STATE, -1 );
                
                switch( state ) 
                {
                    case BluetoothAdapter.STATE_ON:
                        if( turningOnBt )
                        {
                            turningOnBt = false;
                            notifyWaiter( btOnLock );
                        }
                    
                    break;
                }
            }         
            /** Device discovery has completed, so notify client */
            else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) )
            {
                if( discovering )
                {
                    discovering = false;
                    discoveryFinished = true;
                    notifyWaiter( discoveryLock );
                }
            }
            /**
             * A Bluetooth device has been discovered by the adapter.
             */
            else if( BluetoothDevice.ACTION_FOUND.equals( action )
                && discovering ) 
            {
                BluetoothDevice device = intent
                    .getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
    
                // BluetoothDevice equality compares hardware addresses, so a device reported more
                // than once is listed once.
                if( ! devices.contains( device ) ) 
                {        
                    devices.add( device );
                }
            }
        }
    }

}
