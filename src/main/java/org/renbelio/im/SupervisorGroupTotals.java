/*
 * Builds per-agent workload totals for a supervisor view and returns them as a JSON array sorted
 * by the totals' own ordering. Each of the two public entry points runs three steps in a fixed
 * order on the tenant's read connection. The first step loads agent rows into the shared map
 * mMapOfUsers. The second folds in responded items from the last 24 hours as outreach counts,
 * handle times and progress times, measured with SLADuration against the tenant's holidays and
 * working hours. The third sets counts of still-open items per agent and media type. Steps two and
 * three skip rows whose worker has no map entry, so the agent step must run first.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.data.SLADuration;
import com.sococare.data.WorkingDay;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONArray;

public class SupervisorGroupTotals {

	/**
	 * Keyed by user id, one SupervisorTotals per agent. The loader methods create entries and the
	 * totals methods only update existing ones. Nothing here clears the map, so reusing one
	 * instance keeps entries from earlier calls.
	 */
	Map<Long, SupervisorTotals> mMapOfUsers = new HashMap<>();
	

	public SupervisorGroupTotals() {
	}
	
	/**
	 * Group-scoped variant. listOfUsers is a comma-separated id list that parseUserIds accepts
	 * with optional outer parentheses and single-quoted ids. Beyond logging, groupId is only
	 * stored in newly created entries.
	 */
	public JSONArray getSupervisorTotals ( Long tenantId, Long groupId, String  listOfUsers ) {
		JSONArray lvArray = new JSONArray();
		
		
		// The window ends now in epoch seconds and starts 86400 seconds (24 hours) earlier. For
		// example, now = 1,700,000,000 gives a start of 1,699,913,600. Only the responded-items
		// step filters by this window.
		Long lvEndTime = System.currentTimeMillis() / 1000;
		Long lvStartTime = lvEndTime - 86400L;
		
		
		
		// 1. get agents of current group
		getAgentsOfGroup (tenantId, groupId, listOfUsers);
				
		// 2. get total outreached agents of current group
		
		getAgentOutreachedTotals (tenantId, groupId, listOfUsers, lvStartTime,  lvEndTime );
		
		// 3. get current assigned time agents of current group
		getAgentAssignedTime  (tenantId, groupId, listOfUsers, lvStartTime,  lvEndTime );
		
		// The map values are copied into a list and sorted with SupervisorTotals' compareTo, so
		// the JSON order does not depend on HashMap iteration order.
		List<SupervisorTotals> lvListOfTotals = new LinkedList<SupervisorTotals>();
		
		for (Map.Entry<Long, SupervisorTotals> entry : mMapOfUsers.entrySet()) {
			lvListOfTotals.add ( entry.getValue() );
		}
		
		Collections.sort ( lvListOfTotals );
		
		for (SupervisorTotals total : lvListOfTotals ) {
			lvArray.put ( total.toJSON() );
		}
		
		return lvArray;
	}
	
	/**
	 * Tenant-wide variant. Agents come from every active user with role 3 or below, and new
	 * entries get group -1 instead of a group id.
	 */
	public JSONArray getSupervisorTotals ( Long tenantId ) {
		JSONArray lvArray = new JSONArray();
		
		
		Long lvEndTime = System.currentTimeMillis() / 1000;
		Long lvStartTime = lvEndTime - 86400L;
		
		// 1. get list of agents and setup
		getListOfAgents (tenantId);
				
		// 2. get total outreached agents of current group.  attention it is modified query to get the totals of the whole tenant
		getAgentOutreachedTotals (tenantId,  lvStartTime,  lvEndTime );
		
		// 3. get current assigned time agents of current group.  attention it is modified query to get the total of the whole tenant
		getAgentAssignedTime  ( tenantId,  lvStartTime,  lvEndTime );
		
		List<SupervisorTotals> lvListOfTotals = new LinkedList<SupervisorTotals>();
		
		for (Map.Entry<Long, SupervisorTotals> entry : mMapOfUsers.entrySet()) {
			lvListOfTotals.add ( entry.getValue() );
		}
		
		Collections.sort ( lvListOfTotals );
		
		for (SupervisorTotals total : lvListOfTotals ) {
			lvArray.put ( total.toJSON() );
		}
		
		return lvArray;
	}
	
	/**
	 * Selects the tenant's non-deleted users that have chat, email or social enabled. A user with
	 * role above 3 gets no entry, so later steps ignore that user's items as well. If an exception
	 * occurs mid-loop, it is logged and the rows already loaded stay in the map.
	 */
	private void  getListOfAgents (Long tenantId) {
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("tenantId[%s]:  getListOfAgents ", tenantId.toString()  );
		
		
		try {
	          // Loads the MySQL JDBC driver class by name. If the class is missing, the method
	          // logs and returns with the map unchanged, and every later step then finds no
	          // agents.
	          Class.forName("com.mysql.jdbc.Driver");
	      } catch (ClassNotFoundException e) {
	          ;
	          log.exception(e,"tenantId[%s]:  SupervisorGroupTotals::getListOfAgents - EXCEPTION drive name", tenantId.toString()  );
	          return;
	      }
          ODBCAccess odbcAccess = TenantAccessManager.getInstance().
                  getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

          // A null access object means no read connection is available for the tenant. The method
          // returns silently, adding no agents.
          if (odbcAccess == null) {
                  return;

          }
          try {
        		
  
        	  String lvQuery = "SELECT users.id,users.fname,users.lname,users.URLimage,users.currentStatusId," +
        			  			"users.email, users.role,users.five9userId," +
        			  			" users.videoEnabled, users.onVideo " +
                                        		" FROM users" +
                                        		" WHERE tenantId = ? AND deletionTime = 0" +
                                        		" AND (chatEnabled = 1 OR emailEnabled = 1 OR socialEnabled = 1 )" ;
                  odbcAccess.CreatePrepareStatement(lvQuery);
                  odbcAccess.SetField(1, tenantId);
                  ResultSet r = odbcAccess.Select();
                  while (r.next()) {
                	  
                	  Long userId = r.getLong("id");
                	  
                	// filter all supervisors and adviser to skip them from  counting 
                	  
                	  int role =  r.getInt("role");
                	  
                	   if  ( role > 3 )
                		continue;
                	  
                	  
                	  // Reusing an existing entry means a second load refreshes the profile fields
                	  // instead of replacing the accumulated totals.
                	  SupervisorTotals lvData = mMapOfUsers.get( userId );

                      if (lvData == null) {
                            // we have not initialized this agent.
                    	  lvData = new SupervisorTotals( -1L);
                          mMapOfUsers.put(userId, lvData);
                      }
                      lvData.setUserId( userId );
                      
                        lvData.setName(r.getString("fname") + " " + r.getString("lname"));
                        lvData.setEmail( r.getString("email") );
                        lvData.setURLimage( r.getString("URLimage") );
                        lvData.setStatusId( r.getInt("currentStatusId") );
                        lvData.setRole( role  );
                        lvData.setFive9UserId(r.getLong("five9userId"));
                    
                        // adding next field set of video info
                        // I introduced to try/catch, just to avoid possible exception of 
                        // MySql data. It should not exists, but just in case.
                      
                        try {
                        	// These two columns are read inside their own try, so a failure here
                        	// does not end the row loop. If reading videoEnabled fails, onVideo is
                        	// skipped too.
                        	lvData.setVideoEnabled(r.getLong("videoEnabled"));	
                        	lvData.setOnVideo(r.getLong("onVideo"));
					} catch (Exception e) {
					}
                  }
                  
          } catch (Exception e) {
        	  log.exception( e , "tenantId[%s]:  getAgentsOfGroup - EXCEPTION ", tenantId.toString()  );
          } finally {
                // Runs after both success and exception, so the connection is released even when
                // the loop stops early.
                odbcAccess.Disconnect();

          }
         return ;
	}
	
	/**
	 * Loads only the users whose ids appear in listOfUsers, with the same active and channel
	 * filters but no role filter. New entries carry groupId.
	 */
	private void getAgentsOfGroup ( Long tenantId, Long groupId, String listOfUsers) {
		
		
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("tenantId[%s]:  getAgentsOfGroup  groupId [%s]" , tenantId.toString(), groupId.toString()  );
		
		
		try {
	          Class.forName("com.mysql.jdbc.Driver");
	      } catch (ClassNotFoundException e) {
	          ;
	          log.exception(e,"tenantId[%s]:  SupervisorGroupTotals::getAgentsOfGroup - EXCEPTION drive name", tenantId.toString()  );
	          return;
	      }
          ODBCAccess odbcAccess = TenantAccessManager.getInstance().
                  getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

          if (odbcAccess == null) {
                  return;

          }
          try {
        		
          
              
        	  // Parsing happens inside the try, so a null list or a non-numeric id is caught and
        	  // logged, and no agents are added. The parsed count also sizes the IN placeholders,
        	  // which keeps the binds below in step with the SQL.
        	  List<Long> lvUserIds = parseUserIds(listOfUsers);
        	  String lvQuery = "SELECT users.id, users.fname, users.lname, users.URLimage, users.currentStatusId, " +
        			  				"users.email, users.role, users.five9userId, "+
        			  				" users.videoEnabled, users.onVideo " +
        			  		" FROM users " + 
                              " WHERE  id  IN " + placeholders(lvUserIds.size()) +
                              " AND tenantId = ? " +
                              " AND deletionTime = 0 AND (chatEnabled = 1 OR emailEnabled = 1 OR socialEnabled = 1 ) " ;
        	  
                  odbcAccess.CreatePrepareStatement(lvQuery);
                  // The IN list comes before tenantId in this query, so the ids take positions 1
                  // to n and tenantId takes n+1. With 3 ids, the ids bind at 1, 2 and 3 and the
                  // tenant at 4. With none, placeholders gives "(NULL)" and tenantId binds at 1.
                  int lvIndex = 1;
                  for (Long lvUserId : lvUserIds) {
                      odbcAccess.SetField(lvIndex++, lvUserId);
                  }
                  odbcAccess.SetField(lvIndex, tenantId);
                  ResultSet r = odbcAccess.Select();
                  while (r.next()) {
                	  
                	  Long userId = r.getLong("id");
                	  
                	  
                	  SupervisorTotals lvData = mMapOfUsers.get( userId );

                      if (lvData == null) {
                            // we have not initialized this agent.
                    	  lvData = new SupervisorTotals( groupId);
                          mMapOfUsers.put(userId, lvData);
                      }
                      lvData.setUserId( userId );
                      
                        lvData.setName(r.getString("fname") + " " + r.getString("lname"));
                        lvData.setEmail( r.getString("email") );
                        lvData.setURLimage( r.getString("URLimage") );
                        lvData.setStatusId( r.getInt("currentStatusId") );
                        lvData.setRole( r.getInt("role") );
                        lvData.setFive9UserId(r.getLong("five9userId"));
                        // adding next field set of video info
                        // I introduced to try/catch, just to avoid possible exception of 
                        // MySql data. It should not exists, but just in case.
                      
                        try {
                        	lvData.setVideoEnabled(r.getLong("videoEnabled"));	
                        	lvData.setOnVideo(r.getLong("onVideo"));
						} catch (Exception e) {
						}
                        
                  }
                  
          } catch (Exception e) {
        	  log.exception( e , "tenantId[%s]:  getAgentsOfGroup - EXCEPTION ", tenantId.toString()  );
          } finally {
                odbcAccess.Disconnect();

          }
         return ;
	}
	
	/**
	 * Tenant-wide responded items: any worker id above 1, profileId above -1, and resDate within
	 * the window.
	 */
	private void getAgentOutreachedTotals (Long tenantId, Long startTime, Long endTime ) {
		LoggerI log = Log5jImp.getInstance();
		
		
		log.debug("tenantId[%s]:  getAgentOutreachedTotals" , tenantId.toString()  );
		
		
		try {
	          Class.forName("com.mysql.jdbc.Driver");
	      } catch (ClassNotFoundException e) {
	          ;
	          log.exception(e,"tenantId[%s]:  SupervisorGroupTotals::getAgentOutreachedTotals - EXCEPTION drive name", tenantId.toString()  );
	          return;
	      }
		
		
		// Set of holidays
		 Set<DateTime> lvTenantHolidays = SLADuration.loadTenantHolidaysFromDatabase( tenantId );
		// map of working hours
		Map<Integer, WorkingDay> lvTenantWorkingHours =  SLADuration.loadTenantWorkingHours( tenantId );
		 
         SLADuration sla = new SLADuration( lvTenantHolidays,  lvTenantWorkingHours );
         
         
         
          ODBCAccess odbcAccess = TenantAccessManager.getInstance().
                  getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

          if (odbcAccess == null) {
                  return;

          }
          try {
        	  	
        	  	String lvParams = "  socialitems.profileId > -1 " ;
        	  	
        	  	lvParams += " AND workedById > 1  ";
        	  	
        	  String lvQuery = "SELECT workedById,resDate, assignedTime, lastDispositionId,mediatype" +
				  				" FROM socialitems ";
        	  lvQuery +=  " WHERE  socialitems.tenantId = ? AND " + lvParams;  
        	  	
        	  lvQuery +=	" AND wasResponded = 1  " ;
        	  	
        	  	// The window bounds are Longs computed in getSupervisorTotals and concatenated
        	  	// into the SQL. tenantId is the only bound parameter, at position 1. BETWEEN
        	  	// includes both ends.
        	  	lvQuery += " AND resDate BETWEEN " + startTime + " AND  " + endTime ;
                  odbcAccess.CreatePrepareStatement(lvQuery);
                  odbcAccess.SetField(1, tenantId);
                  log.debug("tenantId[%s]:  SupervisorGroupTotals::getAgentOutreachedTotals - query [%s]", tenantId.toString(), lvQuery  );
                  
                  ResultSet r = odbcAccess.Select();
                  // All DateTime values built in this loop use UTC, and the same zone is passed to
                  // calculateElapsedTime.
                  DateTimeZone dtz = DateTimeZone.forID("UTC");
                  
                  while (r.next()) {
                      
                	  Long userId = r.getLong("workedById");
                	  SupervisorTotals lvData = mMapOfUsers.get( userId );

                      // Items worked by users that the agent step did not load are dropped here.
                      if (lvData == null) {
                     	 continue;
                      }
                      
                      // The columns hold epoch seconds, and Joda's constructor wants milliseconds.
                      // For example, 1,700,000,000 becomes 1,700,000,000,000. lastDispositionId is
                      // scaled and used as a timestamp in the same way.
                      Long lvAssignTime  = r.getLong("assignedTime")  * 1000;
                      Long lvDispositionTime = r.getLong("lastDispositionId") * 1000 ;
                      Long lvResolutionTime = r.getLong("resDate") * 1000 ;
                      int lvMediaType =  r.getInt("mediatype");
                      
                     
                     
                      
                      // The item is counted before any duration check, so outreach counts include
                      // items whose handle time comes back null.
                      lvData.addOutreached(lvMediaType );
                      
                      // SLA calculation per agent
                      DateTime fromDate = new DateTime( lvAssignTime,dtz );
                      DateTime toDate = new DateTime( lvResolutionTime,dtz );
                      // Handle time runs from assignment to resolution. A null duration skips both
                      // the max check and the sum for this item.
                      Duration duration =  sla.calculateElapsedTime(fromDate, toDate, dtz);
                      if (duration != null) {
                          lvData.checkMaxHandleTime ( lvMediaType, duration.getStandardSeconds() );
                          lvData.addHandleTime(lvMediaType, duration.getStandardSeconds());
                      }
                      
                      // Progress time is added only when the disposition falls after assignment.
                      // For example, assigned at 1,000 s and disposed at 1,600 s gives the
                      // SLA-measured span between them. A value of 0 or anything earlier adds
                      // nothing.
                      if (lvDispositionTime > lvAssignTime){
                    	  fromDate = new DateTime( lvAssignTime,dtz );
                      	  toDate = new DateTime( lvDispositionTime,dtz );
                      	duration =  sla.calculateElapsedTime(fromDate, toDate, dtz);
                      	if (duration != null) {
                      		 lvData.addProgressTime(lvMediaType, duration.getStandardSeconds());	
                      	}
                      }
                  } // while loop
	                  
          } catch (Exception e) {
        	  log.exception( e , "tenantId[%s]:  getAgentOutreachedTotals - EXCEPTION ", tenantId.toString()  );
          } finally {
                odbcAccess.Disconnect();

          }
         return ;
		
	}

	/**
	 * Same fold as the tenant-wide version, except that workers are limited to the parsed id list
	 * instead of any id above 1.
	 */
	private void getAgentOutreachedTotals (Long tenantId, Long groupId, String listOfUsers, Long startTime, Long endTime ) {
		LoggerI log = Log5jImp.getInstance();
		
		
		log.debug("tenantId[%s]:  getAgentOutreachedTotals  groupId [%s]" , tenantId.toString(), groupId.toString()  );
		
		
		try {
	          Class.forName("com.mysql.jdbc.Driver");
	      } catch (ClassNotFoundException e) {
	          ;
	          log.exception(e,"tenantId[%s]:  SupervisorGroupTotals::getAgentOutreachedTotals - EXCEPTION drive name", tenantId.toString()  );
	          return;
	      }
		
		
		// Set of holidays
		 Set<DateTime> lvTenantHolidays = SLADuration.loadTenantHolidaysFromDatabase( tenantId );
		// map of working hours
		Map<Integer, WorkingDay> lvTenantWorkingHours =  SLADuration.loadTenantWorkingHours( tenantId );
		 
         SLADuration sla = new SLADuration( lvTenantHolidays,  lvTenantWorkingHours );
         
          ODBCAccess odbcAccess = TenantAccessManager.getInstance().
                  getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

          if (odbcAccess == null) {
                  return;

          }
          try {
        		
        	  	
        	  	// With an empty list, placeholders yields "IN (NULL)". That comparison is never
        	  	// true in SQL, so no items are folded.
        	  	List<Long> lvUserIds = parseUserIds(listOfUsers);
        	  	String  lvParams = "  socialitems.profileId > -1 " ;

        	  	lvParams += " AND workedById in  " + placeholders(lvUserIds.size());
			
				
				String lvQuery =  "SELECT workedById,resDate, assignedTime, lastDispositionId,mediatype" +
		  				" FROM socialitems ";
				
				lvQuery +=  " WHERE  socialitems.tenantId = ? AND " + lvParams;
			 	
			 	lvQuery +=	" AND wasResponded = 1  " ;
			 	
			 	lvQuery += " AND resDate BETWEEN " + startTime + " AND  " + endTime ;
        		
                  odbcAccess.CreatePrepareStatement(lvQuery);
                  // Here tenantId precedes the IN list, so it binds at 1 and the ids start at 2.
                  // With 2 ids, the tenant binds at 1 and the ids at 2 and 3.
                  odbcAccess.SetField(1, tenantId);
                  int lvIndex = 2;
                  for (Long lvUserId : lvUserIds) {
                      odbcAccess.SetField(lvIndex++, lvUserId);
                  }
                  log.debug("tenantId[%s]:  SupervisorGroupTotals::getAgentOutreachedTotals - query [%s]", tenantId.toString(), lvQuery  );
                  
                  ResultSet r = odbcAccess.Select();
                  DateTimeZone dtz = DateTimeZone.forID("UTC");
                  
                  while (r.next()) {
                      
                	  Long userId = r.getLong("workedById");
                	  SupervisorTotals lvData = mMapOfUsers.get( userId );

                      if (lvData == null) {
                     	 continue;
                      }
                      
                      Long lvAssignTime  = r.getLong("assignedTime")  * 1000;
                      Long lvDispositionTime = r.getLong("lastDispositionId") * 1000 ;
                      Long lvResolutionTime = r.getLong("resDate") * 1000 ;
                      int lvMediaType =  r.getInt("mediatype");
                      
                     
                      
                      lvData.addOutreached(lvMediaType );
                      
                      // SLA calculation per agent
                      DateTime fromDate = new DateTime( lvAssignTime,dtz );
                      DateTime toDate = new DateTime( lvResolutionTime,dtz );
                      Duration duration =  sla.calculateElapsedTime(fromDate, toDate, dtz);
                      if (duration != null) {
                          lvData.checkMaxHandleTime ( lvMediaType, duration.getStandardSeconds() );
                          lvData.addHandleTime(lvMediaType, duration.getStandardSeconds());
                      }
                      
                      if (lvDispositionTime > lvAssignTime){
                    	  fromDate = new DateTime( lvAssignTime,dtz );
                      	  toDate = new DateTime( lvDispositionTime,dtz );
                      	duration =  sla.calculateElapsedTime(fromDate, toDate, dtz);
                      	if (duration != null) {
                      		 lvData.addProgressTime(lvMediaType, duration.getStandardSeconds());	
                      	}
                      }
                  } // while loop
	                  
          } catch (Exception e) {
        	  log.exception( e , "tenantId[%s]:  getAgentOutreachedTotals - EXCEPTION ", tenantId.toString()  );
          } finally {
                odbcAccess.Disconnect();

          }
         return ;
		
	}

	/**
	 * Counts unresponded items (wasResponded = 0) per listed worker and media type, across all
	 * time. The window arguments are not used in the query. Each group's count goes to setAssigned
	 * for that media type.
	 */
	private void getAgentAssignedTime ( Long tenantId, Long groupId, String listOfUsers, Long startTime, Long endTime ) {
		
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("tenantId[%s]:  getAgentAssignedTime  groupId [%s]" , tenantId.toString() , groupId.toString()  );
		
		try {
	          Class.forName("com.mysql.jdbc.Driver");
	      } catch (ClassNotFoundException e) {
	          ;
	          log.exception(e,"tenantId[%s]:  SupervisorGroupTotals::getAgentAssignedTime - EXCEPTION drive name", tenantId.toString()  );
	          return;
	      }
		
          ODBCAccess odbcAccess = TenantAccessManager.getInstance().
                  getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
          if (odbcAccess == null) {
                  return;

          }
          try {
				
				List<Long> lvUserIds = parseUserIds(listOfUsers);
				String  lvParams = "  socialitems.profileId > -1 " ;

				lvParams += " AND workedById in  " + placeholders(lvUserIds.size());
				
				String lvQuery = " SELECT workedById,mediatype,  count(1) as assigned " +
						" FROM socialitems ";
				
				lvQuery += " WHERE  socialitems.tenantId = ? AND " + lvParams  ;
				
				lvQuery +=	" AND wasResponded = 0 " ;
				
				lvQuery += " group by workedById,mediatype" ;
				
                  odbcAccess.CreatePrepareStatement(lvQuery);
                  odbcAccess.SetField(1, tenantId);
                  // As in the outreach query, tenantId comes before the IN list, so the ids bind
                  // from position 2 onward.
                  int lvIndex = 2;
                  for (Long lvUserId : lvUserIds) {
                      odbcAccess.SetField(lvIndex++, lvUserId);
                  }
                  log.debug("tenantId[%s]:  SupervisorGroupTotals::getAgentAssignedTime - query [%s]", tenantId.toString(),  lvQuery );
                  
                  ResultSet r = odbcAccess.Select();
                  while (r.next()) {
                	  Long userId = r.getLong("workedById");
                	  SupervisorTotals lvData = mMapOfUsers.get( userId );

                      // Counts for workers without an entry are ignored, which keeps the result
                      // limited to agents loaded in the first step.
                      if (lvData == null) {
                     	 continue;
                      }
                      lvData.setAssigned( r.getInt("mediatype"), r.getInt("assigned")  );
                  }
          }catch (Exception e) {
        	  log.exception( e , "tenantId[%s]:  getAgentAssignedTime - EXCEPTION ", tenantId.toString()  );
          } finally {
                odbcAccess.Disconnect();

          }
		
		
		return ;
	}

	/**
	 * Tenant-wide open-item counts use a different filter from the group variant. It counts items
	 * whose dispositionId is -1, 0 or 1 and whose startTime is at least 0, for any worker id above
	 * 1. The results are grouped per worker and media type.
	 */
	private void getAgentAssignedTime ( Long tenantId, Long startTime, Long endTime ) {
		
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("tenantId[%s]:  getAgentAssignedTime  " , tenantId.toString()  );
		
		try {
	          Class.forName("com.mysql.jdbc.Driver");
	      } catch (ClassNotFoundException e) {
	          ;
	          log.exception(e,"tenantId[%s]:  SupervisorGroupTotals::getAgentAssignedTime - EXCEPTION drive name", tenantId.toString()  );
	          return;
	      }
		
          ODBCAccess odbcAccess = TenantAccessManager.getInstance().
                  getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
          if (odbcAccess == null) {
                  return;

          }
          try {
			
        	  long lvTime = System.currentTimeMillis() / 1000 - 86400;
        	  
			String lvQuery = "SELECT workedById, mediatype, count(1) as assigned" +
            		" FROM socialitems WHERE" +
            		" tenantId = ? AND" +
            		" profileId > -1 " +
            		" AND workedById > 1 " +
            		" AND dispositionId in (-1,0,1) " +
            		" AND startTime >= 0 " ;
            		
           // group by id and mediatype
            lvQuery += " GROUP BY workedById, mediatype " ;

                        			
                  odbcAccess.CreatePrepareStatement(lvQuery);
                  // tenantId is the only placeholder in this query.
                  odbcAccess.SetField(1, tenantId);
                  log.debug("tenantId[%s]:  SupervisorGroupTotals::getAgentAssignedTime - query [%s]", tenantId.toString(),  lvQuery );
                  
                  ResultSet r = odbcAccess.Select();
                  while (r.next()) {
                	  Long userId = r.getLong("workedById");
                	  SupervisorTotals lvData = mMapOfUsers.get( userId );

                      if (lvData == null) {
                     	 continue;
                      }
                      lvData.setAssigned( r.getInt("mediatype"), r.getInt("assigned")  );
                  }
          }catch (Exception e) {
        	  log.exception( e , "tenantId[%s]:  getAgentAssignedTime - EXCEPTION ", tenantId.toString()  );
          } finally {
                odbcAccess.Disconnect();

          }
		
		return ;
	}

	/**
	 * Turns a text list into ids. The method trims the input, strips one outer pair of
	 * parentheses, splits on commas, trims each part, and strips one pair of single quotes from
	 * parts longer than one character. Empty parts are skipped. For example, "('12', '7',)" gives
	 * [12, 7], and "" gives an empty list. A part that is not a number throws
	 * NumberFormatException.
	 */
	private static List<Long> parseUserIds(String listOfUsers) {
		List<Long> lvIds = new LinkedList<Long>();
		String lvList = listOfUsers.trim();
		if (lvList.startsWith("(") && lvList.endsWith(")")) {
			lvList = lvList.substring(1, lvList.length() - 1);
		}
		for (String lvPart : lvList.split(",")) {
			String lvId = lvPart.trim();
			// The length check keeps a lone quote from being stripped. A pair of quotes with
			// nothing between them reduces to an empty id, which is then skipped.
			if (lvId.length() > 1 && lvId.startsWith("'") && lvId.endsWith("'")) {
				lvId = lvId.substring(1, lvId.length() - 1).trim();
			}
			if (lvId.isEmpty()) {
				continue;
			}
			lvIds.add(Long.valueOf(lvId));
		}
		return lvIds;
	}

	/**
	 * Builds the IN list to match the bind count. A count of 3 gives "(?,?,?)". A count of 0 gives
	 * "(NULL)", which keeps the SQL valid with nothing to bind.
	 */
	private static String placeholders(int count) {
		if (count == 0) {
			return "(NULL)";
		}
		StringBuilder lvBuilder = new StringBuilder("(");
		for (int i = 0; i < count; i++) {
			lvBuilder.append(i == 0 ? "?" : ",?");
		}
		return lvBuilder.append(")").toString();
	}

	
}
