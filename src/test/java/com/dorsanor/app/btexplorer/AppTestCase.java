/*
 * Gives every Robolectric test of the app the same starting state, plus the polling helpers the
 * tests rely on. resetApp runs before each test: it clears the app's static singletons and flags,
 * empties and recreates the storage root, and points external storage and FileProvider at that
 * root. endTasks runs after each test, letting transfers finish and dropping queued commands.
 * waitFor and waitForTasks idle the main looper while background threads work, so whatever those
 * threads post is shown before a condition is checked.
 */
package com.dorsanor.app.btexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsanor.app.storage.Storage;
import com.dorsanor.bluetooth.obex.BluetoothManager;
import com.dorsanor.bluetooth.obex.DeviceListenerRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Each test starts with Bluetooth on, an empty storage root and the app's singletons cleared (the
 * sandbox keeps static state between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Storage root, emptied and recreated before each test; tests build their files under it.
	 */
	protected File root;

	@Before
	public void resetApp() {
		ReflectionHelpers.setStaticField(BluetoothAdapterWrapper.class, "instance", null);
		ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
		ReflectionHelpers.setStaticField(TaskExecutor.class, "instance", null);
		ReflectionHelpers.setStaticField(TabHolderActivity.class, "connection", null);
		ReflectionHelpers.setStaticField(TabHolderActivity.class, "connected", false);
		ReflectionHelpers.setStaticField(RemoteFileBrowserFragment.class, "currentPath", "/");
		ReflectionHelpers.setStaticField(RemoteFileBrowserFragment.class, "connecting", false);
		ReflectionHelpers.setStaticField(BtFileExplorerMain.class, "btEnabledByApp", false);
		root = new File(Storage.rootPath);
		// Deleted before mkdirs, so files left by an earlier test are gone.
		deleteTree(root);
		root.mkdirs();
		// Storage.rootPath keeps the first test's external storage while each test gets a new one,
		// and FileProvider caches the roots it found: both are brought back to the storage root.
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		// A device left registered by an earlier test would stand for its address in this one.
		((Map<?, ?>) ReflectionHelpers.getStaticField(DeviceListenerRegistry.class, "listenersByDevice")).clear();
		// Set after root is recreated, so the local tab opens on the fresh root.
		ReflectionHelpers.setStaticField(LocalBrowserBaseFragment.class, "currentDirectory", root);
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	/**
	 * Waits until the tasks posted to TaskExecutor's transfer thread have ended and shown their
	 * results.
	 */
	protected static void waitForTasks() throws Exception {
		TaskExecutor executor = ReflectionHelpers.getStaticField(TaskExecutor.class, "instance");
		if (executor == null)
			return;
		ThreadPoolExecutor transfers = ReflectionHelpers.getField(executor, "transferExecutor");
		// The pool counts as done only when no task runs and none waits in its queue.
		waitFor(() -> transfers.getActiveCount() == 0 && transfers.getQueue().isEmpty());
		// One more idle, so results that the last task posted to the main thread are shown.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * No task of this test may show its dialogs in the next one: transfers are let end, and an FTP
	 * server still queued behind a running one is dropped.
	 */
	@After
	public void endTasks() throws Exception {
		waitForTasks();
		TaskExecutor executor = ReflectionHelpers.getStaticField(TaskExecutor.class, "instance");
		// Queued commands are dropped rather than waited for; a command already running is left
		// alone.
		if (executor != null)
			((ThreadPoolExecutor) ReflectionHelpers.getField(executor, "commandExecutor")).getQueue().clear();
	}

	protected static void deleteTree(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children go first because a folder must be empty before it can be deleted.
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}

	/** Whether the view or one inside it shows the text. */
	protected static boolean showsText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (showsText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds of 50 ms make the 20 seconds; the condition is checked before each sleep, so
		// one that already holds returns at once.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("Timed out waiting");
	}
}
