/*
 * Links a message bus to one in-process queue per tenant. startListeningToQueue subscribes a
 * tenant's agent exchange into a LinkedBlockingQueue kept in acdQueues, and stopListeningToQueue
 * drops that queue and stops the push using the id the start call returned. The run loop polls
 * every tenant queue about once a second and passes each decoded message to
 * ACDMessages.handleACDMessages. The two send methods publish the bytes of a string to a
 * per-tenant exchange name made by appending the tenant id to a prefix. Every bus call builds a
 * new MessageBusDriver, using the configured bus path when one is set.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.core.kernel.MessageBusDriver;

public class Messaging extends Thread {

  /**
   * Prefix for outgoing per-tenant exchange names; the tenant id is appended, so tenant 42 sends
   * to this prefix followed by 42.
   */
  public static String ACD_MESSAGES = "five9.ACDRequests_";
  /**
   * Prefix for the inbound exchange that startListeningToQueue subscribes each tenant to.
   */
  private String AGENT_MESSAGES = "five9.AgentRequests_";

  /**
   * Maps tenant id to the queue the bus pushes into; a key being present is what marks a tenant as
   * already subscribed.
   */
  private Map<Long, LinkedBlockingQueue<byte[]>> acdQueues;
  /**
   * Loop flag for run; while it is true the thread keeps polling.
   */
  private boolean alive = true;

  private static Messaging cInstance = null;

  /**
   * Returns one shared instance, created on the first call.
   */
  public static Messaging getInstance()
  {
    if ( cInstance == null )
      cInstance = new Messaging();

    return cInstance;
  }

  public void stopListeningToQueue( Long _tenantId, String _id )
  {
    LoggerI log = Log5jImp.getInstance();

    try {
      log.debug("Messaging::STOP tenant for receving messages tenantId[%s] [%s]", _tenantId.toString(), _id );

      // The queue is removed before the bus call, so even if stopping the push fails,
      // handleACDMessages stops polling this tenant and a later start can subscribe again.
      acdQueues.remove(_tenantId);

      String lvMessageBusPath = StartupProperties.getInstance().getMessageBusPath();
        
      MessageBusDriver messageBus;
      if ( lvMessageBusPath == null )
        messageBus = new MessageBusDriver();
      else
        messageBus = new MessageBusDriver( lvMessageBusPath );
      // _id must be the value startListeningToQueue returned for this tenant; a failure here is
      // logged, not thrown.
      messageBus.PubSub().Broadcast().NonDurables().stopPush( _id );
          
    } catch (Exception e) {
      log.exception( e, "stopListeningToQueue::EXCEPTION" );
    }
  }


  public String startListeningToQueue( Long _tenantId )
  {     
    LoggerI log = Log5jImp.getInstance();
   
    try
    {
      String lvMessageBusPath = StartupProperties.getInstance().getMessageBusPath();
        
      MessageBusDriver messageBus;
      if ( lvMessageBusPath == null )
        messageBus = new MessageBusDriver();
      else
        messageBus = new MessageBusDriver( lvMessageBusPath );
      
      LinkedBlockingQueue<byte[]> lvTenantQueue = acdQueues.get( _tenantId );
      // An existing queue means the tenant is already subscribed, so null comes back, the same
      // value a failure gives; verifyTenant treats both as not started.
      if ( lvTenantQueue != null )
        return null;

      lvTenantQueue =	new LinkedBlockingQueue<byte[]>();
      
      String lvExchange = AGENT_MESSAGES + _tenantId;        
      // The queue goes to the bus before it is stored in acdQueues, so if startPush throws, the
      // map is unchanged and the tenant can be started again.
      String lvId =  messageBus.PubSub().Broadcast().NonDurables().startPush( lvExchange, lvTenantQueue );

      acdQueues.put( _tenantId,  lvTenantQueue);
   
      log.debug("Messaging:: published tenant for receving messages [%s]", lvExchange);
      return lvId;
      
    } catch (Exception e) {
      log.exception( e, "sendACDMessage::Setting queue EXCEPTION" );
   }
    
    return null;
  }
  
  
  public Messaging()
  {
    acdQueues = new ConcurrentHashMap<Long, LinkedBlockingQueue<byte[]>>();
  }
  
  public void sendACDMessage( Long _tenantId, String _message )
  {     
    LoggerI log = Log5jImp.getInstance();

    // A null message is dropped without any log entry.
    if ( _message == null )
      return;
    
    try
    {
      // The outer catch handles NoClassDefFoundError, an Error that the inner catch of Exception
      // does not reach, so a missing bus class is logged instead of propagating to the caller.
      try
      {
        String lvMessageBusPath = StartupProperties.getInstance().getMessageBusPath();
        
        MessageBusDriver messageBus;
        if ( lvMessageBusPath == null )
          messageBus = new MessageBusDriver();
        else
          messageBus = new MessageBusDriver( lvMessageBusPath );

        log.debug("sendACDMessage::Sending to [%s] message [%s]", _tenantId.toString(), _message );
        // getBytes uses the platform default charset, and handleACDMessages decodes with new
        // String, which uses the same default.
        messageBus.PubSub().Broadcast().NonDurables().basicSend( ACD_MESSAGES + _tenantId, _message.getBytes() );
          
      } catch (Exception e) {
        log.exception( e, "sendACDMessage::Sending message EXCEPTION" );
      }
    } catch ( java.lang.NoClassDefFoundError e )
    {
      log.exception( e, "sendACDMessage::Sending message NoClassDefFoundError EXCEPTION" );
    }
  }

  public void sendRightNowAssignAgentMessage( Long _tenantId, String _message )
  {     
    LoggerI log = Log5jImp.getInstance();

    if ( _message == null )
      return;
    
    try
    {
      try
      {
        String lvMessageBusPath = StartupProperties.getInstance().getMessageBusPath();
        
        MessageBusDriver messageBus;
        if ( lvMessageBusPath == null )
          messageBus = new MessageBusDriver();
        else
          messageBus = new MessageBusDriver( lvMessageBusPath );

        log.debug("sendRightNowAssignAgentMessage::Sending to [%s] message [%s]", _tenantId.toString(), _message );
        // The exchange prefix is a literal here rather than a field, and the tenant id is appended
        // the same way as in sendACDMessage.
        messageBus.PubSub().Broadcast().NonDurables().basicSend( "five9.RN_CHATSERVER_90." + _tenantId, _message.getBytes() );
          
      } catch (Exception e) {
        log.exception( e, "sendRightNowAssignAgentMessage::Sending message EXCEPTION" );
      }
    } catch ( java.lang.NoClassDefFoundError e )
    {
      log.exception( e, "sendRightNowAssignAgentMessage::Sending message NoClassDefFoundError EXCEPTION" );
    }
  }

  public void handleACDMessages()
  {
    try
    {
      // Each pass takes at most one message from each tenant queue, so a tenant with a backlog of
      // 5 needs 5 passes, about 5 seconds with run's one-second sleep. An exception ends the pass,
      // and the remaining queues wait for the next one.
      for ( LinkedBlockingQueue<byte[]> currentQueue : acdQueues.values() )
      {
	// poll returns null at once on an empty queue instead of blocking, so a quiet tenant does not
	// hold up the others.
	byte[] messageDelivered = currentQueue.poll();
	if ( messageDelivered != null )
	{
	  handleACDMessage( new String(messageDelivered));
	}
      }
    } catch ( Exception e)
    {}
  }

  public void handleACDMessage( String _message )
  {
    if ( _message == null)
      return;

    LoggerI log = Log5jImp.getInstance();
    
    try
    {
      log.debug("Messaging::handleACDMessage [%s]", _message );
      // Errors from the handler are caught here, so one bad message does not stop the other queues
      // in the same pass.
      ACDMessages.handleACDMessages( _message );
    } catch ( Exception e )
    {}
  }
  
  public void run()
  {
    LoggerI log = Log5jImp.getInstance();
    log.debug("MessageBus Messaging Thread Started...");

    while ( alive )
    {
      try
      {
	handleACDMessages();
	// An interrupt during sleep throws InterruptedException; the catch absorbs it and the loop
	// goes on while alive is true.
	sleep(1000);
      } catch ( Exception e)
      {}
    }
    
    log.debug("MessageBus Messaging Thread Ended...");
  }
}
