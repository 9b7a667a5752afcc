/*
 * Holds static path and account settings, and reads sentiment records created after a given time
 * into HFSentiment objects. getHFSentiments opens its own ODBCAccess on the given data source,
 * runs one parameterized select, copies each column into a new object and disconnects. It returns
 * null on driver, connection or SQL failure, and a list, possibly empty, on success.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Config {

	public static String installPath = "C:/HFSentiment/reportsTemplates/";
	public static String urlPath = "C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/hfsentiment/";
	public static String urlToPath = "https://client.example/hfsentiment/";
	
	public static String hfSystemUser = "api-support@mail.example";
	public static String hfSystemPass = "PASSWORD_PLACEHOLDER";

	
	/**
	 * The filter is strictly greater than lastFetch, so a row whose creationTime equals lastFetch
	 * is not returned.
	 */
	public static List<HFSentiment> getHFSentiments(ODBCDataSource odbcDataSource, Long lastFetch) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("HFSocialListener:  getHFSentiments  [%d]",lastFetch);
		List<HFSentiment> lvListOfSentiments = new ArrayList<HFSentiment>();

		String drivername = "com.mysql.jdbc.Driver";
		try {
			Class.forName(drivername);
		} catch (ClassNotFoundException e) {
			log.exception(e, "getHFSentiments:  reportsIssuesBin - EXCEPTION drive name");
			return null;
		}

		ODBCAccess odbcAccess = new ODBCAccess();

		if (odbcAccess.ConnectToDataSource(odbcDataSource)) {
			String lvQuery = "SELECT email "
					+ ",appid,mood,sentiment,actionId,creationTime" +
					" FROM sentiments WHERE creationTime > ?";
			log.debug("getHFSentiments:  query[%s]", lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, lastFetch);
			// Select runs before the try, so only errors while reading rows reach the catch below.
			ResultSet r = odbcAccess.Select();
			try {

				while (r.next()) {
					HFSentiment lvValues = new HFSentiment();
					lvValues.setEmail(r.getString("email"));
					lvValues.setAppId(r.getString("appid"));
					lvValues.setMood(r.getInt("mood"));
					lvValues.setSentiment(r.getString("sentiment"));
					lvValues.setActionId(r.getString("actionId"));
					lvValues.setCreationTime(r.getLong("creationTime"));
					lvListOfSentiments.add(lvValues);
				}
				log.debug("getHFSentiments got sentiments [%d]", lvListOfSentiments.size());
				// With no finally block, each exit path after connecting calls Disconnect itself.
				odbcAccess.Disconnect();
				return lvListOfSentiments;
			} catch (SQLException e) {
				log.exception(e, "getHFSentiments - EXCEPTION select");
				odbcAccess.Disconnect();
				return null;
			}
		}
		// Reached when ConnectToDataSource reports failure.
		return null;
	}
}
