/*
 * Saves the chosen theme name under the app_theme preference and applies the matching style to an
 * activity. applyTheme must run before the content view is set, as ViewLogActivity does before
 * super.onCreate.
 */
package com.dorsanor.common;

import android.app.Activity;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.support.AppPreferences;

public class ThemeManager 
{
	private Activity activity = null;

	public ThemeManager(Activity activity)
	{
		this.activity = activity;
	}

	public void saveTheme(String theme)
	{	
		AppPreferences.getInstance(activity).
			putString("app_theme", theme);
	}

	public String getTheme()
	{
		return AppPreferences.getInstance(activity).
			getString("app_theme", "light");
	}

	public void applyTheme()
	{
		// Only the exact string dark selects the dark style; a missing value reads as light, and
		// any other value also gets AppTheme.
		if (getTheme().equals("dark"))
		{
			activity.setTheme(R.style.AppTheme_Dark);			
		}
		else
		{
			activity.setTheme(R.style.AppTheme);			
		}
	}
}
