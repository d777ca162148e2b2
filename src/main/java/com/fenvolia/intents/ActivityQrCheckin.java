package com.fenvolia.intents;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ActivityQrCheckin extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentIntegrator integrator = new IntentIntegrator(ActivityQrCheckin.this);
		try{
			integrator.initiateScan();
		}catch(Exception e){
			// Any exception from initiateScan lands here, not only a missing scanner.
			Toast.makeText(this, "No compatible QR software found. Opening Android Market.", Toast.LENGTH_LONG).show();
			Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try{
				startActivity(it);
			}catch(ActivityNotFoundException e1){
				ActivityFsIntents.showToast(this, "No Market app. Can't download QR Software");
				// The activity finishes only when the market link cannot be opened either;
				// otherwise it stays behind the market page.
				finish();
			}		
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		try{
			// A cancelled scan gives null contents and simply finishes without a toast.
			if (scanResult != null && scanResult.getContents()!=null) {
				Intent intentCheckin = new Intent();
				String url = scanResult.getContents();
				if(url.startsWith("fsintents://checkin/"))
					intentCheckin.setData(Uri.parse(scanResult.getContents()));
				else{
					 noFsIntentsUrl();
					 // Nothing to start: an empty intent would fail and toast a second time.
					 return;
				}
				ActivityQrCheckin.this.startActivity(intentCheckin);
				finish();
			}
			else  
				finish();
		}
		catch(Exception e){
			 noFsIntentsUrl();
		}
	}
	
	private void noFsIntentsUrl(){
		ActivityFsIntents.showToast(ActivityQrCheckin.this,"No Check-in url detected");
		finish();
	}
}
