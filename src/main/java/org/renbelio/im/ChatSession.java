/*
 * Tracks one chat connection: its tenant, the chat id or email, the Jetty WebSocket session, the
 * last keep-alive time and state flags, all exposed through plain getters and setters.
 */
package org.renbelio.im;

import org.eclipse.jetty.websocket.api.Session;

public class ChatSession {
	
	private Long tenantId;
	private String chatId; //Chat ID or Email
	private Session session;
	/**
	 * Seconds since the epoch of the last keep-alive, starting at creation time. Marked volatile
	 * so a write from one thread is seen by threads that read it.
	 */
	private volatile long lastKeepAlive;
	/**
	 * Integer flags that start at 0. The setters named Only just store the given value.
	 */
	private int wasTerminated;
	private int wasDisposioned;
	private boolean localSession;
		
	public ChatSession(Long pTenantId,Session pSession,String pChatId,boolean pLocalSession)
	{
		this.tenantId = pTenantId;
		this.session = pSession;
		this.chatId = pChatId;
		this.lastKeepAlive = System.currentTimeMillis()/1000;
		this.wasTerminated = 0;
		this.wasDisposioned = 0;
		this.localSession = pLocalSession;
	}

	
	
	public boolean isLocalSession() {
		return localSession;
	}



	public void setLocalSession(boolean localSession) {
		this.localSession = localSession;
	}



	public int getWasDisposioned() {
		return wasDisposioned;
	}

	public void setWasDisposionedOnly(int wasDisposioned) {
		this.wasDisposioned = wasDisposioned;
	}

	public int getWasTerminated() {
		return wasTerminated;
	}

	public void setWasTerminatedOnly(int wasTerminated) {
		this.wasTerminated = wasTerminated;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}



	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public long getLastKeepAlive() {
		return lastKeepAlive;
	}

	public void setLastKeepAlive(long lastKeepAlive) {
		this.lastKeepAlive = lastKeepAlive;
	}

}
