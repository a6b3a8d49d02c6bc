/*
 * Hosts three tabs in a ViewPager: local files, installed apps and the remote device's files. The
 * tab order (0, 1, 2) has to agree across tabTitleIds, tabIconIds, setupViewPager, setupTabIcons
 * and onBackPressed. Static fields hold the remote device, the FTP session and the connected flag
 * so that fragments and tasks can reach them without an activity reference. Back presses are
 * passed to the current tab, and the activity only finishes when that tab returns true.
 */
package com.dorsanor.app.btexplorer;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.dorsanor.common.QuickMenu;
import com.dorsanor.common.ThemeManager;
import com.dorsanor.obex.ftp.BluetoothFtpSession;

public class TabHolderActivity extends AppCompatActivity {
	private static BluetoothDevice remoteDevice = null;
	/**
	 * The third title id is not used; the remote tab is titled with the device name instead.
	 */
	int[] tabTitleIds = {R.string.str_local_device, R.string.str_apps, R.string.str_remote_device};
	int[] tabIconIds = {R.drawable.ic_action_folder, R.drawable.ic_action_android, R.drawable.ic_action_bluetooth};
	private ViewPager viewPager = null;
	private LocalBrowserFragment localFragment = null;
	private AppsTabFragment appsFragment = null;
	private RemoteFileBrowserFragment remoteFragment = null;
	private TabLayout tabLayout = null;

	private static BluetoothFtpSession connection = null;
	static boolean connected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be in place before super.onCreate and setContentView inflate any views.
		new ThemeManager(this).applyTheme();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabholder_activity);

		// Must run before setupViewPager, because LocalBrowserFragment's constructor and the
		// remote tab's title both read remoteDevice.
		loadRemoteDevice(savedInstanceState);       // must load device first

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupViewPager(viewPager);

		tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		// Tabs are built from the adapter here, so setupTabIcons can only run after this line.
		tabLayout.setupWithViewPager(viewPager);
		setupTabIcons();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.icon);

        QuickMenu menu = new QuickMenu(this);
        menu.setUp();

		// Opens on the remote files tab.
		viewPager.setCurrentItem(2);

		//Set app context
		BtFileExplorerMain.appContext = this;
	}

	private void setupTabIcons() {
		tabLayout.getTabAt(0).setIcon(tabIconIds[0]);
		tabLayout.getTabAt(1).setIcon(tabIconIds[1]);
		tabLayout.getTabAt(2).setIcon(tabIconIds[2]);
	}

	private void setupViewPager(ViewPager viewPager) {
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

		localFragment = (LocalBrowserFragment) restoredOr(0, new LocalBrowserFragment());
		appsFragment = (AppsTabFragment) restoredOr(1, new AppsTabFragment());
		remoteFragment = (RemoteFileBrowserFragment) restoredOr(2, new RemoteFileBrowserFragment());

		adapter.addFragment(getString(tabTitleIds[0]), localFragment);
		adapter.addFragment(getString(tabTitleIds[1]), appsFragment);
		adapter.addFragment(remoteDevice.getName(), remoteFragment);

		viewPager.setAdapter(adapter);
	}

	/**
	 * After a recreate the pager shows the fragments the fragment manager kept, under the tags
	 * FragmentPagerAdapter gives them; fragment is used only when none was kept at position.
	 */
	private Fragment restoredOr(int position, Fragment fragment) {
		Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
		return restored != null ? restored : fragment;
	}

	private void loadRemoteDevice(Bundle state) {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Throws if the activity was started without extras; the "remote_device" extra is expected
		// to hold a BluetoothDevice.
		remoteDevice = extras.getParcelable("remote_device");
	}

	public static BluetoothDevice getRemoteDevice() {
		return remoteDevice;
	}

	static void setConnection(BluetoothFtpSession connection) {
		TabHolderActivity.connection = connection;
	}

	static BluetoothFtpSession getConnection() {
		return connection;
	}

	@Override
	public void onBackPressed() {
		int currentTab = viewPager.getCurrentItem();
		boolean done = false;

		switch (currentTab) {
			case 0:                 //  local
				done = localFragment.navigateUp();
				break;
			case 1:                 //  all apps
				// Each tab's method returns whether the back press may finish the activity. Tabs
				// outside 0 to 2 leave done false.
				done = appsFragment.checkNotConnected();
				break;
			case 2:                 //  remote files
				done = remoteFragment.handleBackPressed();
				break;
		}
		if (done)
			super.onBackPressed();
	}
}
