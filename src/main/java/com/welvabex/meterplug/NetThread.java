/*
 * Runs a background looper thread that performs HTTP GET requests on demand and posts each
 * response body back to a caller-supplied handler. A caller starts the thread, takes its handler
 * from getHandler, and sends a Message whose what is a command code, whose data bundle holds "msg"
 * and "url", and whose obj is the reply Handler. Requests are served one at a time, in arrival
 * order, on this thread through a single shared HTTP client. The reply repeats the command code in
 * what and carries the body under "response".
 */
package com.welvabex.meterplug;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;

public class NetThread extends Thread {

	private Handler handler = null;
	HttpResponse httpResponse = null;
	HttpEntity httpEntity = null;
	DefaultHttpClient mHttpClient = new DefaultHttpClient();
	BasicHttpContext mHttpContext = new BasicHttpContext();
	CookieStore mCookieStore = new BasicCookieStore();
	public NetThread() {
    	mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);	
    	
    	// Connect and read timeouts are both 3000 ms, so a stalled request ends in the catch
    	// below.
    	mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
	   	mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);		
	}
	
	public void run(){
		Looper.prepare();
		
		// The handler is created only here, after Looper.prepare, so getHandler returns null until
		// run has reached this point.
		handler = new Handler() {
			public void handleMessage(Message msg){
				NetThread.this.GetHttp(msg.what, msg.getData().getString("msg"), msg.getData().getString("url"), (Handler)msg.obj);
			}
		};
		Looper.loop();
	}
	
    public Handler getHandler() {
		return handler;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The request URL is url, a slash, then msg: url "a" with msg "b" requests "a/b".
	 */
	public void GetHttp(int cmd, String msg, String url, Handler uihandler){
		String result = "";
		InputStream is= null;
		String murl = String.format("%s/%s",url, msg);
		System.out.printf("net thread murl=[%s]\n", murl);
		try{
			HttpGet httpGet = new HttpGet(murl);
	        httpResponse = mHttpClient.execute(httpGet);
	        // Any status other than 200 leaves result as an empty string.
	        if(httpResponse.getStatusLine().getStatusCode() == 200){
	            httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	     		String temp = null;
	     		while((temp = reader.readLine()) != null)
	     		{
	     			// Lines are joined with no separator, so line breaks in the body are dropped.
	     			result +=temp;
	     		}
	        }
	    } catch(Exception e){
	    	e.printStackTrace();
	    	System.out.println("gethttp time out");
	    	// A failure yields the four-letter text "null", not a null reference.
	    	result = "null";
	    }finally{
	        try {
	        	is.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
		if(cmd == config.URL_GETVER){
			System.out.println(result);
		}
		System.out.println(result);

		Message message = new Message();
		Bundle bundle = new Bundle();
		message.what = cmd;
		bundle.putString("response", result);
		message.setData(bundle);
		// With no reply handler the result is discarded.
		if(uihandler != null)
		{
			uihandler.sendMessage(message);		
		}		
	}
}
