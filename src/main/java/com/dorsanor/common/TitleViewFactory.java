/*
 * Builds custom title views for AlertDialog.Builder.setCustomTitle by inflating one of two title
 * layouts, a solid-color one or a holo-style one, then setting the text and an optional left icon
 * on the title TextView inside it. The holo methods are private and reached through getHoloTitle
 * and getHoloTitleRes.
 */
package com.dorsanor.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorsanor.app.btexplorer.R;

/**
 * Builds custom dialog title views. Every method but createTitle casts the context to Activity, so
 * those need it constructed with an Activity.
 */
public class TitleViewFactory {
	
	private Context context = null;

	public TitleViewFactory(Context context) {
		super();
		this.context = context;
	}
	
	public View createTitle(final int titleStringId, final int iconId) {
		// LayoutInflater.from works with any Context, which is why this method needs no Activity.
		LayoutInflater inflater = LayoutInflater.from(this.context);
		int layoutContainer = R.layout.lib_custom_dialog_title_solid_color;
		// Inflated with a null parent because the dialog builder attaches the view itself; the
		// root's layout params are therefore not applied.
		View v = inflater.inflate(layoutContainer,null);
		TextView title = (TextView)v.findViewById(R.id.layout_custom_dialog_title_titlestring);	
		title.setText(titleStringId);
		// An icon id of 0 means no icon; otherwise the icon goes left of the text, sized to its
		// intrinsic bounds.
		if ( iconId != 0 ) {
			title.setCompoundDrawablesWithIntrinsicBounds(iconId,0,0,0);
		}	
		return v;
	}
	
	/**
	 * Same as createTitle, but the title is given as text rather than a resource id.
	 */
	public View createTitleWithIconRes(final String text, final int iconResourceId) {
		Activity activity = (Activity)this.context;
		LayoutInflater inflater = activity.getLayoutInflater();
		int layoutContainer = R.layout.lib_custom_dialog_title_solid_color;
		View v = inflater.inflate(layoutContainer,null);
		TextView title = (TextView)v.findViewById(R.id.layout_custom_dialog_title_titlestring);	
		title.setText(text);
		if ( iconResourceId != 0 ) {
			title.setCompoundDrawablesWithIntrinsicBounds(iconResourceId,0,0,0);
		}	
		return v;
	}	
	
	public View createTitleWithBitmap(final String text, final Bitmap iconAsBitmap) {
		Activity activity = (Activity)this.context;
		LayoutInflater inflater = activity.getLayoutInflater();
		int layoutContainer = R.layout.lib_custom_dialog_title_solid_color;
		View v = inflater.inflate(layoutContainer,null);
		TextView title = (TextView)v.findViewById(R.id.layout_custom_dialog_title_titlestring);	
		title.setText(text);
		// A null bitmap leaves the title without an icon.
		if ( iconAsBitmap != null ) {			
			BitmapDrawable icon = new BitmapDrawable(this.context.getResources(), iconAsBitmap);		
			// setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws with the
			// drawable's current bounds, so they are set to the bitmap's intrinsic size first or
			// the icon would not show.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			title.setCompoundDrawables(icon, null, null, null);
		}	
		return v;
	}	
	/*
	 * Create the holo theme style title
	 */				
	private View createHoloTitle(String text, final int iconId) {
		Activity activity = (Activity)this.context;
		LayoutInflater inflater = activity.getLayoutInflater();
		// Same steps as createTitle, but with the holo-theme title layout and the text given as a
		// string.
		int title_layout_container_layout = R.layout.lib_custom_dialog_title_holo_theme;
		View v = inflater.inflate(title_layout_container_layout,null);
		TextView title = (TextView)v.findViewById(R.id.layout_custom_dialog_title_titlestring);	
		title.setText(text);
		if ( iconId != 0 ) {
			title.setCompoundDrawablesWithIntrinsicBounds(iconId,0,0,0);
		}	
		return v;
	}

	private View createHoloTitleRes(final int titleResourceId, final int iconId) {
		Activity activity = (Activity)this.context;
		LayoutInflater inflater = activity.getLayoutInflater();
		int title_layout_container_layout = R.layout.lib_custom_dialog_title_holo_theme;
		View v = inflater.inflate(title_layout_container_layout,null);
		TextView title = (TextView)v.findViewById(R.id.layout_custom_dialog_title_titlestring);	
		title.setText(titleResourceId);
		if ( iconId != 0 ) {
			title.setCompoundDrawablesWithIntrinsicBounds(iconId,0,0,0);
		}	
		return v;
	}	

	public View getHoloTitle(String title, int iconId) {
		return createHoloTitle(title,iconId);
	}

	/**
	 * Public entry for the holo title from a string resource id; DialogFactory and RateDialog use
	 * it.
	 */
	public View getHoloTitleRes(final int titleResourceId, int iconId) {
		return createHoloTitleRes(titleResourceId,iconId);
	}	
}
