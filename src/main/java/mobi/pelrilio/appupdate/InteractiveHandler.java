/*
 * Fetches a text response over HTTP GET using Apache HttpClient with 3-second timeouts.
 * repeatGetData retries that fetch recursively while the failure is a socket or connection
 * timeout. Connections are aborted and shut down after every attempt.
 */
package mobi.pelrilio.appupdate;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class InteractiveHandler {
	
	/**
	 * 3000 ms, applied to both the connect timeout and the socket read timeout.
	 */
	private static final int TIME_OUT = 3 * 1000;
	
	protected static String HandlerByHttpGetRequest(Context context,String url, String code) throws Exception {
		HttpGet httpGet=null;
		HttpParams httpParams=null;
		HttpClient httpClient=null;
		HttpResponse httpResponse=null;
		String temp="";
		try {
			// When the network is unavailable, the result is the string form of
			// CommonUtils.UNAVAILABLE_NETWORK rather than response data.
			if(CommonUtils.networkIsAvaiable(context)){
				// url is a format string. For example, "host/check?c=%s" with code "x" becomes
				// "host/check?c=x".
				url = String.format(url, code);
				httpGet = new HttpGet(url);
				httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
				HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpGet);
				// Any status other than 200 leaves temp as the empty string.
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					temp = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
				}
			}else{
				// no network available
				temp=String.valueOf(CommonUtils.UNAVAILABLE_NETWORK);
			}
		}catch (Exception e) {
			throw e;
		}finally{
			url=null;
			code=null;
			// Runs even when an exception is rethrown, so the request and connection manager are
			// always released.
			if(httpGet!=null && !httpGet.isAborted()){
				httpGet.abort();
			}
			httpGet=null;
			httpParams = null;
			if(httpClient!=null){
				httpClient.getConnectionManager().shutdown();
			}
			httpClient = null;
			httpResponse=null;
		}
		return temp;
	}
	
	/**
	 * Makes an attempt only when code is a socket or connection timeout, so the first call must
	 * pass one of those codes. Only args[0] is sent as the request code.
	 */
	protected static String repeatGetData(Context context, String url, int code, int count, String temp, String... args) {
		// retry only after a timeout
		if (code == CommonUtils.SOCKET_TIMEOUT_EXCEPTION || code == CommonUtils.CONNECTION_TIMEOUT_EXCEPTION) {
			// Counting is checked before the decrement. With count 1, a first timeout recurses
			// with 0, a second recurses with -1 and stops, giving two attempts. A non-timeout
			// failure returns temp unchanged.
			if (count >= 0) {
				count--;
				try {
					temp = HandlerByHttpGetRequest(context,url,args[0]);
				} catch (Exception ex) {
					code = CommonUtils.setExceptionFlag(ex);
					temp = repeatGetData(context, url, code, count, temp, args);
				}
			}
		}
		return temp;
	}
}
