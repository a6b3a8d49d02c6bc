/*
 * Groups the name, size, date, icon and checkbox views of one file list row.
 */
package com.dorsanor.app.btexplorer;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	TextView nameView = null;
	TextView sizeView = null;
	TextView dateView = null;
	ImageView iconView = null;
	CheckBox checkBox = null;
}
