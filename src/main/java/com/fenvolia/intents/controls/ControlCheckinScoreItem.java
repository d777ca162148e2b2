/*
 * Renders one check-in score row: the message, a points label with a leading plus sign, and an
 * icon fetched through the image cache. The base ArrayListAdapterControl inflates the layout named
 * by getLayoutResId and holds the item and its adapter. This class fills the views and exposes the
 * item.
 */
package com.fenvolia.intents.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvolia.common.adapter.IArrayListAdapter;
import com.fenvolia.common.control.ArrayListAdapterControl;
import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.entities.foursquare.CheckinScore;
import com.fenvolia.intents.entities.foursquare.CheckinScores;
import com.fenvolia.intents.library.R;

public class ControlCheckinScoreItem extends ArrayListAdapterControl<CheckinScore, CheckinScores, ControlCheckinScoreItem> {

    public ControlCheckinScoreItem(Activity context, CheckinScore item, IArrayListAdapter<CheckinScores, CheckinScore> adapter) {
        super(context, item, adapter);
    }

    @Override
    public void populateControl(CheckinScore item) {
        // A null score leaves the inflated row unfilled.
        if (item != null) {
            TextView message = (TextView) findViewById(R.id.textViewCheckinMessage);
            message.setText(item.getMessage());

            final ImageView iconView = (ImageView) findViewById(R.id.imageViewCheckinIcon);
            // The icon loads asynchronously. getCacheImage hands back a local file path, which is
            // decoded and set on the ImageView captured before the call.
            ActivityFsIntents.getCacheImage(context, item.getIcon(), new ActivityFsIntents.Action<String>() {
                @Override
                public void run(String iconPath) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(iconPath);
                    iconView.setImageBitmap(myBitmap);
                }
            });

            TextView points = (TextView) findViewById(R.id.textViewCheckinPoints);
            // Points are shown with a leading plus, so 5 becomes "+5".
            points.setText("+" + item.getPoints());
        }
    }

    @Override
    public CheckinScore getItem() {
        return item;
    }

    @Override
    public void setItem(CheckinScore item) {
        this.item = item;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_checkin_row;
    }
}
