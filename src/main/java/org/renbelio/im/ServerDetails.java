/*
 * Manages one WebSocket connection from a Jetty WebSocketClient to a server host and port for a
 * tenant. When isConnected reports no connection, sendMessage reconnects through connect. It then
 * sends through ClientWebSocket and records the time in lastKeepAliveSent, which sendKeepAlive
 * uses to throttle keep-alive messages.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class ServerDetails {
int              serverId;
String           serverHost;
int                  serverPort;
WebSocketClient          client;
ClientWebSocket socket;
Long                   lastKeepAliveSent;
Long tenantId;

public ServerDetails(int serverId, Long tenantId, String serverHost, int serverPort) {
    this.serverId = serverId;
    this.tenantId = tenantId;
    this.serverHost = serverHost;
    this.serverPort = serverPort;
    this.socket = null;
    lastKeepAliveSent = 0L;
    client = null;
    socket = null;
}
/**
 * The client is created and started once, and the same socket object is reused on each reconnect.
 * Any failure, including no session within three seconds, is only logged.
 */
public void connect() {
    LoggerI log = Log5jImp.getInstance();
    log.debug("Connect to server");
    try
    {
        if (client == null) {
            client = new WebSocketClient();
            client.start();
        }

        String destUri = "ws://"+this.serverHost+":"+this.serverPort;
        log.debug("Connect to server [%s]",destUri);
        URI echoUri = new URI(destUri);

        ClientUpgradeRequest request = new ClientUpgradeRequest();
        if (socket == null) {
            socket = new ClientWebSocket(destUri);
        }
        
        Future<Session> fut = client.connect(socket,echoUri,request);
        // wait for connect (at most 3 seconds)
        fut.get(3,TimeUnit.SECONDS);
       

    }
    catch (Exception e) {
        log.debug("");
        log.error("EXCEPTION:: ServerDetails::connect");
        log.debug("");
    }

}
public void sendKeepAlive(String msg,Long now) {
    if (msg == null) return;
    // Skips the send when fewer than 60 units of now have passed since the last successful send.
    // For example, with a last send at 100, now 150 gives 50 < 60 and is skipped, while now 160
    // sends. Starting from 0, the first call sends once now is 60 or more.
    if ((now-this.lastKeepAliveSent)<60) return;
    sendMessage(msg,now);
}

/**
 * Sends regardless of lastKeepAliveSent.
 */
public void sendKeepAlive2(String msg,Long now) {
    if (msg == null) return;
    sendMessage(msg,now);
}
public void sendMessage(String msg,Long now) {
    try { 
        if (msg == null) return;
        if (isConnected() == false) {
            connect();
            if (socket == null) return;
        }
        socket.sendMessage(msg);
        this.lastKeepAliveSent = now;
    }
    catch (Exception e) {
        
    }
}
/**
 * When the socket exists but reports no connection, this waits 3000 ms and asks once more, so a
 * call can block for three seconds.
 */
public boolean isConnected() {
    if (this.socket == null) return false;
    if (this.socket.isConnected() == true) return true;
    try {
        Thread.sleep(3000);
    }
    catch (Exception e) { }
    
    return this.socket.isConnected();
}
public int getServerId() {
    return serverId;
}
public void setServerId(int serverId) {
    this.serverId = serverId;
}
public String getServerHost() {
    return serverHost;
}
public void setServerHost(String serverHost) {
    this.serverHost = serverHost;
}
public int getServerPort() {
    return serverPort;
}
public void setServerPort(int serverPort) {
    this.serverPort = serverPort;
}

public Long getTenantId() {
	return tenantId;
}

}
