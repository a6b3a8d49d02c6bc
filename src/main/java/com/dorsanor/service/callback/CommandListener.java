/*
 * Callback contract for a command run: start and stop notices, messages, errors, and a command's
 * response parameters.
 */
package com.dorsanor.service.callback;

import java.util.Hashtable;

public interface CommandListener {

    public void onStart();

    public void onMessage(String message);
    
    public void onError(final String message);

    public void onResponse(String command, Hashtable params);

    public void onStop();
}
