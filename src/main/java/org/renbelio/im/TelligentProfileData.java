/*
 * Holds settings for one agent read from tenant tables: a profile's site URL, group id and API
 * key, the agent's username and user key, and a container id with its type. Each load method gets
 * the MySQL driver class, takes a read connection for the tenant, runs one parameterised select,
 * copies columns from the first row into the fields, and disconnects in finally. A load method
 * returns false when the driver class is missing, no connection is available, no row matches or an
 * exception is thrown. In that case it leaves earlier values in place. Several loaders write
 * containerId, so the last one to succeed decides its value.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TelligentProfileData {

	/**
	 * Set only by loadUserData, together with telligentUserKey; stays null until that call finds a
	 * row.
	 */
	String telligentUsername = null;
	String telligentUserKey = null;
	String telligentURL = null;
	/**
	 * Written by loadProfileContainerId, loadProfileContainerIdForType, getContainerIdFromLocalId
	 * and the setter.
	 */
	String containerId = null;
	String groupId = null;
	String containerType = null;
	
	/**
	 * Has no setter; it is filled only by loadProfileData.
	 */
	String profileAPIKey = null;
	
	
	public String getProfileAPIKey() {
		return profileAPIKey;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public String getTelligentUsername() {
		return telligentUsername;
	}

	public String getTelligentUserKey() {
		return telligentUserKey;
	}

	public String getTelligentURL() {
		return telligentURL;
	}

	/**
	 * Looks up the profile row whose id equals profileId and fills telligentURL, groupId and
	 * profileAPIKey from it. It returns true only when a row was found.
	 */
	public boolean loadProfileData(Agent agent, Long profileId){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: "+ " TelligentProfileData::loadProfileData", agent.getEmail());

		try {
			// Loading the class by name registers the driver with JDBC, and this happens before
			// any connection is requested.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]: TelligentProfileData::loadProfileData - EXCEPTION drive name", agent.getEmail());
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(
				agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		// With no connection there is nothing to disconnect, so the method returns before the try
		// whose finally calls Disconnect.
		if (odbcAccess == null) {
			return false;
		}

		try {

			odbcAccess.CreatePrepareStatement("SELECT siteUrl,groupId,apikey FROM telligentprofiles " +
					"WHERE id = ? " );

			odbcAccess.SetField(1, profileId);
			
			ResultSet r = odbcAccess.Select();
			// Only the first row is read. If there are no rows, the three fields keep their
			// earlier values.
			if (!r.next()) {
				return false;
			}
			telligentURL = r.getString("siteUrl");
			groupId = r.getString("groupId");
			profileAPIKey = r.getString("apikey");
			
			return true;
		}
		catch (Exception exception) {
			log.exception(exception, "Agent[%s]: "+ " telligentProfileData::loadProfileData - EXCEPTION select", agent.getEmail());
			return false;
		}
		finally {
			// This runs on every exit from the try, including the early false return and the
			// exception path.
			odbcAccess.Disconnect();
		}
	}


	/**
	 * Matches telligentusers.userid against agent.getId() and fills the username and user key from
	 * the first row.
	 */
	public boolean loadUserData(Agent agent){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: "+ " TelligentProfileData::loadUserData", agent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]: TelligentProfileData::loadUserData - EXCEPTION drive name", agent.getEmail());
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(
				agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			return false;
		}

		try {

			odbcAccess.CreatePrepareStatement("SELECT username,userkey FROM telligentusers " +
					"WHERE userid = ? " );

			odbcAccess.SetField(1, agent.getId());
			
			ResultSet r = odbcAccess.Select();
			if (!r.next()) {
				return false;
			}
			telligentUsername = r.getString("username");
			telligentUserKey = r.getString("userkey");
			
			return true;
		}
		catch (Exception exception) {
			log.exception(exception, "Agent[%s]: "+ " telligentProfileData::loadUserData - EXCEPTION select", agent.getEmail());
			return false;
		}
		finally {
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Finds the container whose uniquecontainerid equals the argument and sets containerId only;
	 * containerType is not touched.
	 */
	public boolean loadProfileContainerId(Agent agent, String uniquecontainerid){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: "+ " TelligentProfileData::loadProfileContainerId", agent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]: TelligentProfileData::loadProfileContainerId - EXCEPTION drive name", agent.getEmail());
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(
				agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			return false;
		}


		try {

			odbcAccess.CreatePrepareStatement("SELECT containerid FROM telligentcontainers " +
					"WHERE uniquecontainerid = ? " );
			
			odbcAccess.SetField(1, uniquecontainerid);
			
			ResultSet r = odbcAccess.Select();
			if (!r.next()) {
				return false;
			}

			containerId = r.getString("containerid");
			return true;
		}
		catch (Exception exception) {
			log.exception(exception, "Agent[%s]: "+ " elligentProfileData::loadProfileContainerId - EXCEPTION select", agent.getEmail());
			return false;
		}
		finally {
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Matches rows on both profileId and containerType = source. It overwrites containerId but
	 * leaves the containerType field as it was.
	 */
	public boolean loadProfileContainerIdForType(Agent agent, Long profileId, String source){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: "+ " loadProfileContainerIdForType::loadProfileContainerId", agent.getEmail());

		try {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]: TelligentProfileData::loadProfileContainerIdForType - EXCEPTION drive name", agent.getEmail());
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(
				agent.getTenantId(), TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			return false;
		}

		try {

			odbcAccess.CreatePrepareStatement("SELECT containerid FROM telligentcontainers " +
					"WHERE profileId = ? AND containerType = ?");
			
			odbcAccess.SetField(1, profileId);
			odbcAccess.SetField(2, source);
			
			ResultSet r = odbcAccess.Select();
			if (!r.next()) {
				return false;
			}

			containerId = r.getString("containerid");
			return true;
		}
		catch (Exception exception) {
			log.exception(exception, "Agent[%s]: "+ " elligentProfileData::loadProfileContainerIdForType - EXCEPTION select", agent.getEmail());
			return false;
		}
		finally {
			odbcAccess.Disconnect();
		}
	}



	/**
	 * Reads every container row for the tenant and gives the rows local ids 25000, 25001 and so
	 * on. The row whose number equals selectedId has its containerId and containertype copied into
	 * the fields. For example, with selectedId 25002 the third row is chosen. An id below 25000 or
	 * past the last row changes nothing. Callers read the result through the getters.
	 */
	public void getContainerIdFromLocalId(int selectedId, Long tenantId){
		LoggerI log = Log5jImp.getInstance();
		log.debug("MediaTypeManager::getContainerIdFromLocalId [%d]", selectedId );

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			return;
		}
		
		try {
			// This local variable hides the field, so the field changes only through
			// setContainerId.
			String containerId = null;

			odbcAccess.CreatePrepareStatement("SELECT containerId,containertype FROM telligentcontainers " +
					"WHERE tenantId = ? " );
			
			odbcAccess.SetField(1, tenantId);
			
			ResultSet r = odbcAccess.Select();
			
			// local ids are numbered from 25000 in result order
			int id = 25000;
			// The loop keeps going after a match, so every row is read and numbering stays tied to
			// row order.
			while (r.next()) {

				containerId = r.getString("containerId");
				if( id == selectedId){
					setContainerId(containerId);
					setContainerType(r.getString("containertype"));
				}
				id++;
			}
		} catch (SQLException e ) {
			log.exception(e, "EXCEPTION: getAll  getAllMediaTypes");
		} 
		finally {
			odbcAccess.Disconnect();
		}
	}



}
