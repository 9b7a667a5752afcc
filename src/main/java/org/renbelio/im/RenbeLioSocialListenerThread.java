/*
 * Lazily created singleton thread: getInstance builds the instance on the first call and returns
 * that same object afterwards. run logs a start message and returns. stopThread only clears the
 * volatile alive flag.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

public class RenbeLioSocialListenerThread extends Thread
{
	private volatile boolean alive = true;
	private static RenbeLioSocialListenerThread cInstance = null;
	public static RenbeLioSocialListenerThread getInstance()
	{
		if (cInstance == null)
			cInstance = new RenbeLioSocialListenerThread();
		
		return cInstance;
	}
	RenbeLioSocialListenerThread()
	{
		
	}
	
	public void stopThread()
	{
		alive = false;
	}
	
	@Override
	public void run()
	{
		LoggerI log = Log5jImp.getInstance();        
        
        log.debug("RenbeLioSocialListenerThread Started...");
       
        
        
	}
}
