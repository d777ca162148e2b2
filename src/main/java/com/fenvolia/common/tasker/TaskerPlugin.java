package com.fenvolia.common.tasker;

import android.content.Intent;
import android.os.Bundle;

/**
 * Tasker's extensions to the Locale plug-in protocol that this library uses: variables handed
 * back to Tasker, and the data an event plug-in passes from its query request to the query.
 */
public class TaskerPlugin {
	private static final String BASE_KEY = "net.dinglisch.android.tasker";
	private static final String EXTRAS_PREFIX = BASE_KEY + ".extras.";
	/** Result extra holding the variables (names with their "%") a plug-in sets. */
	public static final String EXTRA_VARIABLES_BUNDLE = EXTRAS_PREFIX + "VARIABLES";

	/**
	 * Hands the variables to Tasker in the extras of a plug-in's result.
	 */
	public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
		resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, variables);
	}

	public static class Event {
		/** Key of the message ID inside the pass-through data. */
		public static final String PASS_THROUGH_BUNDLE_MESSAGE_ID_KEY = BASE_KEY + ".MESSAGE_ID";
		/** Extra of the REQUEST_QUERY intent that Tasker hands back with the QUERY_CONDITION. */
		public static final String EXTRA_REQUEST_QUERY_PASS_THROUGH_DATA = EXTRAS_PREFIX + "PASS_THROUGH_DATA";

		/**
		 * The data the plug-in passed with its query request; null when there is none.
		 */
		public static Bundle retrievePassThroughData(Intent queryConditionIntent) {
			return queryConditionIntent.getBundleExtra(EXTRA_REQUEST_QUERY_PASS_THROUGH_DATA);
		}

		/**
		 * The message ID the plug-in passed with its query request; -1 when there is none.
		 */
		public static int retrievePassThroughMessageID(Intent queryConditionIntent) {
			Bundle passThroughData = retrievePassThroughData(queryConditionIntent);
			if (passThroughData == null)
				return -1;
			return passThroughData.getInt(PASS_THROUGH_BUNDLE_MESSAGE_ID_KEY, -1);
		}
	}
}
