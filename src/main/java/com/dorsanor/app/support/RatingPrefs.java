/*
 * Backs the RatingStore interface with one private SharedPreferences file. Counters are read,
 * incremented and written back. The answer flags are set to true and cleared only by
 * clearRatingState. isRatingDue combines the answers, the launch count and the first launch time
 * to decide whether the prompt should show. Every write uses apply, so it is queued and not waited
 * for.
 */
package com.dorsanor.app.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsanor.common.RatingStore;

/**
 * The rating prompt's state in the shared preferences file "rating_prefs": launches, first
 * launch time, installer, app version, how often help and about were shown per screen, and the
 * user's answers to the prompt.
 */
public class RatingPrefs implements RatingStore {

	/** Launches (since the last reset of the counters) before the prompt is due. */
	private static final int MIN_LAUNCHES = 5;
	/** Days since the first launch before the prompt is due. */
	private static final int MIN_DAYS = 2;

	private static final String PREFS_NAME = "rating_prefs";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "first_launch_time";
	private static final String KEY_INSTALLER = "installer";
	private static final String KEY_APP_VERSION = "app_version";
	private static final String PREFIX_CONTEXTUAL_HELP = "contextual_help_shown.";
	private static final String PREFIX_FULL_HELP = "full_help_shown.";
	private static final String PREFIX_ABOUT = "about_shown.";
	private static final String KEY_LIKED = "liked";
	private static final String KEY_RATED = "rated";
	private static final String KEY_NO_RATE = "no_rate";
	private static final String KEY_DISLIKED = "disliked";

	/**
	 * Milliseconds in one day: 86,400,000.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private SharedPreferences prefs = null;

	public RatingPrefs(Context context) {
		super();
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void incrementLaunchCount() {
		// A missing count reads as 0, so the first launch stores 1.
		prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
	}

	/**
	 * Null (installer unknown) removes the stored value.
	 */
	@Override
	public void recordInstaller(String installer) {
		prefs.edit().putString(KEY_INSTALLER, installer).apply();
	}

	/**
	 * Keeps the time of the first call; later calls change nothing.
	 */
	@Override
	public void recordFirstLaunch() {
		if (!prefs.contains(KEY_FIRST_LAUNCH)) {
			// The time comes from the wall clock, so a later change to the clock shifts how long
			// ago the first launch appears.
			prefs.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
		}
	}

	@Override
	public void recordAppVersion(String version) {
		prefs.edit().putString(KEY_APP_VERSION, version).apply();
	}

	@Override
	public void recordContextualHelpShown(String activityName) {
		// Counts are kept per screen by appending the screen name to the prefix, so "Main" gives
		// the key "contextual_help_shown.Main".
		increment(PREFIX_CONTEXTUAL_HELP + activityName);
	}

	@Override
	public void recordFullHelpShown(String activityName) {
		increment(PREFIX_FULL_HELP + activityName);
	}

	@Override
	public void recordAboutShown(String activityName) {
		increment(PREFIX_ABOUT + activityName);
	}

	@Override
	public void markAppLiked() {
		prefs.edit().putBoolean(KEY_LIKED, true).apply();
	}

	@Override
	public void recordRated() {
		prefs.edit().putBoolean(KEY_RATED, true).apply();
	}

	@Override
	public void recordNoRate() {
		prefs.edit().putBoolean(KEY_NO_RATE, true).apply();
	}

	@Override
	public void recordDislike() {
		prefs.edit().putBoolean(KEY_DISLIKED, true).apply();
	}

	/**
	 * Due when the user has not rated, declined to rate or said they dislike the app, has launched
	 * it MIN_LAUNCHES times, and the first launch is MIN_DAYS days ago.
	 */
	@Override
	public boolean isRatingDue() {
		if (prefs.getBoolean(KEY_RATED, false)
				|| prefs.getBoolean(KEY_NO_RATE, false)
				|| prefs.getBoolean(KEY_DISLIKED, false)) {
			return false;
		}
		// With 4 launches this returns false however many days have passed.
		if (prefs.getInt(KEY_LAUNCH_COUNT, 0) < MIN_LAUNCHES) {
			return false;
		}
		// With no first launch stored, the default is now, so the difference is 0 and the prompt
		// is not due.
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
		// DAY_MILLIS is a long, so the product is computed as a long: 2 days is 172,800,000 ms.
		return System.currentTimeMillis() - firstLaunch >= MIN_DAYS * DAY_MILLIS;
	}

	/**
	 * Forgets the answers (liked, rated, no rate, dislike), so the prompt can be due again.
	 */
	@Override
	public void clearRatingState() {
		prefs.edit()
			.remove(KEY_LIKED)
			.remove(KEY_RATED)
			.remove(KEY_NO_RATE)
			.remove(KEY_DISLIKED)
			.apply();
	}

	/**
	 * Sets the launch count and the help and about counts back to zero; the first launch time,
	 * installer, version and answers stay.
	 */
	@Override
	public void resetCounters() {
		SharedPreferences.Editor editor = prefs.edit();
		// Keys are matched by prefix, so every screen's help and about counters are removed,
		// whatever screens were recorded.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(PREFIX_CONTEXTUAL_HELP)
					|| key.startsWith(PREFIX_FULL_HELP)
					|| key.startsWith(PREFIX_ABOUT)) {
				editor.remove(key);
			}
		}
		// Removing the key instead of writing 0 works because every read of it defaults to 0.
		editor.remove(KEY_LAUNCH_COUNT);
		editor.apply();
	}

	private void increment(String key) {
		prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
	}
}
