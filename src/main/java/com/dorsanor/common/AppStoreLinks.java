package com.dorsanor.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Returns store urls and opens the store for an app.
 */
public class AppStoreLinks {
	/**
	 * Returns amazon or play url depending on build flavor
	 * @param packageName android package name
	 * @param referrer referrer, may be null
	 */
	public static String getStoreUrl(String packageName, String referrer) {
		// The selector is the constant 1, so the Play web URL is always returned here.
		String url = null;
		
		// build flavor: 1 = Google Play, 3 = Amazon
		switch (1) {
			case 1:	{
					url = getPlayStoreUrl(packageName, referrer);
					break;
				}
			case 3:	{
					url = getAmazonUrl(packageName);
					break;
				}
		}		
		return url;
	}
	
	/**
	 * Returns the market uri or the amazon url depending on build flavor
	 * @param packageName android package name
	 * @param referrer referrer, may be null
	 */
	public static String getMarketUrl(String packageName, String referrer) {
		String url = null;
		
		// build flavor: 1 = Google Play, 3 = Amazon
		switch (1) {
			case 1:	{
					url = getMarketUri(packageName, referrer);
					break;
				}
			case 3:	{
					url = getAmazonUrl(packageName);
					break;
				}
		}		
		return url;
	}	
	
	/**
	 * Return amazon url to store app
	 * @param packageName android package name
	 */
	public static String getAmazonUrl(String packageName) {
		// Gives "...dl/android?p=<packageName>"; there is no referrer parameter in this form.
		String url = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
		return url;
	}
	
	/**
	 * Return url to play store - optionally adds the referrer param if specified
	 * @param packageName android package name
	 * @param referrer referrer, may be null
	 */
	public static String getPlayStoreUrl(String packageName, String referrer) {
		String url = "http://play.google.com/store/apps/details?id=" + packageName;
		if ( referrer != null ) {
			// The referrer is appended as given, so it must already be URL-encoded; an empty
			// string still adds an empty referrer parameter.
			url += "&referrer=" + referrer;
		}
		return url;
	}
	
	/**
	 * Return url market:// uri
	 * @param packageName android package name
	 * @param referrer referrer, may be null
	 */
	public static String getMarketUri(String packageName, String referrer) {
		String uri = "market://details?id=" + packageName;
		if ( referrer != null ) {
			uri += "&referrer=" + referrer;
		}
		return uri;
	}	
	
	/**
	 * Opens the store app through the flavor's market URL, or the store's web page when no app
	 * handles that URL.
	 */
	public static void openStore(Context ctx, String packageName, String referrer) {
		String url = getMarketUrl(packageName,referrer);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl(packageName, referrer))));
		}
	}
}
