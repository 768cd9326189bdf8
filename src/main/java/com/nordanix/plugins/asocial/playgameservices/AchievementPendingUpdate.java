package com.nordanix.plugins.asocial.playgameservices;

/**
 * An achievement and its progress in percent: an update waiting for the achievements to load, or a loaded one.
 */
public class AchievementPendingUpdate {
	public final String mAchievementID;
	public final float mProgressPercent;

	public AchievementPendingUpdate(String achievementID, float progressPercent) {
		mAchievementID = achievementID;
		mProgressPercent = progressPercent;
	}
}
