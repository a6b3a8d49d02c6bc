/*
 * Listens for incoming RFCOMM connections on a service UUID and turns each accepted socket into a
 * BluetoothConnection. The constructor opens the listening socket. It uses RfcommReflector when
 * isServiceRecordSupported allows it; as that method is written, it returns false, so the
 * adapter's listenUsingRfcommWithServiceRecord is the path taken. accept() blocks for a peer, may
 * ask the BluetoothManager listener for approval, and registers the new connection with
 * DeviceListenerRegistry before returning it.
 */
package com.dorsanor.bluetooth.connection;

import jsr82.io.connection.Connection;
import jsr82.io.connection.ServerConnection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.dorsanor.bluetooth.obex.BluetoothManager;
import com.dorsanor.bluetooth.obex.DeviceListenerRegistry;

import java.io.IOException;
import java.util.UUID;

public class BluetoothServerConnection implements ServerConnection{

	BluetoothServerSocket  serverSocket = null;
	
	private int channel = 0;
	private String uuidString = null;
	private String serviceName = null;
	private boolean master = false;
	private boolean encrypted = false;
	private boolean secure = false;
	private boolean authorize = false;
	private boolean closed = false;
	private boolean listening = false;
	
	private boolean authenticate = false;
	
	private UUID serviceUuid = null;
	
	public BluetoothServerConnection(String uuidString,boolean authorize,String serviceName,boolean master,boolean encrypted,boolean secure,boolean authenticate) throws IOException{
		
		this.authenticate = authenticate;
		
		this.uuidString = uuidString;
		this.authorize = authorize;
		this.serviceName = serviceName;
		this.secure = secure;
		
		// A malformed UUID throws IllegalArgumentException here, before any socket is opened.
		serviceUuid = UUID.fromString(uuidString);
		
		RfcommReflector reflector = new RfcommReflector();
		if(reflector.isServiceRecordSupported(serviceUuid)){
			try {
				serverSocket = reflector.listenWithServiceRecord(serviceName, serviceUuid);
			} catch (RfcommReflector.RfcommServiceException e) {
				// The reflector's message is dropped; only the UUID is reported.
				throw new IOException("Unable to register service record for UUID: "+uuidString);
			}
		}else{
			serverSocket = BluetoothManager.getInstance().adapter.listenUsingRfcommWithServiceRecord(serviceName, serviceUuid);
		}
	}
	
	@Override
	public void close() throws IOException{
		if(!closed){
			if(serverSocket != null) serverSocket.close();
			closed = true;
		}
	}
	
	@Override
	public Connection accept() throws IOException {
		
		if(closed){
			throw new IOException("Cannot invoke method. This connection has already been closed");
		}
		
		// Blocks until a peer connects.
		BluetoothSocket socket = serverSocket.accept();
		BluetoothDevice dev = socket.getRemoteDevice();
		
		// The listener is asked whenever authorize is set, whatever authenticate says. With no
		// listener registered, the peer is let in. A refused socket is closed before throwing.
		if(authorize){
			boolean cancel = BluetoothManager.getListener() == null ? false : !BluetoothManager.getListener().authenticate(dev.getAddress(),dev.getName(),uuidString,serviceName);
			if(cancel){
				socket.close();
				throw new IOException("Authorization to service Failed.");
			}
		}
		
		// The connection is registered against the remote device before the caller receives it.
		BluetoothConnection conn = new BluetoothConnection(socket,uuidString,serviceName);
		DeviceListenerRegistry.register(dev,conn);
		return conn;
	}
}
