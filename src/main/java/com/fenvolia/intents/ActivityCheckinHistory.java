/*
 * Shows the locally stored checkin history in a list. A long press deletes one entry, and the
 * delete-all button removes every entry on a background thread behind a progress dialog.
 */
package com.fenvolia.intents;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvolia.intents.adapters.CheckinHistoryAdapter;
import com.fenvolia.intents.entities.CheckinHistoryItem;
import com.fenvolia.intents.library.R;

import java.util.List;

public class ActivityCheckinHistory extends ActivityFsIntents {

	public ProgressDialog mProgress;

	@Override
	public void onCreateSpecific(Bundle savedInstanceState) {
		setContentView(R.layout.activity_history);

		final ListView listHistory = (ListView)findViewById(R.id.listViewHistory);
		final List<CheckinHistoryItem> history = getLocalCheckinHistory(this);
		final CheckinHistoryAdapter adapter = new CheckinHistoryAdapter(this, history);
		listHistory.setAdapter(adapter);
		
		listHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Takes the adapter from the parent view; it is the same one set on the list
				// above.
				CheckinHistoryAdapter adapter = (CheckinHistoryAdapter) parent.getAdapter();
				adapter.deleteItem(position);
				// Returning true consumes the long press, so no normal click follows.
				return true;
			}
			
		});
		
		findViewById(R.id.buttonDeleteAllHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog can be cancelled, and it is kept in the field so the runnable on the
				// UI thread can dismiss it.
				mProgress = ProgressDialog.show(me, "Please wait", "Deleting all items...", true,true);
				Thread t = new Thread() {
		    	    public void run() {
		    	        // The deletion runs off the UI thread, and dismissal is posted back with
		    	        // runOnUiThread because dialogs must be changed on the UI thread.
		    	        adapter.deleteAllItems();
		        		runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgress.dismiss();
							}
		        		});
	        		}
		    	};
		    	t.start();
			}
		});
		

	}
}
