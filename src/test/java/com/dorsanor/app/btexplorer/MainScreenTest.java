package com.dorsanor.app.btexplorer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestCase {

	@Test
	public void startShowsEmptyListsAndStartsTheFtpServer() throws Exception {
		ActivityController<BtFileExplorerMain> controller = Robolectric.buildActivity(BtFileExplorerMain.class).setup();
		final BtFileExplorerMain main = controller.get();
		ListView paired = (ListView) main.findViewById(R.id.bt_main_paired_devices);
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view_paired_devices).getVisibility());
		assertEquals(0, paired.getCount());
		waitFor(() -> main.getString(R.string.str_ftp_server_started).equals(ShadowToast.getTextOfLatestToast()));
	}
}
