/*
 * Sends one chat message to a Facebook user over XMPP and logs any message that comes back on that
 * chat. sendMessage opens a new connection on each call, then registers the X-FACEBOOK-PLATFORM
 * SASL mechanism. It logs in with the key field and the caller's access token, sends the message,
 * waits, and disconnects in finally. processMessage is the listener that the created Chat calls
 * with incoming messages while the connection is still open.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Facebook Provider.
 */
public class FacebookMessage implements MessageListener {

  /** XMPP connection. */
  private XMPPConnection connection;

  /** Facebook API key. */
  private String apiKey = "YOUR_FACEBOOK_APP_ID";

  /**
   * Send message.
   *
   * @param accessToken access token
   * @param toFacebookHandleId to facebook handle id
   * @param messageBody message body
   * @return true if success, false otherwise
   */
  public boolean sendMessage(String accessToken, String toFacebookHandleId,
      String messageBody) {
    LoggerI log = Log5jImp.getInstance();
    ConnectionConfiguration config = new ConnectionConfiguration(
        "chat.facebook.com", 5222);
    config.setSASLAuthenticationEnabled(true);
    config.setDebuggerEnabled(false);
    connection = new XMPPConnection(config);
    try {
      // connect to facebook server
      SmackConfiguration.setPacketReplyTimeout(15000);
      XMPPConnection.DEBUG_ENABLED = false;
      // Registering the mechanism and putting it at preference index 0 makes login try it first;
      // both calls change static Smack settings for the whole process.
      SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM",
          SASLXFacebook.class);
      SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
      connection.connect();
      connection.login(apiKey, accessToken, "Application");
      // send message
      long targetFacebookId = System.currentTimeMillis();
      String to = String.format(toFacebookHandleId
          + "@chat.facebook.com", targetFacebookId);
      Chat chat = connection.getChatManager().createChat(to, this);
      chat.sendMessage(messageBody);
      // Keeps the connection open for ten seconds after sending, so the message can go out and
      // replies can reach processMessage before finally disconnects.
      Thread.sleep(10000);
      return true;
    } catch (Exception e) {
      log.exception(e,"EXCEPTION: FacebookMessage::sendMessage ");
    } finally {
      // disconnect from facebook
      connection.disconnect();
    }
    // Reached only after an exception has been logged; the success path returns true inside the
    // try.
    return false;
  }

  @Override
  public void processMessage(Chat chat, Message message) {
    LoggerI log = Log5jImp.getInstance();
    log.debug("processMessage::Got Message [%s]",message.getBody());
  }

}
