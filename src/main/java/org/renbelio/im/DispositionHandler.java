/*
 * Writes a disposition onto one row of the tenant's socialitems table and reports the outcome as
 * an ErrorCodes value. With isClose equal to 1 the item is marked responded with its response time
 * set to now; any other value records the disposition but clears the responded flag and response
 * date. GENERAL_SUCCESS comes back only when the update changed at least one row, so an unknown
 * item id, a missing driver, no connection or an exception all give GENERAL_ERROR.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

public class DispositionHandler {

	static public Long DISPOSITION_DROPPED = -1000L;

	static public int setDisposition(Long tenantId, String pItemId,
			Long pDispositionId, int isClose) {

		LoggerI log = Log5jImp.getInstance();

		// pDispositionId and tenantId must not be null, since toString is called on them here
		// before any other check.
		log.debug(
				"DispositionHandler::setDisposition Item [%s] Disposition [%s] isClose[%d] tenantId[%s]",
				pItemId, pDispositionId.toString(), isClose, tenantId.toString());

		// --------------- INITIAL DATABASE ------------
		try {
			// Loads the MySQL JDBC driver class by name; if it is absent the method stops before
			// opening any connection.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(
					e,
					"DispositionHandler::setDisposition - EXCEPTION drive name");
			return ErrorCodes.GENERAL_ERROR;
		}
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null) {
			return ErrorCodes.GENERAL_ERROR;
		}
		
		try {

			if (isClose == 1) {
				String lvQuery = "UPDATE socialitems SET dispositionId = ?, wasResponded = 1, resDate = ?, dispositionTime=? WHERE id = ?";
				odbcAccess.CreatePrepareStatement(lvQuery);

				odbcAccess.SetField(1, pDispositionId);
				odbcAccess.SetField(2, System.currentTimeMillis()/1000);
				odbcAccess.SetField(3, System.currentTimeMillis()/1000);
				odbcAccess.SetField(4, pItemId);
			} else {

				
				String lvQuery = "UPDATE socialitems SET dispositionId = ?,dispositionTime=?, wasResponded = 0, resDate = 0,lastDispositionId = ? WHERE id = ?";
				
				odbcAccess.CreatePrepareStatement(lvQuery);

				odbcAccess.SetField(1, pDispositionId);
				odbcAccess.SetField(2, System.currentTimeMillis()/1000);
				odbcAccess.SetField(3, System.currentTimeMillis()/1000);
				odbcAccess.SetField(4, pItemId);
			}

			int lvDBResult = odbcAccess.InsertUpdate();

			if (lvDBResult > 0) {
				return ErrorCodes.GENERAL_SUCCESS;
			} 

		} catch (Exception e) {
			log.exception(e,
					"EXCEPTION:: DispositionHandler::setDisposition");
		} finally {
			odbcAccess.Disconnect();
		}

		return ErrorCodes.GENERAL_ERROR;

	}

}
