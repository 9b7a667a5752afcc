/*
 * Pairs a tenant id with its master server id in a plain mutable holder that offers getters and
 * setters for both values.
 */
package org.renbelio.im;

public class TenantServers {
	long tenantId;
	int masterServerId;

	public TenantServers(long tenantId, int masterServerId) {
		super();
		this.tenantId = tenantId;
		this.masterServerId = masterServerId;
	}

	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}

	public int getMasterServerId() {
		return masterServerId;
	}

	public void setMasterServerId(int masterServerId) {
		this.masterServerId = masterServerId;
	}

}
