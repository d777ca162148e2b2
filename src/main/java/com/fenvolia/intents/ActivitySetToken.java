/*
 * Takes an access token from the launch intent's data, either the text after "#access_token=" or
 * the whole string, checks that it holds only digits and uppercase letters, and stores it. A
 * background thread then requests the last check-in to validate the token. An auth failure clears
 * the stored token and shows a toast, any other response opens ActivityMain, and a null result or
 * an exception shows a toast saying validation failed. Every path after the regex check finishes
 * this activity.
 */
package com.fenvolia.intents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.fenvolia.web.HttpResult;

import java.util.regex.Pattern;

public class ActivitySetToken extends Activity {
	public ProgressDialog mProgress;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActivitySetToken ctx = this;
		Intent launchIntent = this.getIntent();
		if(launchIntent==null || launchIntent.getData()==null || launchIntent.getData().getScheme()==null){
			ActivityFsIntents.showToast(this,"Invalid token or Registration URL");
			return;
		}
		
		String token;
		mProgress = ProgressDialog.show(this, "Please wait", "Validating Token...", true, true);
		String value = launchIntent.getDataString();
		String fragment = "#access_token=";
		// Example: a data string ending in "#access_token=AB12" gives the token "AB12".
		int startPos = value.indexOf(fragment);
		if(startPos>-1){
			token = value.substring(startPos + fragment.length(), value.length());
		}
		else{
			token = value;
		}

		// Lowercase letters, symbols and an empty token all fail this check.
		if(!Pattern.matches("[0-9A-Z]+", token)){
			ActivityFsIntents.showToast(this,"Invalid token or Registration URL");
			mProgress.dismiss();
			finish();
			return;
		}
		
		// Stored before validation; the auth-failure branch below clears it again.
		ActivityFsIntents.setTokenToPreferences(ActivitySetToken.this,token);

		// The network request runs off the UI thread. The auth and exception branches post their
		// toasts back with runOnUiThread.
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					ActivityFsIntents.getLastCheckinHttpResult(ctx, new ActivityFsIntents.Action<HttpResult>() {

						@Override
						public void run(HttpResult httpResult) {
							// Null: the request failed after its retries.
							if(httpResult==null){
								ActivityFsIntents.showToast(ctx, "Could not validate token.");
								ActivitySetToken.this.finish();
								return;
							}
							if(httpResult.getResultCode()==HttpResult.RESULT_CODE_AUTH){
								ActivityFsIntents.setTokenToPreferences(ctx, null);
								ActivitySetToken.this.runOnUiThread(new Runnable(){

									@Override
									public void run() {
										ActivityFsIntents.showToast(ctx, "Invalid token or Registration URL");								
									}
									
								});
								ActivitySetToken.this.finish();
							}	
							else{
								Intent mainActivityIntent = new Intent(ctx, ActivityMain.class);
								ActivitySetToken.this.startActivity(mainActivityIntent);
								ActivitySetToken.this.finish();
							}
								
						}

					});
				} catch (Exception e) {
					ActivitySetToken.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							ActivityFsIntents.showToast(ctx, "Could not validate token.");
						}
						
					});
					ActivitySetToken.this.finish();
				}
			}}).start();

	}
}
