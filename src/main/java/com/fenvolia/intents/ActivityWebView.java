/*
 * Gets a Foursquare OAuth access token and returns it to the caller with RESULT_FIRST_USER under
 * ActivityMain.AUTH_TOKEN. If a token is already stored, the activity just finishes. Otherwise a
 * WebView loads the authorize page, and any page load whose URL contains "#access_token=" yields
 * the token. Once a page finishes loading, manual options appear. The user can paste a token or
 * redirect URL, which is checked with getLastCheckinHttpResult before it is returned, or open the
 * authorize page in the device browser.
 */
package com.fenvolia.intents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.fenvolia.intents.library.R;
import com.fenvolia.web.HttpResult;

import java.util.regex.Pattern;

public class ActivityWebView extends ActivityFsIntents {
	public static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	public static final String DOWNLOAD_ID = CLIENT_ID;
	public static final String CALLBACK_URL = "http://callback.example/fsintentsregcomplete.html";
	public String accessToken;
	public ProgressDialog mProgress, mProgressToken;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		// The manual options stay hidden until the first page has finished loading.
		findViewById(R.id.layoutManualToken).setVisibility(View.GONE);
		if (getTokenFromPreferences(this) == null) {
			final WebView webview = (WebView) findViewById(R.id.webview);
			webview.getSettings().setJavaScriptEnabled(true);
			final Activity activity = this;
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					findViewById(R.id.textViewLoadingWeb).setVisibility(View.GONE);
					findViewById(R.id.layoutManualToken).setVisibility(View.VISIBLE);
					findViewById(R.id.buttonManualAccessToken).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setTitle("Access Token");
							alert.setMessage("Enter Token or registration URL here");

							// Set an EditText view to get user input
							final EditText input = new EditText(activity);
							alert.setView(input);

							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String value = input.getText().toString();
									// Accepts either the bare token or a full redirect URL; from
									// "...#access_token=AB12" only "AB12" is kept.
									String startString = "#access_token=";
									int indexOfToken = value.indexOf(startString);
									if (indexOfToken > -1) {
										value = value.substring(indexOfToken + startString.length(), value.length());
									}
									// Only uppercase letters and digits pass, so input with
									// lowercase letters or other characters is rejected without a
									// request.
									if (Pattern.matches("[0-9A-Z]+", value)) {
										// The token is stored before validation, presumably
										// because getLastCheckinHttpResult uses the stored token.
										// It is cleared again if the server answers with the auth
										// result code.
										setTokenToPreferences(activity, value);
										mProgressToken = ProgressDialog.show(activity, "Please wait", "Validating Token...", true,
												true);
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													getLastCheckinHttpResult(activity, new Action<HttpResult>() {
														@Override
														public void run(HttpResult httpResult) {
															// Null: the request failed after its retries.
															if (httpResult == null) {
																showToast(activity, "Could not validate token.");
																return;
															}
															if (httpResult.getResultCode() == HttpResult.RESULT_CODE_AUTH) {
																setTokenToPreferences(activity, null);
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		showToast(activity, "Invalid token or Registration URL");
																	}
																});
															} else {
																Intent resultIntent = new Intent();
																resultIntent.putExtra(ActivityMain.AUTH_TOKEN,
																		getTokenFromPreferences(activity));
																// Any non-null result other than the auth code
																// counts as a valid token.
																setResult(Activity.RESULT_FIRST_USER, resultIntent);
																finish();
															}
														}
													});

												} catch (Exception e) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															showToast(activity, "Could not validate token.");
														}
													});
												}
												// Runs after getLastCheckinHttpResult returns,
												// whether or not it threw.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														mProgressToken.dismiss();
													}
												});
											}
										}).start();
									} else
										showToast(activity, "Invalid token or Registration URL");
								}
							});

							alert.show();
						}
					});
					findViewById(R.id.buttonManualPage).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setTitle("Browser Opening");
							alert.setMessage("Your device's browser will now open the Authorization page. After signing in, please choose to open the resulting URL in FsIntents.");
							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://foursquare.com/oauth2/authenticate?client_id="
													+ CLIENT_ID + "&response_type=token&redirect_uri=" + CALLBACK_URL)));
									// This activity ends here; signing in then continues in the
									// external browser.
									finish();
								}
							});
							alert.show();
						}
					});
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					String startString = "#access_token=";
					int indexOfToken = url.indexOf(startString);
					if (indexOfToken > -1) {
						accessToken = url.substring(indexOfToken + startString.length(), url.length());
						setTokenToPreferences(activity, accessToken);
						Intent resultIntent = new Intent();
						resultIntent.putExtra(ActivityMain.AUTH_TOKEN, getTokenFromPreferences(activity));
						setResult(Activity.RESULT_FIRST_USER, resultIntent);
						finish();
					}
				}
			});
			// The response_type=token flow puts the token in the redirect URL's fragment, which
			// onPageStarted reads.
			webview
					.loadUrl("https://foursquare.com/oauth2/authenticate?client_id="
							+ CLIENT_ID + "&response_type=token&redirect_uri=" + CALLBACK_URL);
		} else
			finish();
	}

	@Override
	protected void getTokenFromUser() {

	}

	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
	}
}
