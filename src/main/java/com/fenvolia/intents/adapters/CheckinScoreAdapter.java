/*
 * Binds a CheckinScores collection to a ListView through the shared ArrayListAdapter.
 * CheckinScoreControlFactory creates a ControlCheckinScoreItem row for each CheckinScore, and all
 * list behaviour comes from the base class.
 */
package com.fenvolia.intents.adapters;

import android.app.Activity;
import android.widget.ListView;

import com.fenvolia.common.adapter.ArrayListAdapter;
import com.fenvolia.intents.controls.CheckinScoreControlFactory;
import com.fenvolia.intents.controls.ControlCheckinScoreItem;
import com.fenvolia.intents.entities.foursquare.CheckinScore;
import com.fenvolia.intents.entities.foursquare.CheckinScores;

public class CheckinScoreAdapter extends ArrayListAdapter<CheckinScores, CheckinScore, ControlCheckinScoreItem> {
    public CheckinScoreAdapter(Activity c, CheckinScores scores, CheckinScoreControlFactory controlFactory,
                               ListView listView) {
        super(c, scores, controlFactory, listView);
    }
}
