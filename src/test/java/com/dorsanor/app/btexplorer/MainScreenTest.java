/*
 * Robolectric tests for the main screen, built on the shadowed default Bluetooth adapter: start
 * builds the activity and waits for the FTP server's toast when Bluetooth is on. The tests change
 * the shadow's state by hand, such as enabled, scan mode and bond state, and send the matching
 * system broadcasts themselves: state changed, device found, discovery finished and bond state
 * changed. Device-list context menus show up as framework AlertDialogs listing MenuItems, which
 * openContextMenu, indexOf, choose and assertContextMenu work through. Toast text, the adapter and
 * the static btEnabledByApp flag are shared between steps, so toasts are reset before an action
 * whose toast is awaited.
 */
package com.dorsanor.app.btexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

public class MainScreenTest extends AppTestCase {

	/**
	 * The default adapter, whose changes here, such as disabling it or setting the scan mode, are
	 * the ones the activity sees.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/** Starts the main screen and, with Bluetooth on, waits for its FTP server. */
	private BtFileExplorerMain start() throws Exception {
		BtFileExplorerMain main = Robolectric.buildActivity(BtFileExplorerMain.class).setup().get();
		// With Bluetooth off the server does not start until the user answers the turn-on prompt,
		// so the toast is awaited only when it is on.
		if (adapter.isEnabled())
			waitForToast(main.getString(R.string.str_ftp_server_started));
		return main;
	}

	private static void waitForToast(final String text) throws Exception {
		// Only the latest toast counts, and an earlier toast with the same text satisfies the wait
		// at once, which is why some steps reset the toasts first.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Checks the latest dialog's message and presses one of its buttons. */
	private static void answer(BtFileExplorerMain main, int messageId, int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog must still be showing; a dialog that was already dismissed fails here instead
		// of at the button click.
		assertTrue(dialog.isShowing());
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		assertEquals(main.getString(messageId), message.getText().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run (snackbars wait for the one before to leave). */
	private static void assertSnackbar(BtFileExplorerMain main, String text) {
		View root = main.findViewById(R.id.rootLayout);
		// Moves the clock in 100 ms steps up to 100 times, so it waits at most 10 seconds of
		// looper time and stops as soon as the text appears.
		for (int i = 0; i < 100 && !showsText(root, text); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(text, showsText(root, text));
	}

	private BluetoothDevice device(String address, String name, int deviceClass) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// BluetoothClass has no public constructor that takes the class value, so it is built by
		// reflection.
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, deviceClass)));
		return device;
	}

