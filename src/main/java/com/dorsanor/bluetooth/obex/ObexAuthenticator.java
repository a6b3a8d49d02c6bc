/*
 * Callback returning yes or no for a device and service.
 */
package com.dorsanor.bluetooth.obex;

public interface ObexAuthenticator {
	boolean authenticate(String address, String name, String uuid, String serviceName);
}
