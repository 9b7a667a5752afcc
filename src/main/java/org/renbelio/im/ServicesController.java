/*
 * Reacts to application lifecycle events delivered as PropertyChangeEvents and defines the
 * event-name constants. The constructor starts a helper thread through startAdapter.
 * propertyChange handles two names: the started event is logged and the terminated event ends the
 * JVM.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ServicesController
  extends Thread
  implements PropertyChangeListener
{
  public static final String FORCED_LOGGED_OUT_RELOGIN = "FORCED_LOGGED_OUT_RELOGIN";
  
  public static final String APPLICATION_STARTING = "APPLICATION_STARTING";
  public static final String APPLICATION_STARTED = "APPLICATION_STARTED";
  public static final String APPLICATION_SHUTING_DOWN = "APPLICATION_SHUTING_DOWN";
  public static final String APPLICATION_TERMINATED = "APPLICATION_TERMINATED";
  
  public static final String START_APPLICATION = "START_APPLICATION";
  public static final String STOP_APPLICATION = "STOP_APPLICATION";
  public static final String STOPALL_APPLICATION = "STOPALL_APPLICATION";
  
  
  public ServicesController(String filename) {
      startAdapter(0);
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent)
  {
      LoggerI log = Log5jImp.getInstance();
      log.debug("propertyChange:  [%s] ",paramPropertyChangeEvent.getPropertyName());
      
      // Names match case-insensitively; any other name is only logged at debug level.
      if ("APPLICATION_STARTED".equalsIgnoreCase(paramPropertyChangeEvent.getPropertyName()))
      {
          log.info("propertyChange: Application is running");
          
          return;
      }
      if ("APPLICATION_TERMINATED".equalsIgnoreCase(paramPropertyChangeEvent.getPropertyName()))
      {
          log.info("propertyChange: Normal Shutdown....");
          // Exits the whole JVM with status 0, so nothing after this handler runs.
          System.exit(0);
          return;
      }
  }
  
  private void startAdapter(long delay)
  {
      LoggerI log = Log5jImp.getInstance();
      log.debug("startAdapter:  ",new Object[0]);
      // Failures while creating or starting the thread are logged, not thrown.
      try
      {
          Thread thread = new Thread(new Runnable()
          {
              @Override
              public void run() {
              }
          });
          thread.start();
          
      }
      catch (Exception e) {
          log.exception(e, "EXCEPTION: startAdapter 2:  ");
      }
  }
}
