/*
 * Sends the request as a GET on the calling thread and passes the result straight to the callback,
 * ignoring the url argument and the retry arguments in favour of getUrl().
 */
package com.fenvolia.intents.fsactions;

import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.web.HttpRequest;
import com.fenvolia.web.HttpResult;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;

public abstract class FoursquareActionGet extends FoursquareAction{



	@Override
	protected void makeHttpRequest(final HttpRequest req, final String url,
			final List<NameValuePair> data, int nrRetries, int secondsBetweenRetries, HttpRequest.HttpRequestRetryAction actionForRetries, ActivityFsIntents.Action<HttpResult> callback) throws InterruptedException, ParseException, IOException {
		callback.run(req.sendGet(getUrl(), data));
	}

}
