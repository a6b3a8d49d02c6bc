/*
 * Removes the bond with one device. It shows a progress dialog, makes sure Bluetooth is on, calls
 * BluetoothReflector.unpairDevice and reports the outcome in a toast. Switching Bluetooth on goes
 * through the inherited enableBluetooth and waitFor, after which the adapter state is checked
 * again. The finally block runs on every exit, the early returns included, so progress is
 * dismissed and a registered state receiver is unregistered.
 */
package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.BaseAdapter;

final class RemovePairingTask extends BluetoothEnablingTask implements Runnable {
	private String deviceAddress = null;
	private Resources resources = null;
	
	public RemovePairingTask(String deviceAddress, Context context, Handler handler, BaseAdapter adapter){
		super(context, handler);
		this.deviceAddress = deviceAddress;
		resources = context.getResources();
	}
	
	@Override
	public void run() {
		try{
			showIndeterminateProgress(resources.getString(R.string.progress_msg_removing_pairing), false);
			BluetoothAdapterWrapper wrapper = BluetoothAdapterWrapper.getInstance();
			if(!wrapper.isEnabled()){
				if(!enableBluetooth()){
					return;
				}
				// If the adapter is still off after waitFor returns, the task shows an error toast
				// and stops.
				waitFor(lock, 15000);
				if(!wrapper.isEnabled()){
					showLongToast(resources.getString(R.string.toast_msg_error_turning_on_bt));
					return;
				}
			}
			else{
				//Cancel if already scanning
				if(wrapper.isDiscovering()){
					wrapper.cancelDiscovery();
				}
			}
			setProgressMessage(resources.getString(R.string.progress_msg_removing_pairing));
			BluetoothReflector reflector = new BluetoothReflector(); 
			try {
				boolean result = reflector.unpairDevice(deviceAddress);
				// A false result and a ReflectionException end in the same error toast.
				if(result){
					showToast(resources.getString(R.string.toast_msg_pairing_removed));
				}
				else{
					showToast(resources.getString(R.string.error_remove_bond));
				}
			} catch (BluetoothReflector.ReflectionException e) {
				showToast(resources.getString(R.string.error_remove_bond));
			}
		}
		finally{
			dismissProgress();			
			if(registered){
				unregisterStateReceiver();			
			}
		}
	}
}
