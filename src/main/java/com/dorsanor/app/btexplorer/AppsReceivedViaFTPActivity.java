/*
 * Shows the APK entries held in the static ApkScanner.apkInfos as a checkable list and installs
 * the chosen ones. Checkbox listeners add or remove entries in selectedApps, and getView reads
 * that set back so recycled rows show the right tick. The options menu installs the whole ticked
 * set, while a long-press context item first replaces the set with just that one entry. Installing
 * shows a snackbar when the set is empty; otherwise it shows a yes/no dialog whose positive button
 * sends one ACTION_VIEW intent per selected file. Every lookup indexes apkInfos by list position,
 * so a position only matches an entry while that list keeps its order.
 */
package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.common.DialogFactory;
import com.dorsanor.common.QuickMenu;
import com.dorsanor.common.ThemeManager;
import com.dorsanor.app.support.ActivityNotifier;

import java.util.ArrayList;
import java.util.Iterator;

public class AppsReceivedViaFTPActivity extends AppCompatActivity
{
	private AppListAdapter adapter = null;
	/**
	 * Holds the ticked entries; membership tests rely on ApkInfo equality, and the list order is
	 * the order in which installers are launched.
	 */
	private ArrayList<ApkInfo> selectedApps = new ArrayList<ApkInfo>();	
	private TextView header = null;
	/**
	 * Created when the activity is constructed, so posted snackbars run on that thread's looper.
	 */
	private Handler handler = new Handler();
	
