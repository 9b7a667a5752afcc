/*
 * Runs a background loop that checks the clock once an hour. On the first check inside the
 * midnight hour, it logs every user email with its login time from the activelogins table. The
 * loop runs while the volatile alive flag stays true. A caught exception is logged and the loop
 * moves on to the next iteration. isMidNight and the dailyUpdate flag together make the dump run
 * at most once per midnight hour, and getInstance hands out one shared instance.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActiveSessionsManagerThread extends Thread {

	/**
	 * Records that tonight's dump already ran; it is cleared by any check outside hour 0.
	 */
	private boolean dailyUpdate = false;
	private volatile boolean alive = true;
	private static ActiveSessionsManagerThread cInstance = null;
	/**
	 * No member here changes this value; it is what printActiveLogins passes to
	 * TenantAccessManager to pick a connection.
	 */
	private long tenantId = -1;
	private Map<String, SocialItem> mapOfItems = new ConcurrentHashMap<String, SocialItem>();
	private Map<Long, Integer> mapOfASEnabledProfiles = new ConcurrentHashMap<Long, Integer>();
	
	public static ActiveSessionsManagerThread getInstance(){
		if(cInstance==null)
			cInstance = new ActiveSessionsManagerThread();
	    return cInstance;
	}

	ActiveSessionsManagerThread() {
		alive = true;
	}

	@Override
	public void run() {
		LoggerI log = Log5jImp.getInstance();

		log.debug("ActiveSessionsManagerThread Thread Started... V1.0");

		// The check runs before the sleep, so the first check happens as soon as the thread
		// starts. An interrupt during sleep is caught, logged, and the loop re-tests alive.
		while (alive) {
			try {
				if (isMidNight()) {
					printActiveLogins();
				}
					
				// check once an hour
				Thread.sleep(3600000L);
					
			} catch (Exception e) {
				log.exception(e, "EXCEPTION::ActiveSessionsManagerThread THREAD");
			}
		}

		log.debug("ActiveSessionsManagerThread Ended...");
	}

	private void checkActiveLogins() {
		 
		LoggerI log = Log5jImp.getInstance();
		log.debug("ActiveSessionsManagerThread::checkActiveLogins");

		String lvQuery;

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "ActiveSessionsManagerThread::checkActiveLogins - EXCEPTION drive name");
			return;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null) {
			return;
		}

		try {
			lvQuery = "DELETE FROM activelogins WHERE tenantId = 172 ";

			log.debug("ActiveSessionsManagerThread::checkActiveLogins query [%s] ", lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.InsertUpdate();
		} catch (Exception e) {
			log.exception(e, "ActiveSessionsManagerThread::checkActiveLogins EXCEPTION select");
			return;
		} finally {
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Loads the MySQL driver class first and gives up if it is missing. It then takes a read
	 * connection for tenantId and ends quietly if that is null. The WHERE on a.tenantid keeps only
	 * users with a matching active-login row, ordered by creation time. The finally block
	 * disconnects whether the select succeeds or fails.
	 */
	private void printActiveLogins() {
		 
		LoggerI log = Log5jImp.getInstance();
		log.debug("ActiveSessionsManagerThread::checkActiveLogins");

		String lvQuery;

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "ActiveSessionsManagerThread::checkActiveLogins - EXCEPTION drive name");
			return;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) {
			return;
		}

		log.debug("");
		log.debug("      => [activeusers]");
		log.debug("*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-");
		log.debug("");

		try {
			lvQuery = "SELECT u.email, from_unixtime(a.creationTime) AS time FROM users u LEFT JOIN activelogins a on u.id = a.userid WHERE a.tenantid = 172 ORDER BY a.creationTime";

			odbcAccess.CreatePrepareStatement(lvQuery);
			ResultSet r = odbcAccess.Select();

			while (r.next()) {
				log.debug(" [%s] [%s]", r.getString("email"), r.getString("time"));
			}

			log.debug("");
			log.debug("*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-");
			log.debug("");
			log.debug("");

		} catch (Exception e) {
			log.exception(e, "ActiveSessionsManagerThread::checkActiveLogins EXCEPTION select");
			return;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Returns true only on the first call within hour 0 of local time, and any call in another
	 * hour rearms the flag. With hourly checks at 23:30, 00:30 and 01:30 it returns false, true,
	 * false, and the 01:30 call clears dailyUpdate for the next night.
	 */
	public boolean isMidNight(){
		Calendar cal = Calendar.getInstance();
		java.util.Date date = new Date();
		cal.setTime(date);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (hour != 0) {
			dailyUpdate = false;
			return false;
		} else if ((hour == 0) && (dailyUpdate == false)) {
			dailyUpdate = true;
			return true;
		} else {
			return false;
		}
	}
	
}
