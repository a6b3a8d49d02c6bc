/*
 * Lists the stored log grouped by day and lets the user clear it after confirming. onCreate
 * applies the saved theme, sets up the list and its empty view, then fills the adapter once from
 * LogDatabase. Clearing runs from the options menu to the confirm dialog, then ClearLogListener,
 * then clearLog. clearLog deletes the rows and empties the adapter so that the empty view shows.
 */
package com.dorsanor.logging;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.support.ActivityNotifier;
import com.dorsanor.common.DialogFactory;
import com.dorsanor.common.QuickMenu;
import com.dorsanor.common.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewLogActivity extends AppCompatActivity
{	
	/**
	 * Day header format. A row whose formatted day differs from the previous row's day starts a
	 * new group.
	 */
	final private static SimpleDateFormat dateFormat = new SimpleDateFormat
	(
		"EEE, MMM dd, yyyy", Locale.US	
	);
	/**
	 * The time prefix ends in a colon and a space so the message can be appended straight after
	 * it.
	 */
	final private static SimpleDateFormat timeFormat = new SimpleDateFormat
	(
	    "h:mm:ss a: ", Locale.US
	);
	private ArrayAdapter<String> adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme must be set before super.onCreate and setContentView or the style does not
		// take effect.
		new ThemeManager(this).applyTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_log);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon);

        new QuickMenu(this).setUp();

		// initListView creates the adapter, and loadLog needs it to exist before it adds rows.
		initListView();
		loadLog();

		new ActivityNotifier(this).onLogViewed();
	}

	private void initListView()
	{
		ListView lvHistory = (ListView) findViewById(R.id.list_ftp_log);
		adapter = new ArrayAdapter<String>(this, R.layout.view_log_list_item);
		lvHistory.setAdapter(adapter);
		TextView emptyView = (TextView) findViewById(R.id.empty_view_ftp_log);
		lvHistory.setEmptyView(emptyView);
	}	

	private void showConfirmDialog(int which)
	{
		AlertDialog dialog = null;
		DialogFactory df = new DialogFactory();

		switch (which)
		{
			case CONFIRM_CLEAR_LOG:
				dialog = df.createYesNoDialog(
					this, R.string.app_name, R.drawable.icon, 
					R.string.confirm_mesg_clear_log, 
					new ClearLogListener()
				);
				break;
			default:
				break;
		}
		// Only CONFIRM_CLEAR_LOG builds a dialog in the switch above.
		dialog.show();
	}

	private void loadLog()
	{			
		LogDatabase db = new LogDatabase(this);
		try 
		{
			Cursor cursor = db.queryLogs();
			String curDate = "";
			String logDate = "";

			long time = 0;
			String msg = null;
			Date date = new Date();
			// These indices follow the column order requested in LogDatabase.queryLogs.
			final int COL_TIME = 0;
			final int COL_MESSAGE = 1;

			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				do
				{
					time = cursor.getLong(COL_TIME);
					msg = cursor.getString(COL_MESSAGE);
					// Convert to date
					date.setTime(time);
					logDate = dateFormat.format(date);
					// Add header if date changes
					if (!logDate.equalsIgnoreCase(curDate))
					{
						adapter.add("\n");
						adapter.add(logDate);
						curDate = logDate;
					}
					adapter.add(timeFormat.format(date) + msg);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		} 
		finally 
		{
			// The database is closed in finally so its helper is released even if reading the rows
			// throws.
			db.close();
		}
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_log_options_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            // Clearing always goes through the confirm dialog; this case returns true, and every
            // other item goes to the superclass.
            case R.id.view_log_menu_clear_log:
            	showConfirmDialog(CONFIRM_CLEAR_LOG);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void clearLog()
    {
     	LogDatabase db = new LogDatabase(this);
    	try
    	{
    		db.clearLogs();
    		// Emptying the adapter makes the list show its empty view without reloading from the
    		// database.
    		adapter.clear();
    		new ActivityNotifier(this).onLogCleared();
    	}
    	finally
    	{
    		db.close();
    	}
    }    

	class ClearLogListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which) 
		{
			switch (which)
			{
				// Only Yes clears the log; the dialog is dismissed whichever button is pressed.
				case DialogInterface.BUTTON_POSITIVE: // Yes
					clearLog();
					break;
			}
			dialog.dismiss();
		}		
	}
	// Confirm types
    final static int CONFIRM_CLEAR_LOG = 1;
}
