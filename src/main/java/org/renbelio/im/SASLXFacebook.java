package org.renbelio.im;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

/**
 * The SASL mechanism X-FACEBOOK-PLATFORM of Facebook's XMPP chat. Smack calls
 * authenticate(username, host, password) with the application's API key as username and the access
 * token as password. The client opens with an empty auth; the server's challenge carries method and
 * nonce, which the client sends back with access_token, api_key, call_id and v=1.0, URL-encoded.
 */
public class SASLXFacebook extends SASLMechanism
{
	private static final String NAME = "X-FACEBOOK-PLATFORM";

	/**
	 * Empty until authenticate sets them.
	 */
	private String apiKey = "";
	private String accessToken = "";

	public SASLXFacebook(SASLAuthentication saslAuthentication)
	{
		super(saslAuthentication);
	}

	@Override
	protected String getName()
	{
		return NAME;
	}

	@Override
	public void authenticate(String apiKey, String host, String accessToken)
	{
		this.apiKey = apiKey;
		this.accessToken = accessToken;
		// hostname is the field inherited from SASLMechanism.
		this.hostname = host;
		// The first auth has empty content; the token and key travel only in the answer to the
		// challenge.
		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	@Override
	public void challengeReceived(String challenge)
	{
		// The current time in milliseconds serves as call_id, a new value for each answer.
		getSASLAuthentication().send(new Response(getResponse(challenge, System.currentTimeMillis())));
	}

	/**
	 * The Base64 answer to a Base64 challenge "version=1&method=...&nonce=...".
	 */
	private String getResponse(String challenge, long callId)
	{
		Map<String, String> lvParams = new HashMap<String, String>();
		try
		{
			String lvDecoded = new String(Base64.decode(challenge), "UTF-8");
			for (String lvPair : lvDecoded.split("&"))
			{
				// The limit of 2 keeps any '=' inside the value, e.g. "nonce=ab=c" gives "ab=c"; a
				// pair without '=' is ignored.
				String[] lvKeyValue = lvPair.split("=", 2);
				if (lvKeyValue.length == 2)
				{
					lvParams.put(lvKeyValue[0], URLDecoder.decode(lvKeyValue[1], "UTF-8"));
				}
			}
			String lvResponse = "method=" + URLEncoder.encode(String.valueOf(lvParams.get("method")), "UTF-8")
					+ "&nonce=" + URLEncoder.encode(String.valueOf(lvParams.get("nonce")), "UTF-8")
					+ "&access_token=" + URLEncoder.encode(accessToken, "UTF-8")
					+ "&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
					+ "&call_id=" + callId
					+ "&v=" + URLEncoder.encode("1.0", "UTF-8");
			// DONT_BREAK_LINES keeps the Base64 on one line, with no line break every 76
			// characters.
			return Base64.encodeBytes(lvResponse.getBytes("UTF-8"), Base64.DONT_BREAK_LINES);
		}
		catch (UnsupportedEncodingException e)
		{
			// Every JVM must support UTF-8, so this branch is not reached in practice.
			return "";
		}
	}
}
