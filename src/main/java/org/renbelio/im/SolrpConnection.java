package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP access to the Solr search server of the content search.
 */
public class SolrpConnection
{
	/**
	 * GETs baseUrl + params ("?q=...&wt=json...") and returns the JSON body. The spaces params may
	 * hold (e.g. "sort=score desc", "[a TO b]") are escaped. Returns null on any failure or a status
	 * other than 200.
	 */
	public static JSONObject httpGet(String baseUrl, String params)
	{
		LoggerI log = Log5jImp.getInstance();
		// A new client per call, closed in the outer finally.
		CloseableHttpClient lvClient = HttpClients.createDefault();
		try
		{
			// Only spaces are escaped, e.g. "sort=score desc" becomes "sort=score%20desc"; any
			// other reserved character must come encoded by the caller.
			HttpGet lvRequest = new HttpGet(baseUrl + params.replace(" ", "%20"));
			CloseableHttpResponse lvResponse = lvClient.execute(lvRequest);
			try
			{
				// The body is read before the status check, so the entity is fully consumed either
				// way.
				String lvBody = EntityUtils.toString(lvResponse.getEntity(), "UTF-8");
				if (lvResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					log.error("SolrpConnection::httpGet status [%s]", lvResponse.getStatusLine().toString());
					return null;
				}
				// A body that is not a JSON object throws and gives null through the catch.
				return new JSONObject(lvBody);
			}
			finally
			{
				// Closed on every path, including a non-200 status and a parse failure.
				lvResponse.close();
			}
		}
		catch (Exception e)
		{
			log.exception(e, "SolrpConnection::httpGet EXCEPTION");
			return null;
		}
		finally
		{
			try
			{
				// A failed close is ignored so the result already chosen stands.
				lvClient.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
