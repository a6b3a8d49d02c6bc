/*
 * Binds a folder's visible files to list rows and keeps row checkboxes in step with a shared
 * selection list. getView reuses row views through a ViewHolder tag. For each row it fills in the
 * name, an icon from IconCache, the size in KB for files, and the text from FileInfoFormatter. It
 * then sets the checkbox from selectedFiles. Checking a box adds the file to selectedFiles, and
 * unchecking removes it. Both lists belong to the fragment, so a selection made here is the same
 * one the fragment later sends.
 */
package com.dorsanor.app.btexplorer;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

final class FileListAdapter extends BaseAdapter {
	private LocalBrowserBaseFragment fragment = null;
	private LayoutInflater inflater = null;
	private ArrayList<File> files = null;
	private ArrayList<File> selectedFiles = null;
	/**
	 * Allows up to two decimals, so 1536 bytes shows as 1.5 KB and 2048 bytes as 2 KB.
	 */
	private final DecimalFormat sizeFormat = new DecimalFormat();

	FileListAdapter(LocalBrowserBaseFragment fragment, ArrayList<File> filesVisible,
					ArrayList<File> selectedFiles) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(fragment.getContext());
		sizeFormat.setMaximumFractionDigits(2);
		this.files = filesVisible;
		this.selectedFiles = selectedFiles;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the File; callers look the file up in their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// A new row is inflated only when there is no recycled view to reuse; otherwise the
			// holder is read back from the view's tag.
			convertView = inflater.inflate(R.layout.file_browser_list_item_icon_text, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.file_browse_list_item_text_big);
			holder.sizeView = (TextView) convertView.findViewById(R.id.file_browse_list_item_text_small_1);
			holder.dateView = (TextView) convertView.findViewById(R.id.file_browse_list_item_text_small_2);
			holder.iconView = (ImageView) convertView.findViewById(R.id.file_browse_list_item_icon);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.file_browse_list_item_chk_box);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Save position for listener so we know what file was selected
		CheckedListener chkListener = new CheckedListener(position);
		// The listener is swapped before the checked state is restored below, so any change event
		// raised by setChecked refers to this row's file, not the file the recycled view showed
		// before.
		holder.checkBox.setOnCheckedChangeListener(chkListener);

		File file = files.get(position);

		final String fileName = file.getName();
		holder.nameView.setText(fileName);

		IconCache iconCache = IconCache.getInstance(fragment.getContext());
		Bitmap icon = iconCache.getIcon(fileName, file.isDirectory());
		holder.iconView.setImageBitmap(icon);

		String fileInfo = FileInfoFormatter.formatFileInfo(file);

		// Only plain files get a visible checkbox and a size; directories keep an empty size field
		// and a checkbox that is INVISIBLE, so the row layout keeps its width.
		if (file.isFile()) {
			holder.checkBox.setVisibility(View.VISIBLE);

			double fileSize = file.length();
			// Converts bytes to kilobytes as a double, so the formatter can keep the fraction.
			fileSize = fileSize / 1024;
			String fileSizeString = sizeFormat.format(fileSize);
			fileSizeString = fileSizeString + " KB";
			holder.sizeView.setText(fileSizeString);

		} else {
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.sizeView.setText("");
		}

		holder.dateView.setText(fileInfo);

		// Check back with our current settings
		if (selectedFiles.contains(file))
			holder.checkBox.setChecked(true);
		else
			holder.checkBox.setChecked(false);

		return (convertView);
	}

	/**
	 * Remembers the row position it was made for, since one checkbox view is shared by whatever
	 * row the recycled view shows.
	 */
	class CheckedListener implements CompoundButton.OnCheckedChangeListener {
		private int position = -1;

		CheckedListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			File selectedFile = files.get(position);

			if (isChecked) {
				// Add only if file
				if (!selectedFile.isDirectory()) {
					// Don't add if already present
					if (!selectedFiles.contains(selectedFile))
						selectedFiles.add(selectedFile);
				}
			} else {
				selectedFiles.remove(selectedFile);
			}

			// Redraws every row so that checkbox states match selectedFiles again.
			notifyDataSetChanged();
		}
	}
}
