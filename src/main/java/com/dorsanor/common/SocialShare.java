/*
 * Builds a list dialog whose first four items open the app's Facebook page or Twitter profile, or
 * share a store link through the Facebook or Twitter app. The dialog's click listener maps the
 * chosen index to one of the public open or share methods, and records the choice through
 * RatingPrefs.markAppLiked first. Opening a page tries a native deep link when the target app is
 * installed and falls back to the web URL. Sharing sends plain text to the first matching
 * ACTION_SEND activity of that app, or shows a toast when there is none. Every method uses the
 * Context passed to the constructor to start activities, query packages and read strings.
 */
package com.dorsanor.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.support.RatingPrefs;

import java.util.List;

public class SocialShare 
{
	private Context context = null;

	public SocialShare(Context context)
	{
		this.context = context;
	}

	/**
	 * The fb pair opens the page and the tw pair opens the profile. The app id and referrer build the
	 * store link that gets shared. Ids go into app deep links, names into web URLs.
	 */
	public AlertDialog createShareDialog(String fbId, String fbName,
			  							 String twId, String twName,
			  							 String appId, String referrer)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The title view comes from TitleViewFactory with the share string and icon.
        builder.setCustomTitle(new TitleViewFactory(context).getHoloTitleRes
        (																				 
				 R.string.str_share_this_app, R.drawable.ic_share_green									
			  ));
        ShareClickListener clickListener = new ShareClickListener
        (
        	context, fbId, fbName, twId, twName, appId, referrer	
        );
        // The order of items in social_media_share_array must match the indices handled in
        // ShareClickListener.onClick: 0 Facebook page, 1 Twitter profile, 2 Facebook share, 3
        // Twitter share.
        builder.setItems(R.array.social_media_share_array, clickListener);
        // The dialog is returned without being shown, so the caller must call show().
        return builder.create();
	}

	/**
	 * Keeps the arguments given to createShareDialog so a later click can pass them to the outer
	 * class's open and share methods.
	 */
	private class ShareClickListener implements DialogInterface.OnClickListener
	{
		private Context context = null;
    	private String facebookId = null;
    	private String facebookName = null;
    	private String twitterId = null;
    	private String twitterName = null;
		private String shareId = null;
		private String referrer  = null;
		private String directUrl = null;

		ShareClickListener
		(
			Context context, String facebookId, String facebookName,
			String twitterId, String twitterName,
			String shareId, String referrer													
		)
		{
			this.context = context;
			this.facebookId = facebookId;
			this.facebookName = facebookName;
			this.twitterId = twitterId;
			this.twitterName = twitterName;
			this.shareId = shareId;
			this.referrer = referrer;
		}

		public void onClick(DialogInterface dialog, int which) 
		{
			RatingStore rs = new RatingPrefs(this.context);
			// Each handled choice marks the app as liked before it leaves the app; an index
			// outside 0 to 3 does nothing, not even the marking.
			switch(which)
			{
				case 0: // Facebook (Page)
				    rs.markAppLiked();
					if (directUrl != null)
					{
						openUrl(directUrl);
					}
					else
					{
						openFacebookPage(facebookId, facebookName);
					}
					break;
				case 1: // Twitter (Profile)
				    rs.markAppLiked();
					openTwitterProfile(twitterId, twitterName);
					break;
				case 2: // Facebook (Share)
					rs.markAppLiked();
					shareAppOnFacebook(shareId, referrer);
					break;
				case 3: // Twitter (Share)
				    rs.markAppLiked();
					shareAppOnTwitter(shareId, referrer);
					break;
			}
		}
	}
    /**
     * Asks PackageManager for every activity that accepts plain-text ACTION_SEND, then pins the
     * intent to the first one from the Facebook package so that no chooser appears.
     */
    public void shareToFacebook(String msg)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        shareIntent.setType("text/plain");        

		boolean success = false;
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    for (ResolveInfo info : matches)
	    {
	        // startsWith also accepts packages whose name only begins with FACEBOOK_PACKAGE. The
	        // first match in query order wins.
	        if (info.activityInfo.packageName.startsWith(FACEBOOK_PACKAGE))        
	        {
	            shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        		success = true;
        		break;
	        }
	    }		    
		// With no match nothing is sent and a long toast reports that the Facebook app is missing.
		if (success)
		{
			context.startActivity(shareIntent);
		}
		else
		{
			Toast.makeText(context, 
						context.getString(R.string.str_facebook_app_not_installed),
						Toast.LENGTH_LONG).show();
		}	    
    }

    /**
     * Same flow as shareToFacebook, matched by prefix against TWITTER_PACKAGE and with its own
     * missing-app toast.
     */
    private void shareToTwitter(final String msg)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        shareIntent.setType("text/plain");        

		boolean success = false;
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    for (ResolveInfo info : matches)
	    {
	        if (info.activityInfo.packageName.startsWith(TWITTER_PACKAGE))        
	        {
	            shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        		success = true;
        		break;
	        }
	    }		    
		if (success)
		{
			context.startActivity(shareIntent);
		}
		else
		{
			Toast.makeText(context, 
						context.getString(R.string.str_twitter_app_not_installed),
						Toast.LENGTH_LONG).show();
		}
    }

	public void openTwitterProfile(String twId, String twName)
	{
		if (isTwitterInstalled())
		{
			try
			{
			    String uri = "twitter://user?user_id=" + twId;  
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));  
			    context.startActivity(intent);  		
			}
			catch (Exception ex)
			{
			    Intent intent = new Intent(Intent.ACTION_VIEW, 
			    						   Uri.parse("https://twitter.com/" + twName));  
			    context.startActivity(intent);  		
			}
		}
		else
		{
		    Intent intent = new Intent(Intent.ACTION_VIEW, 
		    						   Uri.parse("https://twitter.com/" + twName));  
			context.startActivity(intent);  
		}
	}

	public void openFacebookPage(String fbId, String fbName)
	{
	    if (isFacebookInstalled()) 
	    {
	    	try
	    	{
			    String uri = "fb://page/" + fbId;  
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));  
			    context.startActivity(intent);
	    	}
	    	catch (Exception ex)
	    	{
			    Intent intent = new Intent(Intent.ACTION_VIEW, 
					   Uri.parse("https://www.facebook.com/" + fbName));  
			    context.startActivity(intent);
	    	}
	    } 
	    else 
	    {
		    Intent intent = new Intent(Intent.ACTION_VIEW, 
				   Uri.parse("https://www.facebook.com/" + fbName));  
		    context.startActivity(intent);
	    }
	}

	/**
	 * Opens any URL with ACTION_VIEW, leaving the system to pick the handler.
	 */
	public void openUrl(String url)
	{
	    Intent intent = new Intent(Intent.ACTION_VIEW, 
	    						   Uri.parse(url));  
	    context.startActivity(intent);
	}

	private boolean isTwitterInstalled()
	{
		return isPackageInstalled(TWITTER_PACKAGE);
	}

	private boolean isFacebookInstalled()
	{
		return isPackageInstalled(FACEBOOK_PACKAGE);
	}	

	/**
	 * getPackageInfo throws when the package is absent, so any exception counts as not installed;
	 * otherwise found keeps its initial true.
	 */
	private boolean isPackageInstalled(String packagename) 
	{
		boolean found = true;
		try 
		{
			PackageManager pm = context.getPackageManager();
		    pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);	
		} 
		catch (Exception ex) 
		{
		    found = false;
		}
		return found;
	}
	/**
	 * These are used as exact names for the install check and as prefixes for the share match.
	 */
	final static String TWITTER_PACKAGE = "com.twitter.android"; 
	final static String FACEBOOK_PACKAGE = "com.facebook.katana";

	/**
	 * The message has three lines: the check-this-app string, the app name in single quotes, then
	 * the store URL.
	 */
	public void shareAppOnFacebook(String shareId, String referrer)
	{
		String url = AppStoreLinks.getStoreUrl(shareId, referrer);
		shareToFacebook(
            context.getString(R.string.str_check_this_app) +
            "\n'" + 
            context.getString(R.string.app_name) +
            "'\n" + 
            url
            );		
	}

	/**
	 * Builds the same message as shareAppOnFacebook but sends it to the Twitter app.
	 */
	public void shareAppOnTwitter(String shareId, String referrer)
	{
		String url = AppStoreLinks.getStoreUrl(shareId, referrer);
		shareToTwitter(
	        context.getString(R.string.str_check_this_app) +
	        "\n'" + 
	        context.getString(R.string.app_name) +
	        "'\n" + 
	        url
			);
	}
}
