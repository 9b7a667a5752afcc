/*
 * Bridges one WebSocket connection into the messaging layer: each incoming text frame is parsed as
 * JSON and handed to MessagingProxy for the session named by its tenantId and email, and
 * sendMessage pushes strings out asynchronously. The session field is the state shared by the
 * callbacks: onWebSocketConnect sets it, and onWebSocketClose clears it and releases the latch
 * that awaitClose waits on. Messages sent before connect or after close are silently dropped.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.json.JSONObject;

public class ClientWebSocket implements WebSocketListener {
	/**
	 * Counts down once, only on a close that still finds a session, so awaitClose returns true
	 * after the first real close.
	 */
	private final CountDownLatch closeLatch = new CountDownLatch(1);
	private Session session = null;
	private String host;

	public ClientWebSocket(String host) {
		this.host = host;
	}

	public boolean isConnected() {
		if (session == null) {
			return false;
		}
		return session.isOpen();
	}

	public void sendMessage(String msg) {
		LoggerI log = Log5jImp.getInstance();
		try {
			if (session == null) {
				return;
			}

			log.debug("ClientWebSocket::%s sendMessage on session msg [%s]", host, msg);
			// Queues the frame without blocking; the returned Future is not kept, so a send that
			// fails after queueing is not logged here.
			session.getRemote().sendStringByFuture(msg);
		} catch (Exception t) {
			log.exception(t, "EXCEPTION:  ClientWebSocket::");
		}
	}

	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int length) {
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		// A close with no session (never connected, or already closed) returns before the
		// countdown, so the latch stays held.
		if (session == null) {
			return;
		}
		String lvReason = "Unknown";
		if (reason != null) {
			lvReason = reason;
		}
		LoggerI log = Log5jImp.getInstance();
		log.debug(" ** ClientWebSocket::%s onClose: %d - %s", host, statusCode, lvReason);
		session = null;
		this.closeLatch.countDown();
	}

	@Override
	public void onWebSocketConnect(Session session) {
		LoggerI log = Log5jImp.getInstance();
		// Text limit is 10 × 1024 × 1024 = 10,485,760 bytes; the idle timeout below is 1000 × 60 ×
		// 3 = 180,000 ms, three minutes.
		session.getPolicy().setMaxTextMessageSize(1024 * 1024 * 10);
		session.getPolicy().setIdleTimeout(1000 * 60 * 3);

		this.session = session;

		log.debug("ClientWebSocket::%s onConnect ", host);
	}

	@Override
	public void onWebSocketError(Throwable cause) {
	}

	@Override
	public void onWebSocketText(String msg) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("ClientWebSocket::%s Got New Message: [%s] ", host, msg);
		try {
			JSONObject lvMsg = new JSONObject(msg);
			// getLong and getString throw when the key is missing or of the wrong type; the catch
			// logs it and the message is dropped.
			Long tenantId = lvMsg.getLong("tenantId");
			String toEmail = lvMsg.getString("email");
			MessagingProxy.getInstance().sendMessageToSession(tenantId, toEmail, msg);
		} catch (Exception e) {
			log.exception(e, "ClientWebSocket::%s EXCEPTION ", host);
		}
	}

	public boolean awaitClose(int duration, java.util.concurrent.TimeUnit unit) throws InterruptedException {
		LoggerI log = Log5jImp.getInstance();
		log.debug("ClientWebSocket::%s  awaitClose: %d", host, duration);
		// Returns false if the duration runs out before a close has counted the latch down.
		return this.closeLatch.await(duration, unit);
	}

}
