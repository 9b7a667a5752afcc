/*
 * Immutable pair of a callback number and a callback URL, both set once in the constructor and
 * read through getters.
 */
package org.renbelio.im;

public class CallbackRequest {
	private String callbackNumber;
	private String callbackURL;
	
	public CallbackRequest(String callbackNumber, String callbackURL)
	{
		this.callbackNumber = callbackNumber;
		this.callbackURL = callbackURL;
	}

	public String getCallbackNumber() {
		return callbackNumber;
	}

	public String getCallbackURL() {
		return callbackURL;
	}
}
