package org.renbelio.im;

import org.eclipse.jetty.websocket.api.Session;

/**
 * The live WebSocket of one agent. When the agent reconnects the entry stays the same object: the
 * new socket replaces the current one and the previous socket is kept as the old session.
 */
public class TenantAgentSession
{
	private String	email;
	private Session	session;
	/**
	 * Null until the first reconnect.
	 */
	private Session	oldSession = null;

	public TenantAgentSession(String email, Session session)
	{
		this.email = email;
		this.session = session;
	}

	public String getEmail()
	{
		return email;
	}

	public Session getSession()
	{
		return session;
	}

	/**
	 * Only swaps the reference; keeping the previous socket needs setOldSession.
	 */
	public void setSession(Session session)
	{
		this.session = session;
	}

	public Session getOldSession()
	{
		return oldSession;
	}

	public void setOldSession(Session oldSession)
	{
		this.oldSession = oldSession;
	}
}
