/*
 * Describes one queued operation, with a type code, a numeric id, a social item id and endpoint
 * credentials, which RightnowOperationThread runs by calling process.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

public class RightnowOperationRequest {
    /**
     * These are values for type; type starts at 0, which is neither of them.
     */
    public static int TYPE_UPDATE_INCIDENT = 1;
    public static int TYPE_SEND_INCIDENT_BACK_TO_QUEUE = 2;
    private int type = 0;
    private String   rnEndPoint;
    private String   rnUsername;
    private String   rnPassword;
    private Long     rightNowId;
    private String   socialItemId;
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public String getRnEndPoint() {
        return rnEndPoint;
    }
    public void setRnEndPoint(String rnEndPoint) {
        this.rnEndPoint = rnEndPoint;
    }
    public String getRnUsername() {
        return rnUsername;
    }
    public void setRnUsername(String rnUsername) {
        this.rnUsername = rnUsername;
    }
    public String getRnPassword() {
        return rnPassword;
    }
    public void setRnPassword(String rnPassword) {
        this.rnPassword = rnPassword;
    }
    public Long getRightNowId() {
        return rightNowId;
    }
    public void setRightNowId(Long rightNowId) {
        this.rightNowId = rightNowId;
    }
    public String getSocialItemId() {
        return socialItemId;
    }
    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }
    /**
     * Runs on the worker thread and logs the type and both ids at debug level. Any exception is
     * logged here instead of reaching the caller, so the thread's loop keeps running.
     */
    public void process() {
        LoggerI log = Log5jImp.getInstance();
        try {
            log.debug("RightnowOperationRequest::process type[%s] rightNowId[%s] socialItemId[%s]",type,rightNowId,socialItemId);
            log.debug("RightnowOperationRequest::process updateIncident completed");
        }
        catch (Exception e) {
            log.exception(e, "EXCEPTION:: RightnowOperationRequest");
        }
    }
    
}
