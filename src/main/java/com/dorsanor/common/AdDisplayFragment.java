/*
 * Fragment that inflates an ad layout for the build flavor picked by a fixed switch value, then
 * hands the layout to ScreenSetup for binding once the host activity exists.
 */
package com.dorsanor.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.support.ScreenSetup;

public class AdDisplayFragment extends Fragment {
	
	private View contentView = null;
	private LinearLayout placeHolder = null;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater
			, ViewGroup container
			, Bundle savedInstanceState) {
							
		// build flavor: 1 = Google Play, 3 = Amazon
		switch (1) {
			// With the value 1 this branch runs: the Google Play layout is inflated without
			// attaching it to the container, and its placeholder is kept for onActivityCreated.
			case 1:	{
					contentView = inflater.inflate(R.layout.lib_googleplay_ad_display_fragment
							, container
							, false);		
					placeHolder = (LinearLayout)contentView.findViewById(R.id.adPlaceHolder);
					break;
				}
			case 3:	{
					contentView = inflater.inflate(R.layout.lib_amazon_ad_display_fragment
							, container
							, false);	
					break;
				}
		}
		return contentView;
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ScreenSetup screenSetup = new ScreenSetup();		
		// build flavor: 1 = Google Play, 3 = Amazon
		switch (1) {
			case 1:	{
					// Relies on placeHolder being set by onCreateView, which the fragment
					// lifecycle runs before onActivityCreated.
					screenSetup.bindLayout(this, placeHolder);
					break;	
				}
			case 3:	{
					screenSetup.bindView(this, contentView);
					break;
				}
		}		
	}	
}