	/** Runs "find devices" while the system reports the given devices. */
	private void discover(BtFileExplorerMain main, BluetoothDevice... devices) throws Exception {
		// Clearing the toasts first means the wait at the end only ends on the toast sent after
		// this discovery.
		ShadowToast.reset();
		shadowOf(main).clickMenuItem(R.id.main_menu_item_find_bt_devices);
		// The menu item has to start discovery before found broadcasts are sent.
		waitFor(() -> adapter.isDiscovering());
		// Every given device is announced, duplicates included, with the device and its class as
		// extras.
		for (BluetoothDevice device : devices)
			main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass()));
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The finished broadcast makes the screen report its result as a toast; any toast ends the
		// wait.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row of a device list, which opens its context menu, and returns the menu's dialog. */
	private static android.app.AlertDialog openContextMenu(BtFileExplorerMain main, int listId, int position) {
		ListView list = (ListView) main.findViewById(listId);
		// Makes the ListView create its rows, so getChildAt(position) returns a view to click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		// The device lists answer a tap with a framework AlertDialog, not the support one used
		// elsewhere.
		return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static int indexOf(android.app.AlertDialog menu, int itemId) {
		// The dialog's list holds MenuItems, so an item id maps to its position in that list; an
		// absent id gives -1.
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == itemId)
				return i;
		return -1;
	}

	private static void choose(BtFileExplorerMain main, int listId, int position, int itemId) {
		android.app.AlertDialog menu = openContextMenu(main, listId, position);
		int index = indexOf(menu, itemId);
		// Clicks the menu row at the found position; a missing item gives -1 here.
		menu.getListView().performItemClick(null, index, index);
	}

	/** Whether the options menu, as prepared now, shows the item. */
	private static boolean menuShows(BtFileExplorerMain main, int itemId) {
		RoboMenu menu = new RoboMenu(main);
		// Creating and then preparing matches how the system builds the menu, so visibility
		// reflects the activity's current state.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu.findItem(itemId).isVisible();
	}

	private void bondChanged(BtFileExplorerMain main, BluetoothDevice device, int state) {
		// The bonded set is updated before the broadcast so the adapter agrees with it: the device
		// alone for BOND_BONDED, and no bonded devices at all for any other state.
		shadowOf(adapter).setBondedDevices(state == BluetoothDevice.BOND_BONDED
				? Collections.singleton(device) : new HashSet<BluetoothDevice>());
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsEmptyListsAndStartsTheFtpServer() throws Exception {
		BtFileExplorerMain main = start();
		assertEquals(0, ((ListView) main.findViewById(R.id.bt_main_paired_devices)).getCount());
		assertEquals(0, ((ListView) main.findViewById(R.id.bt_main_found_devices)).getCount());
		// With no devices, both lists show their empty views.
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view_paired_devices).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view_found_devices).getVisibility());
	}

	@Test
	public void withoutBluetoothTheNotSupportedDialogsOkFinishes() throws Exception {
		// The adapter reports Bluetooth as not supported, so setup shows the not-supported dialog,
		// and start() is not used since no server toast will come.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BtFileExplorerMain main = Robolectric.buildActivity(BtFileExplorerMain.class).setup().get();
		answer(main, R.string.alert_msg_bt_not_supported, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void whenBluetoothIsOffYesTurnsItOnAndStartsTheServer() throws Exception {
		adapter.disable();
		BtFileExplorerMain main = start();
		answer(main, R.string.confirm_mesg_turn_on_bt, DialogInterface.BUTTON_POSITIVE);
		// Yes asks the adapter to turn on; the state broadcast is then sent by hand, and only
		// after it does the server start.
		waitFor(() -> adapter.isEnabled());
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		waitForToast(main.getString(R.string.str_ftp_server_started));
		// The screen records that it turned Bluetooth on itself, which later decides whether back
		// offers to turn it off.
		assertTrue(BtFileExplorerMain.btEnabledByApp);
	}

	@Test
	public void findDevicesListsWhatDiscoveryReports() throws Exception {
		BtFileExplorerMain main = start();
		BluetoothDevice phone = device("11:22:33:44:55:66", "Phone", BluetoothClass.Device.PHONE_SMART);
		BluetoothDevice laptop = device("11:22:33:44:55:77", "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP);
		shadowOf(laptop).setBondState(BluetoothDevice.BOND_BONDED);
		// The phone is announced twice but listed once, so the toast and the list both count 2
		// devices.
		discover(main, phone, laptop, phone);
		assertEquals(main.getString(R.string.toast_msg_discovery_result_num_of_devices) + " 2", ShadowToast.getTextOfLatestToast());

		ListView found = (ListView) main.findViewById(R.id.bt_main_found_devices);
		assertEquals(2, found.getCount());
		View row = found.getAdapter().getView(0, null, found);
		assertEquals("Phone", text(row, R.id.main_screen_txt_dev_name));
		// The class column shows the major and minor class, here "Phone > Smartphone" for
		// PHONE_SMART.
		assertEquals("Phone > Smartphone", text(row, R.id.main_screen_txt_dev_class));
		assertEquals(main.getString(R.string.str_not_paired), text(row, R.id.main_screen_txt_bond_status));
		row = found.getAdapter().getView(1, null, found);
		assertEquals("Computer > Laptop", text(row, R.id.main_screen_txt_dev_class));
		assertEquals(main.getString(R.string.str_paired), text(row, R.id.main_screen_txt_bond_status));
	}

	@Test
	public void pairAFoundDeviceThenRemoveThePairing() throws Exception {
		BtFileExplorerMain main = start();
		BluetoothDevice phone = device("11:22:33:44:55:66", "Phone", BluetoothClass.Device.PHONE_SMART);
		// Lets the shadow's createBond succeed, so choosing pair moves the phone to BOND_BONDED.
		shadowOf(phone).setCreatedBond(true);
		discover(main, phone);

		choose(main, R.id.bt_main_found_devices, 0, R.id.context_menu_item_device_list_pair);
		waitFor(() -> phone.getBondState() == BluetoothDevice.BOND_BONDED);
		// The paired list only changes after the bond broadcast, which is sent here along with the
		// new bonded set.
		bondChanged(main, phone, BluetoothDevice.BOND_BONDED);
		ListView paired = (ListView) main.findViewById(R.id.bt_main_paired_devices);
		assertEquals(1, paired.getCount());
		assertEquals("Phone", text(paired.getAdapter().getView(0, null, paired), R.id.txt_dev_name));

		choose(main, R.id.bt_main_paired_devices, 0, R.id.context_menu_item_device_list_unpair);
		// Removing a pairing asks for confirmation first.
		answer(main, R.string.confirm_mesg_remove_pairing, DialogInterface.BUTTON_POSITIVE);
		waitForToast(main.getString(R.string.toast_msg_pairing_removed));
		assertEquals(BluetoothDevice.BOND_NONE, phone.getBondState());
		// The state was already BOND_NONE before this broadcast; the broadcast is what updates the
		// paired list.
		bondChanged(main, phone, BluetoothDevice.BOND_NONE);
		assertEquals(0, ((ListView) main.findViewById(R.id.bt_main_paired_devices)).getCount());
	}

	@Test
	public void makeDiscoverableAsksFor300SecondsAndReportsTheAnswer() throws Exception {
		BtFileExplorerMain main = start();
		ShadowActivity shadow = shadowOf(main);
		shadow.clickMenuItem(R.id.main_menu_item_make_discoverable);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		// The screen asks for 300 seconds of discoverability.
		assertEquals(300, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// The result code carries the granted seconds: 120 gives the message "... 120 seconds".
		shadow.receiveResult(request.intent, 120, null);
		assertSnackbar(main, main.getString(R.string.success_make_discoverable) + " 120 " + main.getString(R.string.str_seconds));

		shadow.clickMenuItem(R.id.main_menu_item_make_discoverable);
		// A result of 0 is taken as a refusal and reported as an error.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 0, null);
		assertSnackbar(main, main.getString(R.string.error_make_discoverable));

		// Once the adapter is connectable and discoverable, the menu item starts no request and
		// only says so.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		shadow.clickMenuItem(R.id.main_menu_item_make_discoverable);
		assertNull(shadow.getNextStartedActivityForResult());
		assertSnackbar(main, main.getString(R.string.str_already_discoverable));
	}

	@Test
	public void switchToDarkThemeAndBack() throws Exception {
		BtFileExplorerMain main = start();
		shadowOf(main).clickMenuItem(R.id.main_menu_item_switch_to_dark_theme);
		// Switching theme finishes the activity and stops the server, and the next started intent
		// opens the screen again with the other theme.
		assertTrue(main.isFinishing());
		waitForToast(main.getString(R.string.str_ftp_server_stopped));
		BtFileExplorerMain dark = Robolectric.buildActivity(BtFileExplorerMain.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(R.style.AppTheme_Dark, (int) shadowOf(dark).callGetThemeResId());
		// The recreated screen starts the server again, so its menu offers stop, and no longer
		// offers a switch to the theme already in use.
		waitForToast(main.getString(R.string.str_ftp_server_started));
		assertTrue(menuShows(dark, R.id.main_menu_item_stop_ftp_server));
		assertFalse(menuShows(dark, R.id.main_menu_item_switch_to_dark_theme));

		shadowOf(dark).clickMenuItem(R.id.main_menu_item_switch_to_light_theme);
		assertTrue(dark.isFinishing());
		BtFileExplorerMain light = Robolectric.buildActivity(BtFileExplorerMain.class,
				shadowOf(dark).getNextStartedActivity()).setup().get();
		assertEquals(R.style.AppTheme, (int) shadowOf(light).callGetThemeResId());
	}

	@Test
	public void backStopsTheServerAndOffersToTurnOffBluetoothTheAppTurnedOn() throws Exception {
		// Set before start, so back treats Bluetooth as turned on by the app and offers to turn it
		// off.
		BtFileExplorerMain.btEnabledByApp = true;
		BtFileExplorerMain main = start();
		main.onBackPressed();
		waitForToast(main.getString(R.string.str_ftp_server_stopped));
		// Back stops the server first and does not finish until the turn-off prompt is answered.
		assertFalse(main.isFinishing());
		answer(main, R.string.confirm_mesg_turn_off_bt, DialogInterface.BUTTON_POSITIVE);
		assertFalse(adapter.isEnabled());
		assertTrue(main.isFinishing());
	}

	@Test
	public void ftpServerMenuStopsAndRestartsTheServer() throws Exception {
		BtFileExplorerMain main = start();
		assertTrue(menuShows(main, R.id.main_menu_item_stop_ftp_server));
		shadowOf(main).clickMenuItem(R.id.main_menu_item_start_ftp_server);
		// Start while the server is running only shows a snackbar.
		assertSnackbar(main, main.getString(R.string.str_ftp_already_running));
		shadowOf(main).clickMenuItem(R.id.main_menu_item_stop_ftp_server);
		waitForToast(main.getString(R.string.str_ftp_server_stopped));
		assertTrue(menuShows(main, R.id.main_menu_item_start_ftp_server));
		// A second stop while the server is down reports that it is not running.
		shadowOf(main).clickMenuItem(R.id.main_menu_item_stop_ftp_server);
		waitForToast(main.getString(R.string.str_ftp_service_not_running));
		shadowOf(main).clickMenuItem(R.id.main_menu_item_start_ftp_server);
		waitForToast(main.getString(R.string.str_ftp_server_started));
		assertTrue(menuShows(main, R.id.main_menu_item_stop_ftp_server));
	}

	@Test
	public void contextMenuOffersWhatTheBondStateAllows() throws Exception {
		BluetoothDevice none = device("11:22:33:44:55:01", "A", BluetoothClass.Device.PHONE_SMART);
		BluetoothDevice bonding = device("11:22:33:44:55:02", "B", BluetoothClass.Device.PHONE_SMART);
		BluetoothDevice bonded = device("11:22:33:44:55:03", "C", BluetoothClass.Device.PHONE_SMART);
		shadowOf(bonding).setBondState(BluetoothDevice.BOND_BONDING);
		shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
		// Set before start so that the paired list already holds the bonded device when the screen
		// is built.
		shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
		BtFileExplorerMain main = start();
		discover(main, none, bonding, bonded);
		// Found devices are listed in broadcast order: no bond allows only pair, bonding allows
		// nothing, and bonded allows unpair and connect, in the found list as in the paired one.
		assertContextMenu(main, R.id.bt_main_found_devices, 0, true, false, false);
		assertContextMenu(main, R.id.bt_main_found_devices, 1, false, false, false);
		assertContextMenu(main, R.id.bt_main_found_devices, 2, false, true, true);
		assertContextMenu(main, R.id.bt_main_paired_devices, 0, false, true, true);
	}

	private static void assertContextMenu(BtFileExplorerMain main, int listId, int position, boolean pair, boolean unpair, boolean connect) {
		android.app.AlertDialog menu = openContextMenu(main, listId, position);
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(pair, ((MenuItem) items.getItem(indexOf(menu, R.id.context_menu_item_device_list_pair))).isEnabled());
		assertEquals(unpair, ((MenuItem) items.getItem(indexOf(menu, R.id.context_menu_item_device_list_unpair))).isEnabled());
		assertEquals(connect, ((MenuItem) items.getItem(indexOf(menu, R.id.context_menu_item_device_list_connect))).isEnabled());
		// Closes the menu before the next row is tapped.
		menu.dismiss();
	}

	@Test
	public void findDevicesTurnsBluetoothOnAndReportsWhenNothingIsFound() throws Exception {
		BtFileExplorerMain main = start();
		// Bluetooth is turned off after start, so the server toast has already been awaited.
		adapter.disable();
		ShadowToast.reset();
		shadowOf(main).clickMenuItem(R.id.main_menu_item_find_bt_devices);
		waitFor(() -> adapter.isEnabled());
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		// Once the state broadcast reports it on, the screen goes on to start discovery.
		waitFor(() -> adapter.isDiscovering());
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// A discovery that found nothing reports with its own toast.
		waitForToast(main.getString(R.string.toast_msg_error_discovery_result_no_devices));
		assertTrue(BtFileExplorerMain.btEnabledByApp);
	}

	@Test
	public void declinedPromptsLeaveBluetoothAsItIs() throws Exception {
		adapter.disable();
		BtFileExplorerMain main = start();
		answer(main, R.string.confirm_mesg_turn_on_bt, DialogInterface.BUTTON_NEGATIVE);
		// Declining leaves Bluetooth off, and the server cannot start.
		assertSnackbar(main, main.getString(R.string.toast_msg_cannot_start_ftp_server_without_bt_on));
		assertFalse(adapter.isEnabled());
		main.onBackPressed();
		// Back finishes at once here, since the app did not turn Bluetooth on and asks nothing.
		assertTrue(main.isFinishing());

		adapter.enable();
		BtFileExplorerMain.btEnabledByApp = true;
		main = start();
		main.onBackPressed();
		answer(main, R.string.confirm_mesg_turn_off_bt, DialogInterface.BUTTON_NEGATIVE);
		// Declining the turn-off prompt leaves Bluetooth on, and the screen finishes all the same.
		assertTrue(adapter.isEnabled());
		assertTrue(main.isFinishing());
	}
}
