/*
 * Contract for persisting app usage and rating state: launch counts, installer and version, help
 * and about views, the user's like, rate or decline answers, and resets.
 */
package com.dorsanor.common;

public interface RatingStore 
{

	void incrementLaunchCount();
	void recordInstaller(String installer);
	void recordFirstLaunch();
	void recordAppVersion(String version);
	void recordContextualHelpShown(String activityName);
	void markAppLiked();
	
	void recordFullHelpShown(String activityName);
	void recordAboutShown(String activityName);
	boolean isRatingDue();
	void recordRated();
	void recordNoRate();
    void recordDislike();

	void clearRatingState();
	void resetCounters();
}
