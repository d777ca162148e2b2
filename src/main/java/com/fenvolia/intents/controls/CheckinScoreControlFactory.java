/*
 * Creates a ControlCheckinScoreItem row for one CheckinScore. It passes along the activity and the
 * adapter, so CheckinScoreAdapter can build its rows through the shared ArrayListAdapter.
 */
package com.fenvolia.intents.controls;

import android.app.Activity;

import com.fenvolia.common.adapter.IArrayListAdapter;
import com.fenvolia.common.control.ArrayListAdapterControlFactory;
import com.fenvolia.intents.entities.foursquare.CheckinScore;
import com.fenvolia.intents.entities.foursquare.CheckinScores;

public class CheckinScoreControlFactory implements ArrayListAdapterControlFactory<ControlCheckinScoreItem, CheckinScore, CheckinScores> {
    @Override
    public ControlCheckinScoreItem create(Activity context, CheckinScore item, IArrayListAdapter<CheckinScores, CheckinScore> adapter) {
        return new ControlCheckinScoreItem(context, item, adapter);
    }
}
