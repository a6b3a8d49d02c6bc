/*
 * Wraps an RFCOMM BluetoothSocket as a Connection, either by dialing a remote address or by
 * adopting a socket that a server has already accepted. The public constructor first tries
 * createRfcommSocketToServiceRecord on the device. If that fails, and the thread was not
 * interrupted, it tries a socket opened through BluetoothReflector. Each path makes up to two
 * attempts with a one-second pause after each failure. The stream getters build their wrappers
 * lazily around guarded streams and cache them, so repeated calls return the same objects. After
 * close(), every getter throws IOException.
 */
package com.dorsanor.bluetooth.connection;

import jsr82.io.connection.Connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dorsanor.app.btexplorer.BluetoothReflector;
import com.dorsanor.app.support.NoOpListener;
import com.dorsanor.bluetooth.obex.BluetoothManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection implements Connection{

	private DataInputStream dataInput = null;
	private DataOutputStream dataOutput = null;
	
	private String address = null;
	private boolean master = false;
	private boolean encrypted = false;
	private boolean authenticated = false;
	private int attempts = 0;
	private boolean closed = false;
	private UUID serviceUuid = null;
	private BluetoothSocket socket = null;
	private boolean accepted = false; //True : The BluetoothConnection was instantiated from a server
	private String uuidString = null;
	private String serviceName = null;
	
	/**
	 * Dials the remote device at once and throws if both connection paths fail. uuidString goes
	 * through UUID.fromString, so a malformed value throws IllegalArgumentException before any
	 * socket is created.
	 */
	public BluetoothConnection(String address,String uuidString,boolean master,boolean encrypted,boolean authenticated) throws IOException{
		this.address = address;
		this.master = master;
		this.encrypted = encrypted;
		this.authenticated = authenticated; 
		this.accepted = false;
		
		BluetoothDevice dev = BluetoothManager.getInstance().adapter.getRemoteDevice(address);
		serviceUuid = UUID.fromString(uuidString);
		
		//Try the normal API first, fall back to reflection
		try{
			// With 2 tries and a 1000 ms pause, the direct path takes two failed connects plus
			// about two seconds of sleep before the fallback runs.
			socket = connectDirect(dev,2,1000);
		}catch(IOException e){
			// A direct attempt ended by an interrupt is not followed by the fallback.
			if(Thread.currentThread().isInterrupted()) throw e;
			socket = connectViaFactory(dev,2,1000);
		}
	}
	
	/**
	 * Used by BluetoothServerConnection.accept() for a socket that is already connected. The
	 * address and serviceUuid fields stay null on this path.
	 */
	BluetoothConnection(BluetoothSocket socket,String uuidString,String serviceName){
		this.socket = socket;
		this.accepted = true;
		this.uuidString = uuidString;
		this.serviceName = serviceName;
	}
	
	/**
	 * Returns a connected socket, or throws once `tries` attempts have failed or an interrupt ends
	 * a pause. `tries` must be above zero. Reflection failures are retried like I/O failures, but only their message
	 * survives in the IOException.
	 */
	private BluetoothSocket connectViaFactory(BluetoothDevice dev,int tries,long sleep) throws IOException{
		
		BluetoothReflector reflector = new BluetoothReflector();
		BluetoothSocket socket = null;
		
		// A negative count skips the loop and returns the still-null socket.
		if(tries == 0){
			throw new IOException("Reflection tries = 0");
		}
		
		while(tries > 0){
			try{
				// Opens the socket from the stored address field, not from dev.
				socket = reflector.openRfcommSocket(address, serviceUuid);
				socket.connect();
				new NoOpListener().onReflectedConnected(dev.getName());
				break;
			}catch(IOException e){
				if(socket != null){
					socket.close();
				}
				// An interrupt during the pause keeps the thread's interrupt status and ends the
				// retries with this failure.
				try{ Thread.sleep(sleep); }catch(InterruptedException ee){ Thread.currentThread().interrupt(); throw e; }
				// Example with tries = 2: the first failure leaves 1 and loops again; the second
				// failure reaches 0, reports to the listener and rethrows that last exception.
				tries--;
				if(tries == 0){
					new NoOpListener().onReflectedFailed(dev.getName(), e.getMessage());
					throw e;
				}
			} catch (BluetoothReflector.ReflectionException e) {
				try{ Thread.sleep(sleep); }catch(InterruptedException ee){ Thread.currentThread().interrupt(); throw new IOException(e.getMessage()); }
				tries--;
				if(tries == 0){
					new NoOpListener().onReflectedFailed(dev.getName(), e.getMessage());
					throw new IOException(e.getMessage());
				}
			}
		}
		return socket;
	}
	
	/**
	 * Uses the same retry scheme as connectViaFactory but calls the device's own socket factory.
	 * Only IOException is caught here.
	 */
	private BluetoothSocket connectDirect(BluetoothDevice dev,int tries,long sleep) throws IOException{
		
		if(tries == 0){
			throw new IOException("Normal Api Tries = 0");
		}
		
		BluetoothSocket socket = null;
		
		while(tries > 0){
			try{
				socket = dev.createRfcommSocketToServiceRecord(serviceUuid);
				socket.connect();
				new NoOpListener().onDirectConnected(dev.getName());
				break;
			}catch(IOException e){
				if(socket != null){
					socket.close();
				}
				// Keeping the interrupt flag set here is what lets the constructor skip the
				// fallback.
				try{ Thread.sleep(sleep); }catch(InterruptedException ee){ Thread.currentThread().interrupt(); throw e; }
				tries--;
				if(tries == 0){
					new NoOpListener().onDirectFailed(dev.getName(), e.getMessage());
					throw e;
				}
			}
		}
		return socket;
	}
	
	@Override
	public void close() throws IOException {
		// Safe to call twice: the socket is closed only on the first call.
		if(!closed){
			if(socket != null) socket.close();
			closed = true;
		}
	}

	@Override
	public DataInputStream getDataInputStream() throws IOException {
		if(closed){
			throw new IOException("Cannot invoke method. This connection has already been closed");
		}
		// The wrapper is built once and then reused. If a caller closes the returned stream, later
		// calls still hand back that closed wrapper, and reading from it throws.
		if(dataInput == null){
			InputStream inStream = socket.getInputStream();
			GuardedInputStream guardedStream = new GuardedInputStream(inStream);
			dataInput = new DataInputStream(guardedStream);
		}
		return dataInput;
	}

	@Override
	public DataOutputStream getDataOutputStream() throws IOException {
		if(closed){
			throw new IOException("Cannot invoke method. This connection has already been closed");
		}
		if(dataOutput == null){
			OutputStream outStream = socket.getOutputStream();
			GuardedOutputStream guardedStream = new GuardedOutputStream(outStream);
			dataOutput = new DataOutputStream(guardedStream);
		}
		return dataOutput;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Returns the same cached object as getDataInputStream, so both views share one read
		// position.
		return getDataInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return getDataOutputStream();
	}
}