	public void onCreate(Bundle savedInstanceState)
	{		
		// Runs before super.onCreate and setContentView, ahead of any view inflation.
		new ThemeManager(this).applyTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps_received_via_ftp_activity);		
        header = (TextView)this.findViewById(R.id.app_tab_header);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.getSupportActionBar().setIcon(R.drawable.icon); 
		new QuickMenu(this).setUp();
        this.setupList();        
	}

	private void setupList()
    {
        ListView list = (ListView)findViewById(R.id.list_apps_received);
        adapter = new AppListAdapter(this);        
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.empty_view_apps_received_via_ftp));
        registerForContextMenu(list);        
        // Computed once at setup, so later changes to apkInfos do not update it; with three
        // entries it reads 3 followed by the localized word.
        header.setText(ApkScanner.apkInfos.size() + " " + getString(R.string.str_applications));
    }
	
	/** Options Menu */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{			
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.options_menu_apps_received_via_ftp_activity, menu);
		return true;
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{			
		boolean success = true;
		
		switch (item.getItemId())
		{			
			case R.id.menu_item_apps_via_ftp_install:
			
				installSelected();
				
				break;
			
			default:
				
				success = super.onOptionsItemSelected(item);
		}
		
		return success;
	}
	
	/** Context Menu */
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the menu is registered for the ListView, which supplies
		// AdapterContextMenuInfo with the row position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    int position = info.position;    
		ApkInfo apkInfo = ApkScanner.apkInfos.get(position);
		MenuInflater inflater = getMenuInflater();       
		inflater.inflate(R.menu.context_menu_apps_received_via_ftp_activity, menu);
		menu.setHeaderTitle(apkInfo.label);
		menu.setHeaderIcon(apkInfo.icon);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{		
		boolean success = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    int position = info.position;
	    ApkInfo selectedApp = ApkScanner.apkInfos.get(position);
		
		switch (item.getItemId())
		{						
			case R.id.context_menu_item_apps_via_ftp_install:
			
				// Clearing first means a context install acts on exactly the long-pressed entry,
				// even if other rows were ticked before.
				selectedApps.clear();
				selectedApps.add(selectedApp);
				// Refreshes the rows so the checkboxes show the single remaining selection before
				// the dialog appears.
				adapter.notifyDataSetChanged();
				installSelected();			
				success = true;
			
				break;
				
			default:
			
				success = super.onContextItemSelected(item);
		}
		
		return success;
	}		

	private void installSelected()
    {    		
		// With nothing ticked, the user gets a snackbar and no dialog is built.
		if (selectedApps.size() == 0)
		{
			this.showSnackbar(R.string.toast_msg_no_apps_selected_to_install);
		}

		else
		{
			// 1 = install confirmation dialog
			this.showConfirmDialog(1);			
		}
    }

	private void showSnackbar(final int messageId)
	{		
		final View view = findViewById(R.id.rootLayout);
		
		// Posting defers the snackbar to the handler's queue instead of showing it within the
		// current call.
		handler.post(new Runnable()
		{
			public void run()
			{				
				Snackbar.make(view, messageId, Snackbar.LENGTH_LONG).show();
			}
		});
	}
	
	private void showConfirmDialog(int dialog)
	{				
		DialogFactory factory = new DialogFactory();
		AlertDialog alert = null;
		
		switch (dialog)
		{
			case 1:
			
				alert = factory.createYesNoDialog(this, R.string.app_name, R.drawable.icon,
					R.string.confirm_mesg_install_selected_apps, new InstallClickListener(this));
				
				break;
		}
		
		alert.show();
	}
	
	/**
	 * The row count comes straight from apkInfos; getItem and getItemId both return the position
	 * itself rather than the ApkInfo.
	 */
	class AppListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		private Context context = null;
		
		AppListAdapter(Context cxt)
		{			
			inflater = LayoutInflater.from(cxt);
			context = cxt;
		}
		
		public int getCount()
		{
			return ApkScanner.apkInfos.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ViewHolder holder = null;

			// A new row is inflated only when there is nothing to recycle; the holder caches the
			// child views so later binds skip findViewById.
			if (view == null)
			{
				view = inflater.inflate(R.layout.apps_received_via_ftp_list_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView)view.findViewById(R.id.received_apps_list_item_app_name);
				holder.versionView = (TextView)view.findViewById(R.id.received_apps_list_item_app_version);
				holder.timeView = (TextView)view.findViewById(R.id.received_apps_list_item_received_time);
				holder.sizeView = (TextView)view.findViewById(R.id.received_apps_list_item_size);
				holder.iconView = (ImageView)view.findViewById(R.id.received_apps_list_item_icon);
				holder.checkBox = (CheckBox)view.findViewById(R.id.received_apps_list_item_chk_box);
				view.setTag(holder);
			}
			
			else
			{
				holder = (ViewHolder)view.getTag();
			}
			
			// The listener is replaced before setChecked is called, so the recycled checkbox's old
			// listener cannot edit the selection for the row it showed before.
			ItemCheckListener listener = new ItemCheckListener(position);
			holder.checkBox.setOnCheckedChangeListener(listener);		
			ApkInfo apk = ApkScanner.apkInfos.get(position);
			
			// This setChecked call also fires the new listener, which then adds or removes the
			// same entry and so leaves the selection unchanged.
			if (selectedApps.contains(apk))		
			{
				holder.checkBox.setChecked(true);
			}
			
			else
			{
				holder.checkBox.setChecked(false);
			}
			
			holder.nameView.setText(apk.label);	
			holder.versionView.setText(context.getString(R.string.str_version) + ": " + apk.versionName);	
			holder.timeView.setText(context.getString(R.string.str_received_at) + ": " + apk.installDate);
			// Turns the byte count into a short localized size string.
			String size = Formatter.formatShortFileSize(context, apk.size); 
			holder.sizeView.setText(size);	
			holder.iconView.setImageDrawable(apk.icon);	
	
			return view;
		}
		
		private class ViewHolder
		{				
			TextView nameView = null;
			TextView versionView = null;
			TextView timeView = null;
			TextView sizeView = null;
			ImageView iconView = null;
			CheckBox checkBox = null;
		}
	}
	
	class ItemCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		private int position = 0;
		
		ItemCheckListener(int pos)
		{					
			position = pos;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{			
			ApkInfo apk = ApkScanner.apkInfos.get(position);
			
			if (isChecked)
			{
				// The guard stops duplicates, since rebinding an already ticked row calls
				// setChecked(true) and re-enters this branch.
				if (!selectedApps.contains(apk))
				{
					selectedApps.add(apk);
				}
			}
			
			else
			{
				// Removing an entry that is not in the set does nothing.
				selectedApps.remove(apk);
			}
		}
	}
	
	class InstallClickListener implements DialogInterface.OnClickListener
	{
		private Context context = null;
		
		InstallClickListener(Context cxt)
		{			
			context = cxt;
		}

		@Override
		public void onClick(DialogInterface dialog, int button)
		{			
			switch (button)
			{
				case DialogInterface.BUTTON_POSITIVE:

					// The notifier is called once per confirmation, before any installer is
					// started.
					ActivityNotifier notifier = new ActivityNotifier(context);
					notifier.notifyReceivedAppsInstall();

					// One intent is sent per selected entry, so several ticked apps open several
					// installer screens in selection order.
					for (Iterator<ApkInfo> iter = selectedApps.iterator(); iter.hasNext();)
					{
						ApkInfo info = iter.next();
						Uri uri = Uri.fromFile(info.file);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// setDataAndType sets the APK MIME type together with the file URI so the
						// intent resolves to a package installer.
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						context.startActivity(intent);
					}

					break;
			}
			
			// Dismisses the dialog for any button, so a negative answer simply closes it.
			dialog.dismiss();
		}
	}
}
