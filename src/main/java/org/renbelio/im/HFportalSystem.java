/*
 * Posts a reply for a social item as a form to a fixed HTTPS endpoint, using Basic authentication
 * built from Config.hfSystemUser and Config.hfSystemPass. Each call makes its own HttpClient and
 * shuts down its connection manager in finally, so no client state is kept between calls. The
 * outcome is only logged: the status code on success, or the IOException; nothing is returned to
 * the caller.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HFportalSystem 
{
	/**
	 * Runtime exceptions are not caught here. They reach the caller after the finally block has
	 * shut the client down.
	 */
	static void sendSocialItemReply(String email,  String subject, String body,String format)
	{
		
		LoggerI log = Log5jImp.getInstance();
		
		HttpClient httpclient = new DefaultHttpClient();
        try 
        {
        	String lvUserPass = Config.hfSystemUser + ":" + Config.hfSystemPass;
		 	
		 	// Basic credentials are user:password as UTF-8 bytes, then Base64, e.g. user a and
		 	// password b give a:b, encoded as YTpi.
		 	final String encoding = new String(Base64.encodeBase64(StringUtils.getBytesUtf8(lvUserPass)));

            // The endpoint address is fixed in code; HTTPS keeps the Basic credentials from being
            // read on the way.
            HttpPost httppost = new HttpPost("https://10.10.110.21/renbelio/applications/faceIt/messages");
            
            httppost.setHeader("Authorization", "Basic " + encoding);
            
                       
            // The capacity 1 is only an initial size; the list grows to hold the four fields,
            // which are form-encoded in this order.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("subject", subject));
            nameValuePairs.add(new BasicNameValuePair("format", format));
            nameValuePairs.add(new BasicNameValuePair("body", body));
            
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            
            // Only the status code is logged, so a non-success reply from the endpoint still ends
            // the call normally.
            log.debug("sendSocialItemReply to RenbeLio System: [%d] ",response.getStatusLine().getStatusCode());
           
            
        } catch (IOException e) 
        {
        	log.exception(e, "sendSocialItemReply:  IOException");
        } 
        
        finally
        {

		    // When HttpClient instance is no longer needed,
		    // shut down the connection manager to ensure
		    // immediate deallocation of all system resources
		    httpclient.getConnectionManager().shutdown();
		}       
       
		
	}
	

}
