/*
 * Groups venue history by category. Once categories load without a forced download, each category
 * collects the venues that list its id, and the filled map is passed to the callback.
 */
package com.fenvolia.intents;

import android.content.Context;

import com.fenvolia.intents.ActivityFsIntents.Action;
import com.fenvolia.intents.entities.FsCategories;
import com.fenvolia.intents.entities.FsCategory;
import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.FsVenues;

import java.util.HashMap;

class VenueHistoryCategorizer implements Action<FsVenues> {
	private final Context context;
	private final Action  callback;
	private final HashMap map;

	VenueHistoryCategorizer(Context context, HashMap map,final Action callback) {
		super();
		this.context = context;
		this.map = map;
		this.callback = callback;
	}

	public void run(final FsVenues history) {
		ActivityFsIntents.getCategories(context,false, new Action<FsCategories>() {
			
			@Override
			public void run(FsCategories categories) {
				for(final FsCategory fscategory:categories){
					FsVenues currentCategoryVenues=new FsVenues();
					
					for(int i=0;i<history.size();i++){
						FsVenue histItem=history.get(i);
						if (histItem.getCategoryIds()!=null){
							if (histItem.getCategoryIds().contains(fscategory.getId())){
								currentCategoryVenues.add(histItem);
								// Matched venues are removed from the caller's history, so a venue
								// listed under categories A and B lands only under whichever comes
								// first; i-- keeps the next venue from being skipped.
								history.remove(i);
								i--;
							}
						}
					}
					// Categories with no venues get no map entry.
					if (currentCategoryVenues.size()>0)
						map.put(fscategory, currentCategoryVenues);	
				}
				callback.run(map);
			}
		});
	}
}
