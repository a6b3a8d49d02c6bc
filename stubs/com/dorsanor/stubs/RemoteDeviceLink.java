package com.dorsanor.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for a remote Bluetooth device, for tests and the start command under Robolectric: an
 * outgoing RFCOMM connection to a service UUID is joined to the RFCOMM service listening on this
 * machine with the same UUID, as if the remote device ran it. The app's own FTP server thus plays
 * the remote device's FTP service. It carries bytes only; it does no OBEX work. Registered in
 * robolectric.properties.
 */
public final class RemoteDeviceLink {

	private static final Map<UUID, BluetoothServerSocket> listening = new HashMap<UUID, BluetoothServerSocket>();
	// The application of the test that opened each service: one left from an earlier test is not
	// joined (Robolectric runs no @Resetter of a shadow listed in robolectric.properties).
	private static final Map<UUID, Application> openedIn = new HashMap<UUID, Application>();

	/** Keeps each listening RFCOMM service by its UUID. */
	@Implements(BluetoothAdapter.class)
	public static class LinkedAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
			synchronized (listening) {
				listening.put(uuid, server);
				openedIn.put(uuid, RuntimeEnvironment.getApplication());
			}
			return server;
		}
	}

	/** Joins each new RFCOMM socket to the service listening with its UUID. */
	@Implements(BluetoothDevice.class)
	public static class LinkedDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		@Implementation
		@SuppressWarnings("unchecked")
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket client = Shadow.newInstanceOf(BluetoothSocket.class);
			BluetoothServerSocket server;
			synchronized (listening) {
				// Only the UUID picks the service, and the device's address is ignored, so any
				// address reaches the local service; on Android the address selects the remote
				// device.
				server = openedIn.get(uuid) == RuntimeEnvironment.getApplication() ? listening.get(uuid) : null;
			}
			ShadowBluetoothServerSocket serverShadow = server == null ? null : (ShadowBluetoothServerSocket) Shadow.extract(server);
			if (serverShadow == null || (Boolean) ReflectionHelpers.getField(serverShadow, "closed")) {
				// The shadow throws this from connect() only once the socket is closed.
				((LinkedSocket) Shadow.extract(client)).setConnectException(new IOException("No service " + uuid));
				// For a missing service the socket comes back already closed, whereas on Android
				// it comes back unconnected and only connect() fails.
				client.close();
				return client;
			}
			// The accepted socket is joined before the listening service can take it.
			BluetoothSocket accepted = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
					ClassParameter.from(BluetoothDevice.class, device));
			Pipe up = Pipe.open();
			Pipe down = Pipe.open();
			((LinkedSocket) Shadow.extract(client)).join(client, Channels.newInputStream(down.source()), Channels.newOutputStream(up.sink()));
			((LinkedSocket) Shadow.extract(accepted)).join(accepted, Channels.newInputStream(up.source()), Channels.newOutputStream(down.sink()));
			((BlockingQueue<BluetoothSocket>) ReflectionHelpers.getField(serverShadow, "sockets")).offer(accepted);
			return client;
		}
	}

	/** A listening socket whose close ends a waiting accept, as on a device. */
	@Implements(BluetoothServerSocket.class)
	public static class LinkedServerSocket extends ShadowBluetoothServerSocket {
		@Implementation
		protected BluetoothSocket accept(int timeout) throws IOException {
			while (true) {
				try {
					return super.accept(timeout == -1 ? 100 : timeout);
				} catch (IOException e) {
					if (timeout != -1 || !"Timeout occurred".equals(e.getMessage()))
						throw e;
				}
			}
		}
	}

	/** A socket whose streams lead to its peer; closing it ends the peer's input. */
	@Implements(BluetoothSocket.class)
	public static class LinkedSocket extends ShadowBluetoothSocket {
		private InputStream input = null;
		private OutputStream output = null;

		/**
		 * As Android's Bluetooth streams do, these keep their socket reachable: BluetoothSocket
		 * closes itself when finalized, which would cut a link that only its streams still use.
		 */
		void join(final BluetoothSocket socket, InputStream input, OutputStream output) {
			this.input = new FilterInputStream(input) {
				final BluetoothSocket owner = socket;
			};
			this.output = new FilterOutputStream(output) {
				final BluetoothSocket owner = socket;

				@Override
				public void write(byte[] bytes, int offset, int length) throws IOException {
					out.write(bytes, offset, length);
				}
			};
		}

		@Implementation
		protected InputStream getInputStream() {
			return input != null ? input : super.getInputStream();
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return output != null ? output : super.getOutputStream();
		}

		@Implementation
		protected void close() throws IOException {
			super.close();
			if (output != null) {
				output.close();
				input.close();
			}
		}
	}
}
