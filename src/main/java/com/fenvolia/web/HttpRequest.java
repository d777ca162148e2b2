/*
 * Wraps a shared Apache HttpClient to send form posts and query-string gets, adding a "v" version
 * parameter to every post and get, and wraps response bodies in HttpResult. The retrying overloads
 * hand a per-attempt callable to ActivityFsIntents.tryToRun, which calls back into the
 * single-attempt methods. Those methods store the current request, response and body text in
 * instance fields, so abort() can cancel whichever request is in flight. Because of these fields
 * and the single cookie store, one instance is meant for one request at a time. getHttpStream
 * bypasses the client and opens a plain HttpURLConnection.
 */
package com.fenvolia.web;

import com.fenvolia.intents.ActivityFsIntents;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;


import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpRequest {
	/**
	 * Last response and current post and get requests, kept as fields so abort() can reach the
	 * in-flight request; each new send overwrites them.
	 */
	HttpResponse response = null;
	HttpPost httpPost = null;
	HttpGet httpGet = null;
	DefaultHttpClient httpClient;
	HttpContext localContext;
	/**
	 * Body text of the last response; sendGet does not reset it, so it can carry over from an
	 * earlier call.
	 */
	private String ret;
	
	/**
	 * Connection and socket-read timeouts are both 10000 ms. When the flag is true, a second
	 * client is built over a single-connection manager whose registry holds only the https scheme
	 * on port 443, reusing the first client's params.
	 */
	public HttpRequest(boolean allowAllHostnames)
    {
		HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, 10000);
		HttpConnectionParams.setSoTimeout(myParams, 10000);
		DefaultHttpClient client = new DefaultHttpClient(myParams);		
        localContext = new BasicHttpContext();
        if (allowAllHostnames) {
	        SchemeRegistry registry = new SchemeRegistry(); 
	        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            registry.register(new Scheme("https", socketFactory, 443));
            SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
            
            httpClient = new DefaultHttpClient(mgr, client.getParams());

        }else {
			httpClient = client;
		}

    }
    
    /**
     * Drops all cookies held by the client, such as session cookies kept between calls.
     */
    public void clearCookies()
    {
        httpClient.getCookieStore().clear();
    }
    
    /**
     * Aborts the stored post and get if they exist, so a call blocked in execute on another thread
     * fails; any error while aborting is only printed.
     */
    public void abort()
    {
        try
        {
            if (httpPost != null)
            {
                System.out.println("Abort.");
                httpPost.abort();
            }
            if (httpGet != null)
                httpGet.abort();
        }
        catch (Exception e)
        {
            System.out.println("Foursquare Intents"+e);
        }
    }
	
    /**
     * Callback for the retrying senders, called before each repeat attempt with that attempt's
     * index and the configured retry count.
     */
    public interface HttpRequestRetryAction{
    	public void doAction(int currentCount, int totalCount);
    }
	/**
	 * The delay is passed in milliseconds, so 3 seconds becomes 3000. A null body from the last
	 * attempt yields null instead of an HttpResult.
	 */
	public HttpResult sendPost(final String url, final List<NameValuePair> data, final int nrRetries, final int secondsToWaitBetweenRetries, final boolean fake, final HttpRequestRetryAction actionForRetries) throws Exception {
		String result = ActivityFsIntents.tryToRun(new ActivityFsIntents.Callable<Integer, String>() {

			@Override
			public String call(Integer item) throws Exception {
        		// An index of 0 gets no callback; only later indexes reach actionForRetries, so it
        		// must be non-null whenever retries can happen.
        		if (item>0) {
        			actionForRetries.doAction(item, nrRetries);
        		}
				// A copy per attempt, so each attempt adds its own version pair.
				return sendPost(url, new ArrayList<NameValuePair>(data), null, fake);
			}
		}, nrRetries, secondsToWaitBetweenRetries*1000);
		return (result==null)?null:new HttpResult(result);
	}
	/**
	 * Posts data as a URL-encoded form, or returns the canned text when fake is true, and returns
	 * the body or null. It appends the "v" pair to the caller's list, so that list must be
	 * mutable.
	 */
	public String sendPost(String url, List<NameValuePair> data, String type, boolean fake) throws ParseException, IOException{
        ret = null;
        // API version parameter
        data.add(new BasicNameValuePair("v", "20140204"));
        // make sure the cookies are set correctly
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);

        httpPost = new HttpPost(url);
        response = null;
        UrlEncodedFormEntity entity = null;
        httpPost.setHeader(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/535.1 (KHTML, like Gecko) Chrome/13.0.782.215 Safari/535.1");
        httpPost.setHeader(
                "Accept",
                "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        // A caller-given type replaces the form content type only in the header; the body is still
        // built as a URL-encoded form.
        if (type != null)
        {
            httpPost.setHeader("Content-Type", type);
        }
        else
        {
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        // If the encoding is unsupported, the entity stays null and the post is sent with no body.
        try {
            entity = new UrlEncodedFormEntity(data);
        } catch (UnsupportedEncodingException e) {
        }
        httpPost.setEntity(entity);
        // In fake mode no request is sent and response stays null, so ret keeps the canned text
        // instead of being replaced below.
        if (fake) {
			// canned check-in response returned instead of sending the request
			ret = "{\"meta\":{\"code\":200},\"notifications\":[{\"type\":\"notificationTray\",\"item\":{\"unreadCount\":0}}],\"response\":{\"checkin\":{\"id\":\"52f0d42e498e8d8f05f1e872\",\"createdAt\":1391514670,\"type\":\"checkin\",\"shout\":\"#FsIntents\",\"timeZoneOffset\":0,\"user\":{\"id\":\"1756285\",\"firstName\":\"Alex\",\"lastName\":\"Doe\",\"gender\":\"male\",\"relationship\":\"self\",\"photo\":{\"prefix\":\"https:\\/\\/irs1.4sqi.net\\/img\\/user\\/\",\"suffix\":\"\\/UMB4J3WBBBZ0XALW.jpg\"}},\"venue\":{\"id\":\"4ec2265077c885a64f79f442\",\"name\":\"Fake Location\",\"contact\":{},\"location\":{\"lat\":98.54,\"lng\":-19.2342361331176,\"distance\":289,\"cc\":\"US\",\"city\":\"BLABLA land\",\"country\":\"Zambia\"},\"categories\":[{\"id\":\"4bf58dd8d48988d174941735\",\"name\":\"Coworking Space\",\"pluralName\":\"Coworking Spaces\",\"shortName\":\"Coworking Space\",\"icon\":{\"prefix\":\"https:\\/\\/ss1.4sqi.net\\/img\\/categories_v2\\/building\\/office_coworkingspace_\",\"suffix\":\".png\"},\"primary\":true}],\"verified\":false,\"stats\":{\"checkinsCount\":76,\"usersCount\":12,\"tipCount\":0},\"specials\":{\"count\":0},\"reasons\":{\"count\":1,\"items\":[{\"summary\":\"You're here! +7 points\",\"type\":\"general\",\"reasonName\":\"hereNowReason\",\"target\":{\"type\":\"navigation\",\"object\":{\"id\":\"52f0d42e498e8d8f05f1e875\",\"type\":\"checkinDetail\",\"target\":{\"type\":\"path\",\"url\":\"\\/checkins\\/52f0d42e498e8d8f05f1e872\"},\"ignorable\":false}}}]}},\"source\":{\"name\":\"FsIntents\",\"url\":\"http:\\/\\/downloads.example\\/fsintentswelcome.html\"},\"distance\":0,\"photos\":{\"count\":0,\"items\":[]},\"posts\":{\"count\":0,\"textCount\":0},\"replies\":{\"count\":0},\"likes\":{\"count\":0,\"groups\":[]},\"like\":false,\"comments\":{\"count\":0,\"items\":[]},\"score\":{\"total\":7,\"scores\":[{\"icon\":\"https:\\/\\/foursquare.com\\/img\\/points\\/discovery-venue3.png\",\"message\":\"Your first check-in at Fake Location!\",\"points\":5},{\"icon\":\"https:\\/\\/foursquare.com\\/img\\/points\\/discovery-venue3.png\",\"message\":\"First of your friends to check in here.\",\"points\":2}]}},\"notifications\":[{\"type\":\"message\",\"item\":{\"message\":\"It's your first check-in here!\",\"entities\":[]},\"alert\":false},{\"type\":\"insights\",\"item\":{\"insights\":{\"count\":1,\"items\":[{\"type\":\"pointsReward\",\"image\":\"https:\\/\\/foursquare.com\\/img\\/points\\/discovery-venue3.png\",\"title\":\"Your first check-in at Fake Location!\",\"shareable\":false,\"points\":{\"image\":{\"prefix\":\"https:\\/\\/foursquare.com\\/img\\/points\\/discovery-venue3_\",\"sizes\":[44,60,120],\"name\":\".png\"},\"message\":\"Your first check-in at Fake Location!\",\"points\":5}}]}},\"alert\":true},{\"type\":\"leaderboard\",\"item\":{\"leaderboard\":[{\"user\":{\"id\":\"23397227\",\"firstName\":\"Sam\",\"lastName\":\"Roe\",\"gender\":\"male\",\"relationship\":\"friend\",\"photo\":{\"prefix\":\"https:\\/\\/irs1.4sqi.net\\/img\\/user\\/\",\"suffix\":\"\\/PEQCJSER5GFNKY5H.jpg\"}},\"scores\":{\"recent\":39,\"max\":161,\"checkinsCount\":12},\"rank\":8},{\"user\":{\"id\":\"1756285\",\"firstName\":\"Alex\",\"lastName\":\"Doe\",\"gender\":\"male\",\"relationship\":\"self\",\"photo\":{\"prefix\":\"https:\\/\\/irs1.4sqi.net\\/img\\/user\\/\",\"suffix\":\"\\/UMB4J3WBBBZ0XALW.jpg\"}},\"scores\":{\"recent\":38,\"max\":165,\"checkinsCount\":13},\"rank\":9},{\"user\":{\"id\":\"2366233\",\"firstName\":\"Chris\",\"lastName\":\"Poe\",\"gender\":\"male\",\"relationship\":\"friend\",\"photo\":{\"prefix\":\"https:\\/\\/irs1.4sqi.net\\/img\\/user\\/\",\"suffix\":\"\\/JHJWZIP55XQENNJF.jpg\"}},\"scores\":{\"recent\":20,\"max\":167,\"checkinsCount\":2},\"rank\":10}],\"message\":\"After that last check-in, you're closing the gap with Sam!\"},\"alert\":false}],\"notificationsOrder\":[\"special\",\"score\",\"leaderboard\",\"replies\"]}}";
		} else {
	        response = httpClient.execute(httpPost, localContext);
		}
        if (response != null)
        {
            ret = EntityUtils.toString(response.getEntity());
        }
        return ret;
    }

	/**
	 * Each attempt reuses the same data list, which the single-attempt sendGet appends to. A
	 * result whose body is null is turned into null, so callers see either a body or null.
	 */
	public HttpResult sendGet(final String url, final List<NameValuePair> data, final int nrRetries, final int secondsToWaitBetweenRetries, final HttpRequestRetryAction actionForRetries) throws Exception {
		HttpResult result = ActivityFsIntents.tryToRun(new ActivityFsIntents.Callable<Integer, HttpResult>() {

			@Override
			public HttpResult call(Integer item) throws Exception {
        		if (item>0) {
        			actionForRetries.doAction(item, nrRetries);
        		}
				return sendGet(url, data);
			}
		}, nrRetries, secondsToWaitBetweenRetries*1000);
		return (result==null||result.getResult()==null)?null:result;
	}
	/**
	 * Same retry path as above, but for a URL that already carries its query string.
	 */
	public HttpResult sendGet(final String url, final int nrRetries, final int secondsToWaitBetweenRetries, final HttpRequestRetryAction actionForRetries) throws Exception {
		HttpResult result = ActivityFsIntents.tryToRun(new ActivityFsIntents.Callable<Integer, HttpResult>() {

			@Override
			public HttpResult call(Integer item) throws Exception {
        		if (item>0) {
        			actionForRetries.doAction(item, nrRetries);
        		}
				return sendGet(url);
			}
		}, nrRetries, secondsToWaitBetweenRetries*1000);
		return (result==null||result.getResult()==null)?null:result;
	}
	public HttpResult sendGet(String url)  throws ParseException, IOException{
		return sendGet(url, null);
	}
	/**
	 * Turns parse and I/O failures into an HttpResult with a null body, whose success flag is
	 * false; other exceptions still propagate.
	 */
	public HttpResult sendGetNoExceptions(String url) {
		try {
			return sendGet(url, null);
		} catch (ParseException e1) {
		} catch (IOException e1) {
		}
		return new HttpResult(null);
	}
	/**
	 * A null list is replaced by a new one, so the "v" pair is always added.
	 */
	public HttpResult sendGet(String url, List<NameValuePair> data) throws ParseException, IOException {
		if(data==null){
		    	data = new ArrayList<NameValuePair>();
     	}
         data.add(new BasicNameValuePair("v", "20140204"));
    	if (data != null) {
    		url += (url.contains("?")?"&":"?") + URLEncodedUtils.format(data, "UTF-8");
		}
        httpGet = new HttpGet(url);
        // Executes without localContext, unlike sendPost.
        response = httpClient.execute(httpGet);
        if (response != null)
        {
            ret = EntityUtils.toString(response.getEntity());
        }
        HttpResult res = new HttpResult(ret);
        // Retries is reset to 0 here whatever attempt produced this result.
        res.setRetries(0);
        return res;
    }
    /**
     * Returns the body stream only for a 200 status and null for any other status; the caller must
     * close the stream.
     */
    public InputStream getHttpStream(String urlString) throws IOException 
    {
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        // Non-HTTP URLs, such as file URLs, are rejected before connecting.
        if (!(conn instanceof HttpURLConnection))                     
            throw new IOException("Not an HTTP connection");

        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();                 
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();                                 
            }                     
       }
       catch (Exception ex)
       {
           throw new IOException("Error connecting");            
       }
       return in;     
   }

}
