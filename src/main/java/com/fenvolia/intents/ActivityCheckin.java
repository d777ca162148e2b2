/*
 * Handles a checkin link: when the launching intent's data uses the fsintents scheme, it runs an
 * IntentCheckinTasker checkin built from that intent and closes. For any other intent, finish is
 * not called here.
 */
package com.fenvolia.intents;

import android.content.Intent;
import android.os.Bundle;

import com.fenvolia.intents.entities.IntentCheckinTasker;

public class ActivityCheckin extends ActivityFsIntents {

	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		Intent intent =	getIntent();
		if (intent!=null && intent.getData()!=null && intent.getData().getScheme()!=null && intent.getData().getScheme().equals("fsintents")){
			new IntentCheckinTasker(this,intent).checkin();
			finish();
		}
	}

}
