/*
 * Calls Bluetooth adapter and device methods by reflection. Each public operation looks up the
 * default adapter, gets the remote device for a hardware address string, then invokes a named
 * method on that device. openRfcommSocket first runs an SDP lookup through the SdpHelper class
 * nested in BluetoothSocket to find the RFCOMM channel, then creates the socket on that channel.
 * Every failure reaches the caller as a ReflectionException carrying only the original message: a
 * missing class or method, or an exception inside the invoked code.
 */
package com.dorsanor.app.btexplorer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
Gives access through reflection to Bluetooth methods that are not in the SDK.
*/
public final class BluetoothReflector {

	public BluetoothReflector(){
	}

	/**
	 * Creates and returns an RFCOMM socket to the given device on the channel
	 * found by an SDP lookup through the hidden BluetoothSocket.SdpHelper class.
	 */
	public BluetoothSocket openRfcommSocket(String deviceId, UUID communicationUuid) throws ReflectionException {
		BluetoothSocket socket = null;
		int channel = 0;
		try{
			Class bluetoothDeviceClass = getBluetoothDeviceClass();
			Object remoteDevice = getDeviceByAddress(deviceId);
			Class sdpHelperClass =  findSdpHelperClass();
			// When BluetoothSocket declares no SdpHelper class, channel stays 0 and the channel
			// check below throws.
			if(sdpHelperClass != null){
				//Get channel discovery using BluetoothSocket.SdpHelper
				Constructor sdpConstructor = getConstructorFor(sdpHelperClass, new Class[]{BluetoothDevice.class, ParcelUuid.class});
				// The SDP lookup searches for the service of the given UUID.
				ParcelUuid parcelUuid = new ParcelUuid(communicationUuid);
				Object sdpHelperInstance = sdpConstructor.newInstance(remoteDevice, parcelUuid);
				Method method = getMethodFor(sdpHelperClass, "doSdp", new Class[]{});
				// The boxed doSdp result is unboxed here, so a null result throws and is wrapped
				// by the catch below.
				channel = ((Integer)method.invoke(sdpHelperInstance)).intValue();
			}
			// A channel of 0 or below counts as not found; for example, a lookup returning -1 ends
			// in the exception below.
			if(channel > 0){
				Method method  = getMethodFor(bluetoothDeviceClass, "createRfcommSocket", new Class[]{ Integer.TYPE});
				socket = (BluetoothSocket) method.invoke(remoteDevice, channel);			
			}
			else{
				throw new ReflectionException("Channel not found/Refl");
			}
		}
		catch(Throwable e){
			// Catching Throwable also catches the ReflectionException thrown above and rewraps it
			// with the same message. An exception with no message yields a ReflectionException
			// whose message is null.
			throw new ReflectionException(e.getMessage());
		}
		return socket;
	}

	/**
	 * Starts bonding with the device at the given address through createBond and returns its
	 * boolean result.
	 */
	boolean pairDevice(String deviceId) throws ReflectionException {
		boolean result = false;
		try{
			Class bluetoothDeviceClass = getBluetoothDeviceClass();
			Object remoteDevice = getDeviceByAddress(deviceId);
			Method method  = getMethodFor(bluetoothDeviceClass, "createBond", new Class[]{});
			result = (Boolean)method.invoke(remoteDevice);			
		}
		catch(Throwable e){
			throw new ReflectionException(e.getMessage());
		}
		return result;
	}

	/**
	 * Same path as pairDevice, but invokes removeBond.
	 */
	boolean unpairDevice(String deviceId) throws ReflectionException {
		boolean result = false;
		try{
			Class bluetoothDeviceClass = getBluetoothDeviceClass();
			Object remoteDevice = getDeviceByAddress(deviceId);
			Method method  = getMethodFor(bluetoothDeviceClass, "removeBond", new Class[]{});
			result = (Boolean)method.invoke(remoteDevice);			
		}
		catch(Throwable e){
			throw new ReflectionException(e.getMessage());
		}
		return result;
	}

	/**
	 * Resolves the address to a device object through the adapter's getRemoteDevice, passing the
	 * address string on unchanged.
	 */
	private Object getDeviceByAddress(String address)  throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		Class bluetoothAdapterClass = getBluetoothAdapterClass();
		Object btAdapterInstance = getDefaultAdapter();
		Method method = getMethodFor(bluetoothAdapterClass, "getRemoteDevice", new Class[]{String.class});
		Object deviceInstance = method.invoke(btAdapterInstance, address);
		return deviceInstance;                                	
	}

	/**
	 * Scans the classes declared inside BluetoothSocket for the first one whose simple name is
	 * SdpHelper, returning null when none matches.
	 */
	private Class findSdpHelperClass() throws ClassNotFoundException{
		Class sdpHelperClass = null;
		Class bluetoothSocketClass = Class.forName("android.bluetooth.BluetoothSocket" );
		Class[] classes = bluetoothSocketClass.getDeclaredClasses();
		for(Class clazz : classes){
			if(clazz.getSimpleName().equals("SdpHelper")){
				sdpHelperClass = clazz;
				break;
			}
		}
		return sdpHelperClass;
	}

	private Class getBluetoothDeviceClass() throws ClassNotFoundException{
		return Class.forName("android.bluetooth.BluetoothDevice" );
	}

	private Class getBluetoothAdapterClass() throws ClassNotFoundException{
		return Class.forName("android.bluetooth.BluetoothAdapter" );
	}

	/**
	 * getDefaultAdapter is static, so it is invoked with a null receiver.
	 */
	private Object getDefaultAdapter() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		Class bluetoothAdapterClass = getBluetoothAdapterClass();
		Method method = getMethodFor(bluetoothAdapterClass, "getDefaultAdapter",  new Class[]{});
		Object btAdapterInstance = method.invoke(null);
		return btAdapterInstance;
	}

	/**
	 * getConstructor matches public constructors by exact parameter types and throws
	 * NoSuchMethodException when none matches.
	 */
	private Constructor getConstructorFor(Class sdpHelperClass, Class[] paramList) throws NoSuchMethodException {
		Constructor constructor = sdpHelperClass.getConstructor(paramList);
		if(constructor!=null){
			if(!constructor.isAccessible()){
				constructor.setAccessible(true);
			}
		}		
		return constructor;
	}

	/**
	 * getMethod searches public methods, inherited ones included, by name and exact parameter
	 * types.
	 */
	private Method getMethodFor(Class clazz, String methodName, Class[] params) throws NoSuchMethodException{
		Method method = clazz.getMethod(methodName, params);
		if(method!=null){
			if(!method.isAccessible()){
				method.setAccessible(true);
			}
		}		
		return method;
	}

	/**
	 * This is a non-static inner class, so an instance can only be created with an enclosing
	 * BluetoothReflector, as the methods above do.
	 */
	public class ReflectionException extends Exception{
		public ReflectionException(String message){
			super(message);
		}
	}

}
