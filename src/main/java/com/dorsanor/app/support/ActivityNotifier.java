/*
 * Records app events as plain log lines. Each public method names its event with a fixed label and
 * hands any values to log, which joins them into one info message. No state is kept between calls,
 * so the methods may be called in any order.
 */
package com.dorsanor.app.support;

import android.content.Context;
import android.util.Log;

/**
 * Usage events of the app. The analytics service these events were sent to is not part of this
 * project: this is a plain stand-in that writes each event, with its values, to the Android log
 * under the tag "ActivityNotifier" and sends nothing anywhere.
 */
public class ActivityNotifier {

	/**
	 * Every event uses this one tag, so filtering the log on it shows the whole event stream.
	 */
	private static final String TAG = "ActivityNotifier";

	/**
	 * The context is what the analytics service would be reached through; the log needs none.
	 */
	public ActivityNotifier(Context context) {
		super();
	}

	/* screens and menus */
	public void notifyScreen(String screenName) { log("screen", screenName); }
	public void notifyFaq() { log("faq opened"); }
	public void notifyReceivedAppsInstall() { log("received apps install"); }
	public void logEvent(String event) { log("event", event); }
	public void notifyDiscoverableRequested() { log("discoverable requested"); }
	public void notifyAlreadyDiscoverable() { log("already discoverable"); }
	/**
	 * Values are appended as their string form, so a count of 3 logs as "devices discovered: 3".
	 */
	public void onDevicesDiscovered(int count) { log("devices discovered", count); }
	public void onLogViewed() { log("log viewed"); }
	public void onLogCleared() { log("log cleared"); }

	/* local files and apps */
	public void notifyFileOpened(String fileName) { log("file opened", fileName); }
	public void notifyFileShared(String fileName) { log("file shared", fileName); }
	public void notifyApkInstall(String appLabel) { log("apk install", appLabel); }
	public void notifyUnknownApkInstall() { log("apk install, unreadable package"); }

	/* client connection to a remote device */
	public void onFtpConnected(String greeting) { log("ftp connected", greeting); }
	public void onFtpDisconnected() { log("ftp disconnected"); }
	public void onDisconnectError(String message) { log("disconnect error", message); }
	/**
	 * Two values are separated by a comma: a 2048-byte "a.txt" logs as "file sent: a.txt, 2048".
	 */
	public void notifyFileSent(String fileName, long size) { log("file sent", fileName, size); }
	public void notifyApkSent(String fileName, long size) { log("apk sent", fileName, size); }
	/**
	 * An exception is logged by its toString, which is the class name and message, not its stack
	 * trace.
	 */
	public void onFileDownloadError(Exception e) { log("file download error", e); }
	public void logFolderCreated() { log("remote folder created"); }
	public void onFolderDeleted() { log("remote folder deleted"); }
	public void onFileDeleted() { log("remote file deleted"); }
	public void onFolderDeleteError(Exception e) { log("remote folder delete error", e); }
	public void onFileDeleteError(Exception e) { log("remote file delete error", e); }

	/* the FTP server on this device, and files saved on it */
	/**
	 * Only records that a password came; its text is never written to the log.
	 */
	public void notifyPassword(String password) { log("connect with password", password == null ? 0 : password.length()); }
	public void notifyNoPassword() { log("connect without password"); }
	public void notifyAccepted() { log("connection accepted"); }
	public void notifyDenied() { log("connection denied"); }
	public void notifyTimedOut() { log("connection authorization timed out"); }
	public void notifyDisconnected(String deviceName) { log("device disconnected", deviceName); }
	public void notifyFolderCreated() { log("folder created"); }
	public void notifyFolderCreationFailed(String reason) { log("folder creation failed", reason); }
	public void notifyFolderDeleted() { log("folder deleted"); }
	public void notifyFolderDeleteFailed(String reason) { log("folder delete failed", reason); }
	public void notifyFileDeleted() { log("file deleted"); }
	public void notifyFileDeleteFailed(String reason) { log("file delete failed", reason); }
	public void notifyPushFailed(String reason) { log("push failed", reason); }
	public void notifyBytesDownloaded(long bytes) { log("bytes downloaded", bytes); }
	public void notifyFileIncoming(String fileName, long size) { log("file incoming", fileName, size); }
	public void notifyApkIncoming(String appLabel, long size) { log("apk incoming", appLabel, size); }
	public void notifyFileOutgoing(String fileName, long size) { log("file outgoing", fileName, size); }
	public void notifyApkOutgoing(String appLabel, long size) { log("apk outgoing", appLabel, size); }

	/* errors */
	public void notifyError(String message) { log("error", message); }
	/**
	 * This takes a Throwable, so errors are accepted as well as exceptions; they are logged the
	 * same way as reportException logs exceptions.
	 */
	public void notifyError(Throwable e) { log("error", e); }
	public void reportException(Exception e) { log("exception", e); }

	/**
	 * Writes "event: value, value" at info level.
	 */
	private void log(String event, Object... values) {
		// Starting with the label means an event with no values logs the label alone, with no
		// trailing colon.
		StringBuilder text = new StringBuilder(event);
		for (int i = 0; i < values.length; i++) {
			// The first value follows ": " and each later one follows ", ", giving "push failed:
			// reason" or "file incoming: a.txt, 10".
			text.append(i == 0 ? ": " : ", ").append(values[i]);
		}
		// A null value prints as "null", because appending a null Object writes that text.
		Log.i(TAG, text.toString());
	}
}
