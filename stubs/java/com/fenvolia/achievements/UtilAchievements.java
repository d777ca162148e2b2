// Stand-in for the maker's achievements library (com.fenvolia.achievements), a games sign-in service this project lacks.
package com.fenvolia.achievements;

import android.content.Context;

import com.fenvolia.common.action.Action;

/**
 * Achievements of the signed-in player. No player can sign in here, so there are no scores and
 * nothing is unlocked or submitted.
 */
public class UtilAchievements {

	/**
	 * How many of the achievements the player has unlocked.
	 */
	public static class TotalAchievementScore {
		public int unlocked;
		public int total;
	}

	/**
	 * Hands null to the action: there is no signed-in player.
	 */
	public static void getScores(Context context, Action<TotalAchievementScore> action) {
		action.run(null);
	}

	/**
	 * Does nothing without a signed-in player.
	 */
	public static void submitCurrentScoresToLeaderboards(Context context, TotalAchievementScore score) {
	}

	/**
	 * Does nothing without a signed-in player.
	 */
	public static void unlockAchievement(Context context, int achievementResId) {
	}
}
