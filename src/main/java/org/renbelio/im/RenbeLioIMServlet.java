package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Registers RenbeLioIMSocket as the WebSocket endpoint for every upgrade request.
 */
public class RenbeLioIMServlet extends WebSocketHandler
{

	public void configure(WebSocketServletFactory factory)
	{
		
		 LoggerI log = Log5jImp.getInstance();
		 log.debug("WebSocketHandler::    FACTORY REGISTER ");
		 		
		// Text messages are capped at 10 MB (10*1024*1024 bytes); larger frames are rejected by
		// Jetty.
		factory.getPolicy().setMaxTextMessageSize(10*1024*1024);
      
		// 3 minutes, if no activity disconnect.
        factory.getPolicy().setIdleTimeout(180000);
        
        factory.register(RenbeLioIMSocket.class);
	}

	 
}
