/*
 * Immutable holder of one SMTP account. Every field is final and set once by the constructor, and
 * the getters only hand the values back, so a sender always reads host, port, login and reply
 * address from one consistent object.
 */
package org.renbelio.im;

/**
 * A profile's SMTP account (mailaccounts row) used to send e-mail replies and new e-mails.
 */
public class MailAccountSendData
{
	private final String	id;
	private final String	smtpHost;
	private final int		smtpPort;
	private final String	smtpUsername;
	private final String	smtpPassword;
	/**
	 * Kept apart from smtpUsername, so the login used on the SMTP server and the address the mail
	 * names for replies may differ.
	 */
	private final String	replyEmailAddress;

	public MailAccountSendData(String id, String smtpHost, int smtpPort, String smtpUsername, String smtpPassword,
			String replyEmailAddress)
	{
		this.id = id;
		this.smtpHost = smtpHost;
		this.smtpPort = smtpPort;
		this.smtpUsername = smtpUsername;
		this.smtpPassword = smtpPassword;
		this.replyEmailAddress = replyEmailAddress;
	}

	public String getId()
	{
		return id;
	}

	public String getSmtpHost()
	{
		return smtpHost;
	}

	public int getSmtpPort()
	{
		return smtpPort;
	}

	public String getSmtpUsername()
	{
		return smtpUsername;
	}

	public String getSmtpPassword()
	{
		return smtpPassword;
	}

	public String getReplyEmailAddress()
	{
		return replyEmailAddress;
	}
}
