/*
 * Tests the Bluetooth connection layer under Robolectric. Two URL parsers must read server and
 * client URLs the same way. Connector must open each scheme through its own handler. A server
 * built with authorize on must ask the registered authenticator. DeviceListenerRegistry must map
 * sessions to their devices. bluetoothOn runs before each test to clear BluetoothManager's static
 * instance and enable the adapter, so state from one test does not reach the next.
 */
package com.dorsanor.bluetooth.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dorsanor.bluetooth.obex.BluetoothManager;
import com.dorsanor.bluetooth.obex.DeviceListenerRegistry;
import com.dorsanor.bluetooth.obex.ObexAuthenticator;
import com.dorsanor.obex.UrlParser;
import jsr82.io.connection.Connection;
import jsr82.io.connection.Connector;
import jsr82.io.connection.StreamCloseable;
import jsr82.obex.ObexSessionNotifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSetupTest {

	private static final String UUID = "0000AB01-0000-1000-8000-00805F9B34FB";
	private static final String ADDRESS = "11:22:33:44:55:66";

	@Before
	public void bluetoothOn() {
		// Clears the static singleton, so each test builds its manager with the adapter freshly
		// enabled.
		ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	private interface UrlReader {
		Object read(String url) throws Exception;
	}

	/**
	 * Passes only when reading the URL throws the expected type. The failure message names the URL
	 * and the actual exception.
	 */
	private static void assertFails(Class<? extends Exception> expected, UrlReader reader, String url) {
		try {
			reader.read(url);
			fail("accepted " + url);
		} catch (Exception e) {
			assertTrue(url + ": " + e, expected.isInstance(e));
		}
	}

	@Test
	public void bothUrlParsersReadServerAndClientUrls() throws Exception {
		// Both parsers run through the same checks, so they must agree on every result.
		List<UrlReader> parsers = Arrays.asList(UrlParser::parseUrl, ConnectionUrlParser::parse);
		for (UrlReader parser : parsers) {
			Hashtable server = (Hashtable) parser.read("localhost:" + UUID + ";name=FTP;authorize=true;master=yes");
			assertEquals("localhost", server.get("ADDRESS"));
			assertEquals(UUID, server.get("UUID"));
			assertEquals("FTP", server.get("name"));
			assertEquals("true", server.get("authorize"));
			// master=yes comes back as "false": only "true" turns an option on, and options left
			// out default to "false".
			assertEquals("false", server.get("master"));
			assertEquals("false", server.get("authenticate"));

			Hashtable bare = (Hashtable) parser.read("localhost:" + UUID);
			assertEquals("false", bare.get("authorize"));
			assertEquals("false", bare.get("encrypt"));

			Hashtable client = (Hashtable) parser.read(ADDRESS + ":" + UUID + ";encrypt=true");
			assertEquals(ADDRESS, client.get("ADDRESS"));
			assertEquals(UUID, client.get("UUID"));
			assertEquals("true", client.get("encrypt"));
			assertEquals("false", client.get("master"));

			// A non-hex address digit, a malformed UUID, an option without a value, and text with
			// no colon are all rejected.
			assertFails(IllegalArgumentException.class, parser, "11:22:33:44:55:6G:" + UUID);
			assertFails(IllegalArgumentException.class, parser, ADDRESS + ":not-a-uuid");
			assertFails(IllegalArgumentException.class, parser, "localhost:not-a-uuid;name=x");
			assertFails(IllegalArgumentException.class, parser, "localhost:" + UUID + ";name");
			assertFails(IllegalArgumentException.class, parser, "no colon");
		}
	}

	@Test
	public void connectorOpensEachSchemeThroughItsHandler() throws Exception {
		// A btgoep server on localhost listens on the UUID. The btspp client below connects to it,
		// and acceptAndOpen returns that client's session.
		ObexSessionNotifier notifier = (ObexSessionNotifier) Connector.open("btgoep://localhost:" + UUID);
		// An RFCOMM client reaches the listening service, and the accepted session is known to
		// belong to the client's device.
		Connection client = (Connection) Connector.open("btspp://" + ADDRESS + ":" + UUID);
		StreamCloseable session = notifier.acceptAndOpen(null);
		assertEquals(ADDRESS, DeviceListenerRegistry.findDeviceFor(session).getAddress());
		client.close();
		notifier.close();

		// A btgoep URL with a remote address, one missing "//", and an unknown scheme give
		// IOException. A bare string with no scheme gives IllegalArgumentException.
		assertFails(IOException.class, Connector::open, "btgoep://" + ADDRESS + ":" + UUID);
		assertFails(IOException.class, Connector::open, "btgoep:localhost:" + UUID);
		assertFails(IOException.class, Connector::open, "http://localhost:" + UUID);
		assertFails(IllegalArgumentException.class, Connector::open, "localhost");
	}

	@Test
	public void serverWithAuthorizeAsksTheListenerEvenWithoutAuthenticate() throws Exception {
		// Installs a listener that refuses every peer, so accept must fail.
		ReflectionHelpers.setStaticField(BluetoothManager.class, "listener", (ObexAuthenticator) (address, name, uuid, service) -> false);
		BluetoothServerConnection server = new BluetoothServerConnection(UUID, true, "Chat", false, false, false, false);
		Connection client = (Connection) Connector.open("btspp://" + ADDRESS + ":" + UUID);
		try {
			server.accept();
			fail("a peer refused by the listener got in");
		} catch (IOException expected) {
		} finally {
			// The static listener is reset in finally, so later tests do not inherit the refusing
			// one.
			ReflectionHelpers.setStaticField(BluetoothManager.class, "listener", null);
			client.close();
			server.close();
		}
	}

	@Test
	public void registryFindsTheDeviceOfEachListener() {
		BluetoothDevice first = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:01");
		BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:02");
		StreamCloseable a = () -> { }, b = () -> { }, c = () -> { };
		// A device can own several sessions, each looked up on its own.
		DeviceListenerRegistry.register(first, a);
		DeviceListenerRegistry.register(first, b);
		DeviceListenerRegistry.register(second, c);
		assertEquals(first, DeviceListenerRegistry.findDeviceFor(b));
		assertEquals(second, DeviceListenerRegistry.findDeviceFor(c));
		// Unregistering one session leaves the device's other session registered.
		DeviceListenerRegistry.unregister(first, a);
		assertNull(DeviceListenerRegistry.findDeviceFor(a));
		assertEquals(first, DeviceListenerRegistry.findDeviceFor(b));
		DeviceListenerRegistry.unregister(first, b);
		assertNull(DeviceListenerRegistry.findDeviceFor(b));
	}
}
