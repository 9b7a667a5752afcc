package com.re.common;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

/**
 * Hands out database connections by tenant. Every tenant, and -1 (the shared system tables),
 * lives in the one configured database; READ, WRITE and REPORT connections all go there. Each
 * call opens a new connection (secondary when the primary refuses), closed by
 * ODBCAccess.Disconnect(), so a thread may hold several at once.
 */
public class TenantAccessManager
{
	public static final int READ_CONNECTION = 1;
	public static final int WRITE_CONNECTION = 2;
	public static final int REPORT_CONNECTION = 3;

	/**
	 * Created eagerly, so getInstance needs no locking.
	 */
	private static final TenantAccessManager cInstance = new TenantAccessManager();

	/**
	 * These are volatile because configuration sets them on one thread and every caller of
	 * getODBCAccess reads them.
	 */
	private volatile String mLocation;
	private volatile String mPrimaryUrl;
	private volatile String mSecondaryUrl;
	private volatile String mUser;
	private volatile String mPassword;

	public static TenantAccessManager getInstance()
	{
		return cInstance;
	}

	/**
	 * The data-centre label from the configuration; only logged.
	 */
	public void setLocation(String location)
	{
		mLocation = location;
	}

	public void setConfigDataSourceInformation(String primaryUrl, String secondaryUrl, String user, String password)
	{
		mPrimaryUrl = primaryUrl;
		mSecondaryUrl = secondaryUrl;
		mUser = user;
		mPassword = password;
	}

	public void start()
	{
		LoggerI log = Log5jImp.getInstance();
		log.info("TenantAccessManager: started location[%s] primary[%s] secondary[%s]", mLocation, mPrimaryUrl, mSecondaryUrl);
	}

	/**
	 * Returns a connected ODBCAccess, or null when neither database accepts a connection.
	 */
	public ODBCAccess getODBCAccess(Long tenantId, int kind)
	{
		LoggerI log = Log5jImp.getInstance();
		ODBCAccess lvAccess = new ODBCAccess();
		// A null URL skips that database. connect() leaves no connection after a failure, so the
		// same object can try the secondary.
		if (mPrimaryUrl != null && lvAccess.connect(mPrimaryUrl, mUser, mPassword))
			return lvAccess;
		if (mSecondaryUrl != null && lvAccess.connect(mSecondaryUrl, mUser, mPassword))
			return lvAccess;
		// tenantId and kind select nothing here; they only appear in this message.
		log.error("TenantAccessManager: no connection for tenant[%s] kind[%d]", tenantId, kind);
		return null;
	}
}
