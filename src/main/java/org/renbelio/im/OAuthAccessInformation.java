/*
 * Mutable bean holding access credentials and polling state for one profile, with a getter and
 * setter for each field. Last-check, last-comment and last-direct-message markers start at -1. The
 * int flags start at 0, except facebookFanPageDirectMessages, which starts at 1. The age value
 * starts at 30 and source starts at a fixed label.
 */
package org.renbelio.im;

public class OAuthAccessInformation {
	private String accessToken = null;
	private String accessTokenSecret = null;
	private Long profileId;
	private String fbHandleName = null;
	
	
	/**
	 * Package-private, like each field below declared without private, so code in this package can
	 * read or write it without the accessors.
	 */
	Long fbLastCheck = -1L;
	String source = "Facebook";
	private String fbUserId = null;
	Long fbLastComment = -1L;
	Long fbLastDirectMessage = -1L;
	
	String fbFanPageAccessToken = null;
	
	/**
	 * Flags are kept as int, not boolean, and the getters return the raw value.
	 */
	int fanpageEnabled = 0;
	int ASenable = 0;
	/**
	 * Defaults to 30; the setter accepts any int, including zero or negatives.
	 */
	int AShistoricalAgeForAgentMatchInDays = 30;
	
	int facebookDirectMessages = 0;
	int facebookFanPageDirectMessages = 1;
	
	/**
	 * The setter takes a primitive long and autoboxes it, so this field never becomes null through
	 * the setter.
	 */
	Long facebookDirectMessagesLastMsgTime = 0L;
	
	public Long getFacebookDirectMessagesLastMsgTime() {
		return facebookDirectMessagesLastMsgTime;
	}
	public void setFacebookDirectMessagesLastMsgTime(long facebookDirectMessagesLastMsgTime) {
		this.facebookDirectMessagesLastMsgTime = facebookDirectMessagesLastMsgTime;
	}
	public int getFacebookDirectMessages() {
		return facebookDirectMessages;
	}
	public void setFacebookDirectMessages(int facebookDirectMessages) {
		this.facebookDirectMessages = facebookDirectMessages;
	}
	public int getFacebookFanPageDirectMessages() {
		return facebookFanPageDirectMessages;
	}
	public void setFacebookFanPageDirectMessages(int facebookFanPageDirectMessages) {
		this.facebookFanPageDirectMessages = facebookFanPageDirectMessages;
	}
	public int getASenable() {
		return ASenable;
	}
	public void setASenable(int aSenable) {
		ASenable = aSenable;
	}
	public int getAShistoricalAgeForAgentMatchInDays() {
		return AShistoricalAgeForAgentMatchInDays;
	}
	public void setAShistoricalAgeForAgentMatchInDays(int aShistoricalAgeForAgentMatchInDays) {
		AShistoricalAgeForAgentMatchInDays = aShistoricalAgeForAgentMatchInDays;
	}
	public int getFanpageEnabled() {
		return fanpageEnabled;
	}
	public void setFanpageEnabled(int fanpageEnabled) {
		this.fanpageEnabled = fanpageEnabled;
	}
	public String getFbFanPageAccessToken() {
		return fbFanPageAccessToken;
	}
	public void setFbFanPageAccessToken(String fbFanPageAccessToken) {
		this.fbFanPageAccessToken = fbFanPageAccessToken;
	}
	public Long getFbLastDirectMessage() {
		return fbLastDirectMessage;
	}
	/**
	 * The Long setters accept null, after which the matching getter returns null and a caller
	 * unboxing it would throw NullPointerException.
	 */
	public void setFbLastDirectMessage(Long fbLastDirectMessage) {
		this.fbLastDirectMessage = fbLastDirectMessage;
	}
	public Long getFbLastComment() {
		return fbLastComment;
	}
	public void setFbLastComment(Long fbLastComment) {
		this.fbLastComment = fbLastComment;
	}
	public String getFbUserId() {
		return fbUserId;
	}
	public void setFbUserId(String fbUserId) {
		this.fbUserId = fbUserId;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}
	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}
	public Long getProfileId() {
		return profileId;
	}
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}
	public String getFbHandleName() {
		return fbHandleName;
	}
	public void setFbHandleName(String fbHandleName) {
		this.fbHandleName = fbHandleName;
	}
	public Long getFbLastCheck() {
		return fbLastCheck;
	}
	public void setFbLastCheck(Long fbLastCheck) {
		this.fbLastCheck = fbLastCheck;
	}
}
