/*
 * Opens an RFCOMM server socket and registers a service record for it by calling BluetoothAdapter
 * and IBluetooth members looked up by name through reflection. isServiceRecordSupported returns
 * false for every UUID. listenWithServiceRecord gets the default adapter and calls
 * listenUsingRfcommOn with a fixed port. It then reads the adapter's mService field and calls
 * addRfcommServiceRecord on it with the service name, the UUID, the same port and a new Binder.
 * Every failure is reported as RfcommServiceException.
 */
package com.dorsanor.bluetooth.connection;

import android.bluetooth.BluetoothServerSocket;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

final class RfcommReflector{

	RfcommReflector(){}
	
	boolean isServiceRecordSupported(UUID uuid){
		boolean support = false;
		return support;
	}
	
	BluetoothServerSocket listenWithServiceRecord(String serviceName,UUID uuid) throws RfcommServiceException{
		BluetoothServerSocket serverSocket = null;
		try{
			// The same port value goes to both the listening socket and the service record, so the
			// two must stay equal.
			int port = 28;
			Object adapter = getDefaultAdapter();
			
			Class adapterClass = getAdapterClass();
			
			Method m = findMethod(adapterClass,"listenUsingRfcommOn",new Class[]{Integer.TYPE});
			serverSocket = (BluetoothServerSocket)m.invoke(adapter,new Integer(port));
			
			Field f = findField(adapterClass,"mService");
			Object mService =  f.get(adapter);
			
			//Add fields to create a service record
			
			//String name, ParcelUuid uuid, int port, IBinder b
			
			Method registerService = findMethod(getIBluetoothClass(),"addRfcommServiceRecord",new Class[]{String.class,ParcelUuid.class,Integer.TYPE,IBinder.class});
			String recordUuid = uuid.toString();
			((Integer)registerService.invoke(mService,serviceName,ParcelUuid.fromString(recordUuid),port,new Binder())).intValue();
			return serverSocket;

		}catch(Throwable t){
			// Any failure, including a missing hidden member, becomes RfcommServiceException
			// carrying only the message. A socket already opened is closed first.
			try{ if(serverSocket != null) serverSocket.close(); }catch(IOException e){}
			throw new RfcommServiceException(t.getMessage());
		}
	}
	
	private Object getDefaultAdapter() throws ClassNotFoundException,IllegalAccessException,NoSuchMethodException,InvocationTargetException{
		Method m = findMethod(getAdapterClass(),"getDefaultAdapter",new Class[]{});
		Object result = m.invoke(null,new Object[]{});
		return result;
	}
	
	private Class getAdapterClass() throws ClassNotFoundException{
		return Class.forName("android.bluetooth.BluetoothAdapter");
	}
	
	private Class getIBluetoothClass() throws ClassNotFoundException{
		return Class.forName("android.bluetooth.IBluetooth");
	}
	
	/**
	 * getDeclaredField finds only fields declared on clazz itself, including private ones;
	 * setAccessible lets f.get() read a private field.
	 */
	private Field findField(Class clazz, String field) throws NoSuchFieldException{
		Field f = clazz.getDeclaredField(field);
		if(f != null && !f.isAccessible()){
			f.setAccessible(true);
		}
		return f;
	}
	
	/**
	 * getMethod finds only public methods, including inherited ones, and throws
	 * NoSuchMethodException rather than returning null.
	 */
	private Method findMethod(Class clazz,String method,Class[] params) throws NoSuchMethodException{
		Method m = clazz.getMethod(method,params);
		if(m != null && !m.isAccessible()){
			m.setAccessible(true);
		}
		return m;
	}
	
	/**
	 * A non-static inner class, so each instance is tied to an enclosing RfcommReflector.
	 * BluetoothServerConnection catches it as RfcommReflector.RfcommServiceException.
	 */
	class RfcommServiceException extends Exception{
		
		public RfcommServiceException(String msg){
			super(msg);
		}
	}
}
