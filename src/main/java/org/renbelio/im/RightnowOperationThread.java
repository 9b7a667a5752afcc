/*
 * Runs RightnowOperationRequest objects one at a time on a single background thread fed by an
 * unbounded blocking queue. Callers get the shared instance, start it and hand it requests through
 * putRequest. run takes the requests in FIFO order and calls process on each.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RightnowOperationThread extends Thread {
    private volatile boolean alive;
    private static RightnowOperationThread cInstance = null;
    private BlockingQueue<RightnowOperationRequest> listOfRequests = null;
    
    /**
     * Creates the instance lazily under the class lock but does not start it; the caller must call
     * start once.
     */
    public static synchronized RightnowOperationThread getInstance() {
        if (cInstance==null) {
            cInstance = new RightnowOperationThread();
        }
    	return (cInstance);
    }
    
    RightnowOperationThread() {
         listOfRequests = new LinkedBlockingQueue<RightnowOperationRequest>();
         alive = true;
    }
    
    public void stopThread() {
        alive = false;
    }
    /**
     * The queue has no capacity limit, so offer succeeds without blocking; a null request makes
     * LinkedBlockingQueue throw NullPointerException.
     */
    void putRequest(RightnowOperationRequest request) {
        listOfRequests.offer(request);
    }
    private RightnowOperationRequest getRequest() throws InterruptedException {
        return (listOfRequests.take());
    }
    
    @Override
    public void run() {
        LoggerI log = Log5jImp.getInstance();
        log.debug("RightnowOperationThread Started...");
        // alive is checked only between requests. After stopThread, the loop ends once the blocked
        // take returns, either through a new request or through an interrupt, which is caught and
        // logged.
        while (alive){
            try {
                RightnowOperationRequest lvCurrentRequest = getRequest();
                if (lvCurrentRequest != null) {
                    handleRequest(lvCurrentRequest);
                }
            }
            catch (Exception e) {
                log.exception(e, "EXCEPTION: RightnowOperationThread");
            }
        }
        log.debug("RightnowOperationThread Ended...");
    }
    
    private void handleRequest(RightnowOperationRequest request) {
        LoggerI log = Log5jImp.getInstance();
        log.debug("RightnowOperationThread handleRequest");
        request.process();
    }
}
