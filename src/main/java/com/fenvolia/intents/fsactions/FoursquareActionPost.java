/*
 * Sends the request as a POST on a new background thread and hands the result, or null after an
 * exception, to the callback through a UIHandler rather than calling it on the worker thread. The
 * worker thread does the retries and waits, so the calling thread is not blocked.
 */
package com.fenvolia.intents.fsactions;

import com.fenvolia.common.UIHandler;
import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.ServiceCheckin;
import com.fenvolia.intents.library.R;
import com.fenvolia.web.HttpRequest;
import com.fenvolia.web.HttpResult;

import java.util.List;

import org.apache.http.NameValuePair;

public abstract class FoursquareActionPost extends FoursquareAction{


	@Override
	protected void makeHttpRequest(final HttpRequest req, final String url,
			final List<NameValuePair> data, int nrRetries, int secondsBetweenRetries, final HttpRequest.HttpRequestRetryAction actionForRetries, final ActivityFsIntents.Action<HttpResult> callback) throws Exception {
    	final UIHandler handler = new UIHandler();
		new Thread(){
			public void run() {
				try {
					// sendPost gets its own values of 10 and 15 instead of nrRetries and
					// secondsBetweenRetries, plus the test-mode preference and the retry notifier.
					final HttpResult res = req.sendPost(getUrl(), data, 10, 15, ActivityFsIntents.getScreenPreferenceBoolean(activity, R.string.settings_test_mode, false), actionForRetries);
					handler.post(new Runnable(){

						@Override
						public void run() {
							callback.run(res);
						}});
				} catch (Exception e) {
					ServiceCheckin.notifyException(activity, e);
					handler.post(new Runnable(){

						@Override
						public void run() {
							callback.run(null);
						}});
				}
			}
		}.start();
	}

}
