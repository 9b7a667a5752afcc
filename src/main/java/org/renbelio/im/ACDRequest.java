/*
 * Pairs a tenant id with a raw message string; both are set once in the constructor and read
 * through getters.
 */
package org.renbelio.im;

public class ACDRequest {
	
	Long tenantId;
	String message;
	
	public ACDRequest(Long tenantId, String message) {
		this.tenantId = tenantId;
		this.message = message;
	}
	
	public Long getTenantId() {
		return tenantId;
	}
	
	public String getMessage() {
		return message;
	}

}
