/*
 * Pairs with a remote device by its address, switching Bluetooth on first when it is off. run
 * either stops a running scan or asks for Bluetooth to be enabled and waits up to 15 seconds for
 * the state receiver's signal, then asks BluetoothReflector to pair. Failures surface as toasts.
 * The finally block removes the state receiver whenever enabling registered it.
 */
package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.dorsanor.app.support.ActivityNotifier;

final class PairDeviceTask extends BluetoothEnablingTask  implements Runnable
{
	private String deviceAddress = null;
	
	private Resources resources = null;
	
    /**
     * Creates a new pairing task to
     * execute when 'run'.
     *  
     * @param deviceAddress of the remote device.
     * @param context the calling Activity.
     * @param handler for communication with the main thread.
     * @param foundDevicesAdapter adapter of the found devices.
     */
    public PairDeviceTask(String deviceAddress, Context context, Handler handler, BtFileExplorerMain.FoundDevicesAdapter foundDevicesAdapter ) 
    {
        super( context, handler );
        
        this.deviceAddress = deviceAddress;
        
        this.resources = context.getResources();
    }
	
    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() 
    {
    	ActivityNotifier   notifier = new ActivityNotifier( this.context );
    	boolean   ready = false;
    	
    	try
    	{
			BluetoothAdapterWrapper adapter = BluetoothAdapterWrapper.getInstance();
		    	
			if ( adapter.isEnabled() )
			{
			    ready = true;
			    // A running scan is cancelled only in the already-enabled branch, before pairing
			    // starts.
			    if ( adapter.isDiscovering() )
			    {
			        adapter.cancelDiscovery();			
			    }
			}
			else
			{
	        	ready = enableBluetooth();
	        	
	        	if ( ready )
	        	{
	        		// The wait ends on the STATE_ON broadcast or after 15000 ms (15 s). Either way
	        		// the adapter is checked again, since a timeout also returns here.
	        		waitFor( this.lock, 15000 );
	        		
	        		ready = adapter.isEnabled();
	        		
	        		if ( !ready )
	        		{
	        			showLongToast( R.string.toast_msg_error_turning_on_bt );
	        		}
	        	}
			}

			if ( ready )
			{			
			    try
			    {
			        BluetoothReflector reflector = new BluetoothReflector();
			        reflector.pairDevice( this.deviceAddress );
			    }
			    catch ( BluetoothReflector.ReflectionException e )
			    {
			    	notifier.reportException(e);
			    	showToast(R.string.error_create_bond);      
			    }
			}	
    	}
    	finally
    	{
    		// enableBluetooth registers the receiver before it requests the enable, so the
    		// receiver is registered even when that request fails. This check removes it in each
    		// such case, and also when an exception escapes.
    		if ( this.registered )
    		{
    			unregisterStateReceiver();
    		}
    	}
    }  
}
