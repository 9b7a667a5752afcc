package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * SocialRelationsThread class is a dedicated background thread that takes association requests
 * from a queue and handles them one at a time.
 *
 */

public class SocialRelationsThread extends Thread 
{
	/**
	 * Volatile so that stopThread() from another thread is seen by the run loop.
	 */
	private volatile boolean alive;
	private static SocialRelationsThread cInstance = null;
	private ConcurrentLinkedQueue<AssociationRequest> listOfRequests = null;
	/**
	 * This method is the class accessor it will return the single instance of the class
	 * @return 	instance of the class.
	 */
	public static synchronized SocialRelationsThread getInstance()
	{
        // Synchronized creation yields one instance, but it is not started here; the caller must
        // call start() exactly once.
        if (cInstance == null)
        {
        	cInstance = new SocialRelationsThread();
        }
        return cInstance;
	}

	/**
	 * class constructor
	 */
	SocialRelationsThread()
	{
		// -- init the queue
		listOfRequests = new ConcurrentLinkedQueue<AssociationRequest>();
		alive = true;
	}
	/**
	 * This method signals the thread to stop
	 */
	public void stopThread()
	{
		alive = false;
	}
	
	/**
	 * A method 
	 * This method adds the Request to the Objects Queue and releases it for handling by the main thread
	 * 
	 * @param request		the Request to be saved
	 * <p>
	 * error codes:<br>
	 * 
	 */
	void putRequest(AssociationRequest request)
	{
		// Non-blocking and unbounded. A null request throws NullPointerException because
		// ConcurrentLinkedQueue rejects nulls.
		listOfRequests.add(request);
	}
	
	
	/**
	 * A method 
	 * This method will return a request object from top of the queue
	 * 
	 * @return			A requestobject
	 * <p>
	 * error codes:<br>
	 * 
	 */
	private AssociationRequest getRequest()
	{
		return listOfRequests.poll();
	}

	
	/** 
	 * This is a method that represents the main thread for the class it handles queued requests and
	 * sleeps a few seconds whenever the queue is empty.
	 */
	@Override
	public void run() 
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug( "SocialRelationsThread Started...");
		
		// After stopThread() the loop ends once the current request or sleep finishes, which can
		// take up to 5 s. Requests still queued are abandoned.
		while ( alive )
		{
			try
			{
				AssociationRequest lvCurrentRequest = getRequest();
				if (lvCurrentRequest != null)
				{
					// Any exception is caught below, so one failing request does not stop the
					// thread.
					handleRequest(lvCurrentRequest);
				}
				else
				{
					// Polling interval, so a newly queued request can wait up to 5 s. An interrupt
					// lands in the catch, is logged, and the loop continues.
					Thread.sleep(5000);
				}
			}
			catch ( Exception e )
			{
				log.exception(e, "EXCEPTION: SocialRelationsThread");
			}
		}
		log.debug( "SocialRelationsThread Ended...");
	}

	/**
	 * A method 
	 * This method will handle the request that was taken out of the queue
	 * @param request 		the request to be handled
	 * <p>
	 * error codes:<br>
	 * 
	 */
	private void handleRequest(AssociationRequest request)
	{
		// Requests whose type matches none of these branches are dropped silently.
		if ( request.getType() == 1)
		{
			request.getSocialAssociation();
		}
		else if ( request.getType() == AssociationRequest.TYPE_LOAD_FACEBOOK_DATA)
		{
			request.handleFacebookInformationRequest();
		}
		else if ( request.getType() == AssociationRequest.TYPE_LOAD_TWITTER_DATA)
		{
			request.handleTwitterInformationRequest();
		}

	}
}
