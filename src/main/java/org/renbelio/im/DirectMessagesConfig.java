/*
 * Per-tenant polling settings: the tenant id, a delay in seconds, two feature flags, and the time
 * of the last check, which starts at 0.
 */
package org.renbelio.im;

public class DirectMessagesConfig {
    Long tenantId;
    int delayInSeconds;
    Long lastCheck;
    int doFacebookDirectMessaging;
    int doFacebook;
    
    public DirectMessagesConfig(Long tenantId, int delayInSeconds, int doFacebookDirctMessaging, int doFacebook)
    {
        this.tenantId = tenantId;
        this.delayInSeconds = delayInSeconds;
        this.lastCheck = 0L;
        this.doFacebookDirectMessaging = doFacebookDirctMessaging;
        this.doFacebook = doFacebook;
    }
    
    /**
     * Returns true, and records the time, when more than delayInSeconds have passed since the last
     * true result. Because lastCheck starts at 0, the first call returns true. With a delay of 600
     * and lastCheck 1000, a call at 1600 gives a difference of 600, which is not greater, so it
     * returns false; a call at 1601 returns true and sets lastCheck to 1601.
     */
    public boolean shouldGetMessaging()
    {
        Long now = System.currentTimeMillis()/1000; // in seconds
        Long diff = now - lastCheck;
        if (diff > delayInSeconds)
        {
            lastCheck = now;
            return true;                    
        }
        return false;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public int getDelayInSeconds() {
        return delayInSeconds;
    }

    public int getDoFacebookDirectMessaging() {
        return doFacebookDirectMessaging;
    }

    public int getDoFacebook() {
        return doFacebook;
    }

    
    
   
}
