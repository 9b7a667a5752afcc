/*
 * Holds one agent's item-filter settings (date range, dispositions, profiles, clusters, spam,
 * sentiment, priority, sort order and a mode per channel) and turns them into SQL fragments that
 * getItems and getContentSearchCount append to a large socialitems query. It also writes item
 * state changes (disposition, worker lock, replies, response time) through per-tenant ODBCAccess
 * connections. Scalar filter fields default to -1 and arrays to empty; setting a scalar to 0 while
 * its companion array is non-empty makes the search use that array's values. getItems picks one of
 * five query modes, pages the rows in memory, then fills each item from bulk lookups keyed by a
 * quoted list of the page's ids. Each method that touches the database opens its own connection
 * from TenantAccessManager and disconnects it in a finally block.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.data.DispositionManager;
import com.sococare.data.ItemReply;
import com.sococare.data.NextBestAction;
import com.sococare.data.Rule;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter fields are read each time a search clause is built, so a value changed through a setter
 * applies to the next getItems or getContentSearchCount call on this instance, and toJSON reports
 * the same values back.
 */
public class AgentSettings {

    /**
     * Channel mode value that the three per-channel ACD type fields are compared against. It is
     * static and non-final, so setACD_CHERRY_PICKING changes the value every instance compares
     * with, and also the default stored in the type fields of instances created afterwards,
     * because those field initialisers read it at construction.
     */
    public static int ACD_CHERRY_PICKING = 1;

    /**
     * Second channel mode value. The shown methods only test whether a type equals
     * ACD_CHERRY_PICKING, so this value, like any value other than ACD_CHERRY_PICKING, simply
     * counts as not cherry picking.
     */
    public static int ACD_ACD_QUEUE = 2;

    /**
     * True only when none of the social, chat and email types equals ACD_CHERRY_PICKING. With the
     * defaults (all three cherry picking) it returns false, and it stays false while even one
     * channel is still cherry picking.
     */
    public boolean onlyACDInteraction()
    {
        if (socialACDtype != ACD_CHERRY_PICKING && chatACDtype != ACD_CHERRY_PICKING
                && emailACDtype != ACD_CHERRY_PICKING)
        {
            return true;
        }

        return false;
    }

    /**
     * Maps the three channel modes to a mediaType condition that covers only the cherry-picked
     * channels, using the ranges its branches imply: social below 1000, chat 1000 or 1010, email
     * 2000. Each non-blank result starts with AND, so getSearchClause can append it directly after
     * its priority condition.
     */
    public String mediaTypeParam()
    {
        if ( socialACDtype != ACD_CHERRY_PICKING && chatACDtype != ACD_CHERRY_PICKING && emailACDtype != ACD_CHERRY_PICKING ) {

            // No channel is cherry picked, so the condition pins mediaType to one fixed value
            // rather than to any channel's range.
            return " AND socialitems.mediaType = -77 ";
        }

        if ( socialACDtype == ACD_CHERRY_PICKING && chatACDtype != ACD_CHERRY_PICKING && emailACDtype != ACD_CHERRY_PICKING) {
            return " AND socialitems.mediaType < 1000 ";
        }
        else if ( socialACDtype != ACD_CHERRY_PICKING && chatACDtype == ACD_CHERRY_PICKING && emailACDtype != ACD_CHERRY_PICKING) {
            return " AND (socialitems.mediaType = 1000  OR socialitems.mediaType = 1010) ";
        }
        else if ( socialACDtype != ACD_CHERRY_PICKING && chatACDtype != ACD_CHERRY_PICKING && emailACDtype == ACD_CHERRY_PICKING) {
            return " AND socialitems.mediaType = 2000 ";
        }

        else if (socialACDtype == ACD_CHERRY_PICKING && chatACDtype == ACD_CHERRY_PICKING  && emailACDtype != ACD_CHERRY_PICKING) {
            // Social plus chat: the single bound <= 1010 takes in everything below 1000 together
            // with both chat values 1000 and 1010.
            return " AND socialitems.mediaType <= 1010 ";
        }
        else if (socialACDtype == ACD_CHERRY_PICKING && chatACDtype != ACD_CHERRY_PICKING  && emailACDtype == ACD_CHERRY_PICKING) {
            // Social plus email needs an OR because the two ranges are not adjacent; the
            // parentheses keep the OR from binding with the surrounding AND conditions.
            return " AND (socialitems.mediaType < 1000  OR socialitems.mediaType = 2000) ";
        }

        else if (socialACDtype != ACD_CHERRY_PICKING && chatACDtype == ACD_CHERRY_PICKING  && emailACDtype == ACD_CHERRY_PICKING) {
            // Chat plus email: >= 1000 takes in 1000, 1010 and 2000 with a single bound.
            return " AND socialitems.mediaType >= 1000 ";
        }

        // Reached only when all three channels are cherry picked, the one combination no branch
        // above tests, so the default settings add no media restriction at all.
        return " ";
    }

    /**
     * Serialises the current settings for the client. Scalars are always written; each array is
     * written only when it is not null, so a setter that stored null simply leaves that key out.
     */
    public JSONObject toJSON()
    {
        try
        {
            JSONObject lvJSON = new JSONObject();
            lvJSON.put("isFIFO", isFIFO);
            lvJSON.put("dateRangeStart", dateRangeStart);
            lvJSON.put("dateRangeEnd", dateRangeEnd);
            lvJSON.put("profileId", profileId);
            lvJSON.put("refreshRate", refreshRate);

            lvJSON.put("dispositionId", dispositionId);

            lvJSON.put("isSpam",isSpam);
            lvJSON.put("isSentiment",isSentiment);
            lvJSON.put("clusterId", clusterId);
            lvJSON.put("priority", priority);
            lvJSON.put("includeMine", includeMine);
            lvJSON.put("lockByUserId", lockByUserId);
            lvJSON.put("lockByDate", lockByDate);
            lvJSON.put("username", username);
            lvJSON.put("userId", userId);

            lvJSON.put("autoLock", autoLock);

            lvJSON.put("sortInfluence", sortInfluence);

            if (dispositions != null)
            {
                lvJSON.put("dispositions",dispositions);
            }

            if (clusters != null)
            {
                lvJSON.put("clusters",clusters);
            }

            if (spams != null)
            {
                lvJSON.put("spams", spams);
            }

            if (profiles != null)
            {
                lvJSON.put("profiles", profiles);
            }

            if (priorities != null )
            {
                lvJSON.put("priorities", priorities);
            }

            if (sentiments != null )
            {
                lvJSON.put("sentiments", sentiments);
            }

            // The JSON keys use ACDType with a capital T, while the fields and their accessors
            // spell it ACDtype; a reader of this object must use the key spelling.
            lvJSON.put("chatACDType", chatACDtype);
            lvJSON.put("emailACDType", emailACDtype);
            lvJSON.put("socialACDType", socialACDtype);

            return lvJSON;
        }
        catch (Exception e)
        {
            // Any exception from building the object yields null instead of a partially filled
            // JSONObject, so callers must check for null.
            return null;
        }
    }


    public static int getACD_CHERRY_PICKING() {
        return ACD_CHERRY_PICKING;
    }

    public static void setACD_CHERRY_PICKING(int aCD_CHERRY_PICKING) {
        ACD_CHERRY_PICKING = aCD_CHERRY_PICKING;
    }

    public static int getACD_ACD_QUEUE() {
        return ACD_ACD_QUEUE;
    }

    public static void setACD_ACD_QUEUE(int aCD_ACD_QUEUE) {
        ACD_ACD_QUEUE = aCD_ACD_QUEUE;
    }

    public JSONArray getDispositions() {
        return dispositions;
    }

    /**
     * The array is stored by reference, so entries the caller adds to it afterwards are seen by
     * the next search clause built from this instance.
     */
    public void setDispositions(JSONArray dispositions) {
        this.dispositions = dispositions;
    }

    public JSONArray getClusters() {
        return clusters;
    }

    public void setClusters(JSONArray clusters) {
        this.clusters = clusters;
    }

    public JSONArray getProfiles() {
        return profiles;
    }

    public void setProfiles(JSONArray profiles) {
        this.profiles = profiles;
    }

    public JSONArray getSpams() {
        return spams;
    }

    public void setSpams(JSONArray spams) {
        this.spams = spams;
    }

    public JSONArray getPriorities() {
        return priorities;
    }

    public void setPriorities(JSONArray priorities) {
        this.priorities = priorities;
    }

    public JSONArray getSentiments() {
        return sentiments;
    }

    public void setSentiments(JSONArray sentiments) {
        this.sentiments = sentiments;
    }

    public int getChatACDtype() {
        return chatACDtype;
    }

    /**
     * Changing a channel type changes both onlyACDInteraction and the mediaType condition that
     * getItems adds in its queue mode.
     */
    public void setChatACDtype(int chatACDtype) {
        this.chatACDtype = chatACDtype;
    }

    public int getEmailACDtype() {
        return emailACDtype;
    }

    public void setEmailACDtype(int emailACDtype) {
        this.emailACDtype = emailACDtype;
    }

    public  int getSocialACDtype() {
        return socialACDtype;
    }

    public void setSocialACDtype( int socialACDtype) {
         this.socialACDtype = socialACDtype;
    }

    public int getSortInfluence() {
        return sortInfluence;
    }

    public void setSortInfluence(int sortInfluence) {
        this.sortInfluence = sortInfluence;
    }

    public int getAutoLock() {
        return autoLock;
    }

    public void setAutoLock(int autoLock) {
        this.autoLock = autoLock;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getLockByUserId() {
        return lockByUserId;
    }

    public void setLockByUserId(Long lockByUserId) {
        this.lockByUserId = lockByUserId;
    }

    public Long getLockByDate() {
        return lockByDate;
    }

    public void setLockByDate(Long lockByDate) {
        this.lockByDate = lockByDate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getIncludeMine() {
        return includeMine;
    }

    public void setIncludeMine(int includeMine) {
        this.includeMine = includeMine;
    }

    public Long getDispositionId() {
        return dispositionId;
    }

    public void setDispositionId(Long dispositionId) {
        this.dispositionId = dispositionId;
    }

    public int getIsSpam() {
        return isSpam;
    }

    public void setIsSpam(int isSpam) {
        this.isSpam = isSpam;
    }

    public int getIsSentiment() {
        return isSentiment;
    }

    public void setIsSentiment(int isSentiment) {
        this.isSentiment = isSentiment;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public boolean isFIFO() {
        return isFIFO;
    }

    /**
     * Besides the ORDER BY direction, getItems copies the inverse of this flag onto each loaded
     * item as its LIFO flag.
     */
    public void setFIFO(boolean isFIFO) {
        this.isFIFO = isFIFO;
    }

    public Long getDateRangeStart() {
        return dateRangeStart;
    }

    public void setDateRangeStart(Long dateRangeStart) {
        this.dateRangeStart = dateRangeStart;
    }

    public Long getDateRangeEnd() {
        return dateRangeEnd;
    }

    public void setDateRangeEnd(Long dateRangeEnd) {
        this.dateRangeEnd = dateRangeEnd;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    /**
     * true sorts by datePublished ascending, so the oldest items come first; false sorts
     * descending.
     */
    boolean isFIFO = true;
    /**
     * The date bounds are in Unix seconds, the same unit as the System.currentTimeMillis()/1000
     * value they are combined with in the clause; a value of 0 or less means no bound on that
     * side.
     */
    Long dateRangeStart = -1L;
    Long dateRangeEnd = -1L;
    /**
     * -1 by default. getSearchClause uses the profiles array only when this is exactly 0, while
     * getSearchClauseOLD treats a positive value as a single profile to match.
     */
    Long profileId = -1L;

    /**
     * When this is 0 and dispositions is non-empty, getSearchClause matches by disposition instead
     * of by open status, and getItems also widens its worker condition so claimed items can be
     * listed.
     */
    Long dispositionId = -1L;
    /**
     * getSearchClause applies the spams array only when this is 0; getSearchClauseOLD instead
     * reads 0 as spam only and 1 as non-spam directly.
     */
    int isSpam = -1;
    /**
     * getSearchClause applies the sentiments array only when this is 0; getSearchClauseOLD reads
     * 0, 1 and 2 as negative, neutral and positive.
     */
    int isSentiment =  -1;
    /**
     * 0 enables the clusters array in getSearchClause; in getSearchClauseOLD a positive value is
     * one cluster and -1 asks for rows without any issue tag.
     */
    long clusterId = -1L;
    /**
     * 0 enables the priorities array in getSearchClause; in getSearchClauseOLD the values 1 to 3
     * select that relevancy.
     */
    int priority = -1;
    int refreshRate = 0;
    /**
     * includeMine through autoLock are held here and written out by toJSON; none of the
     * clause-building methods in this class read them.
     */
    int includeMine = 1;
    Long lockByUserId = -1L;
    Long lockByDate = -1L;
    String username = "";
    Long userId = -1L;
    int autoLock = 1;
    // 1 -influence score
    int sortInfluence = 0;


    /**
     * The arrays start empty rather than null, so the null checks only matter after a setter
     * stored null; an empty array keeps its filter off even when the matching scalar is 0.
     */
    JSONArray dispositions = new JSONArray();
    JSONArray clusters = new JSONArray();
    JSONArray profiles = new JSONArray();
    JSONArray spams = new JSONArray();
    JSONArray priorities = new JSONArray();
    JSONArray sentiments = new JSONArray();

    /**
     * All three channels start in cherry-picking mode, which makes mediaTypeParam return a blank
     * condition and onlyACDInteraction return false until a setter changes them.
     */
    int chatACDtype = AgentSettings.ACD_CHERRY_PICKING;
    int emailACDtype =  AgentSettings.ACD_CHERRY_PICKING;
    int socialACDtype = AgentSettings.ACD_CHERRY_PICKING;

    /**
     * Builds a join-based profile restriction instead of an IN list: a derived table with one
     * literal SELECT per id, chained with UNION ALL. For profiles [3,7] with profileId 0 the
     * result is " INNER JOIN ( SELECT 3 AS pfId UNION ALL SELECT 7  ) AS profilesTmp ON
     * socialitems.profileId = profilesTmp.pfId ".
     */
    private String getProfilesJoin()
    {
        LoggerI log = Log5jImp.getInstance();

        StringBuilder profilesJoin = new StringBuilder(" INNER JOIN ( SELECT ");

        try
        {
            // A null or empty array, or any profileId other than 0, gives an empty string, which
            // leaves the query without a profile join.
            if (profiles == null || profiles.length() <= 0 || profileId != 0 )
            {
                return "";
            }

            log.debug("SEARCH:  Profiles [%s]",new Object[] {profiles.toString()});

            // getLong throws when an entry cannot be read as a number; the catch below logs it and
            // the method returns an empty string, dropping the join entirely.
            profilesJoin.append(String.valueOf(profiles.getLong(0)));


            // Only the first SELECT names its column; a UNION takes its column names from the
            // first branch, so the later SELECTs need no alias.
            profilesJoin.append(" AS pfId ");
            for (int i = 1; i < profiles.length(); i++)
            {

                profilesJoin.append ("UNION ALL SELECT ");
                profilesJoin.append(String.valueOf(profiles.getLong(i)));
                profilesJoin.append (" ");
            }

            // The join key is socialitems.profileId, so rows whose profile is not in the derived
            // table are removed by the inner join.
            profilesJoin.append(" ) AS profilesTmp ON socialitems.profileId = profilesTmp.pfId ");

            return profilesJoin.toString();

        } catch (Exception e) {
            log.exception(e,"EXCEPTION::  error setting profiles in search", new Object[] {});
        }

        return "";
    }

    /**
     * Sentiment conditions in which a manual tag wins and only a null manual tag lets the sign of
     * sentimentScore decide. The two-value sentiment filter below combines these; the one-value
     * branch writes the same text inline.
     */
    private static String sentiment_negative = " (socialitemstags.manualSentiment = -1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore < 0) ) ";
    private static String sentiment_neutral = " (socialitemstags.manualSentiment = 0 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore = 0)  ) ";
    private static String sentiment_positive = " (socialitemstags.manualSentiment = 1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore > 0)  ) ";

    /**
     * Builds the condition tail that callers place after their own AND, ending with ORDER BY. The
     * first fragment carries no leading AND, which is why callers supply it. immediateItems lifts
     * the 45-second delay on startTime, withClosedItems admits rows whose wasResponded is not 0,
     * and addMediaType appends mediaTypeParam. Each filter section has its own try, so an
     * exception in one section does not stop the later sections from being added.
     */
    private String getSearchClause(boolean immediateItems, boolean withClosedItems, boolean addMediaType)
    {
        LoggerI log = Log5jImp.getInstance();

        String lvSearchClause = "";

        /**
         * Doing this to keep us from loading items that were open more than 12 months
         */

        long searchBoundary = System.currentTimeMillis()/1000 - (60*60*24*365);

        try
        {
            // Selected dispositions replace the open-status test: rows are matched by
            // dispositionId whatever their wasResponded value. Example: dispositions [4,9] produce
            // " socialitems.dispositionId in ( 4, 9 )".
            if (dispositions != null && dispositions.length() > 0 && dispositionId == 0)
            {
                log.debug("SEARCH:  dispositions [%s]",new Object[] {dispositions.toString()});

                lvSearchClause += " socialitems.dispositionId in ( ";
                lvSearchClause += dispositions.getLong(0);

                for (int i = 1; i < dispositions.length(); i++)
                {
                    lvSearchClause += (", "+dispositions.getLong(i));
                }
                lvSearchClause += " )";

                // Disposition searches with no date range at all are limited to items whose
                // startTime falls within the last year, keeping the result from reaching every
                // item ever handled.
                if (dateRangeStart <= 0 && dateRangeEnd <=0)
                {
                    lvSearchClause += (" AND startTime > " + searchBoundary+" ");
                }
            } else {
                /**
                 * Note this only do this when user does not have disposition selections
                 */
                if (withClosedItems)
                {
                    // With closed items, every wasResponded value except -500 passes; without them
                    // only rows with wasResponded 0 match.
                    lvSearchClause += " wasResponded != -500 ";
                } else {
                    lvSearchClause += " wasResponded = 0  ";
                }
            }
        } catch (Exception e) {
            log.exception(e,"EXCEPTION::  error setting dispositions in search", new Object[] {});
        }


        // Start-time window: immediate searches take anything whose startTime is up to now, while
        // closed-item searches take only items at least 45 seconds old, (now_ms - 45000)/1000. The
        // startTime > 0 part drops rows whose startTime is 0 or below in both cases.
        if (immediateItems || withClosedItems) {
            if (immediateItems)
            {
                lvSearchClause += (" AND socialitems.startTime > 0  AND socialitems.startTime <= " + (System.currentTimeMillis()) / 1000);
            }
            else
            {
                lvSearchClause += (" AND socialitems.startTime > 0  AND socialitems.startTime <= " + (System.currentTimeMillis() - 45000) / 1000);
            }
        }



        /**
         *  Added date range in query if date ranges are selected
          */
        if (dateRangeStart > 0)
        {
            // Start bound only: the upper bound becomes the current time in seconds. Example:
            // start 1000 with end -1 gives datePublished >= 1000 AND datePublished <= now.
            if (dateRangeEnd <= 0 )
            {
                lvSearchClause += " AND socialitems.datePublished >= " + dateRangeStart + " AND socialitems.datePublished <= " + System.currentTimeMillis()/1000;
            }
            else
            {
                lvSearchClause += " AND socialitems.datePublished >= " + dateRangeStart + " AND socialitems.datePublished <= " + dateRangeEnd;
            }
        }
        else if (dateRangeEnd > 0)
        {
            // End bound only: there is no lower limit on datePublished.
            lvSearchClause +=  " AND socialitems.datePublished <= "+dateRangeEnd;
        }

        try {
            // With profileId 0 and a non-empty array, an IN list of the chosen profiles takes the
            // place of the default profileId > -1 condition. Example: [3,7] gives " AND
            // socialitems.profileId in ( 3, 7 )".
            if (profiles != null && profiles.length() > 0 && profileId == 0)
            {
               log.debug("SEARCH:  Profiles [%s]",new Object[] {profiles.toString()});

               lvSearchClause += " AND socialitems.profileId in ( ";
               lvSearchClause += profiles.getLong(0);


                for (int i = 1; i < profiles.length(); i++)
                {
                    lvSearchClause += (", "+profiles.getLong(i));
                }
                lvSearchClause += " )";
            }
            else {
                // excludes items with profile -1
                lvSearchClause += (" AND socialitems.profileId > -1 ");
            }
        } catch (Exception e) {
            log.exception(e,"EXCEPTION::  error setting profiles in search", new Object[] {});
        }

        /**
         * When looking for active items that have not been replied
         */
        if (!immediateItems && !withClosedItems)
        {
            if (immediateItems) {
                lvSearchClause += (" AND socialitems.startTime > 0  AND socialitems.startTime <= " + System.currentTimeMillis() / 1000);
            }
            else
            {
                // Default active-item search: only items whose startTime is at least 45 seconds in
                // the past, the same window the earlier block applies to closed-item searches.
                lvSearchClause += (" AND socialitems.startTime > 0  AND socialitems.startTime <= " + (System.currentTimeMillis() - 45000) / 1000);

            }
        }

        /**
         * Query based on the selected clusters
         */
          try {
              // A manual issue tag overrides the automatic one: a row matches when manualIssue is
              // in the list, or when manualIssue is null and autoIssue is in it. Example: clusters
              // [5,8] build " ( 5, 8 ) ", which is used for both IN tests.
              if (clusters != null && clusters.length() > 0 && clusterId == 0 )
              {
                  log.debug("SEARCH:  clusters [%s]",new Object[] {clusters.toString()});

                  String lvListOfClusters =  " ( ";
                  lvListOfClusters += clusters.getLong(0);


                  for (int i = 1; i < clusters.length(); i++)
                  {
                      lvListOfClusters += (", "+ clusters.getLong(i));
                  }
                  lvListOfClusters += " ) ";

                  lvSearchClause += (" AND (socialitemstags.manualIssue in " + lvListOfClusters + " OR ( socialitemstags.manualIssue is null AND socialitemstags.autoIssue in " + lvListOfClusters +
                      ")) ");

              }

          } catch (Exception e)
          {

          }


        /**
         * Query spams
         */
        try
        {
            // Only a one-element array filters. Its value 0 selects spam (manual flag 1, or no
            // manual flag and spamScore above 0.5), and any other value selects non-spam; arrays
            // of any other length add no spam condition.
            if (spams != null && spams.length()==1 && isSpam == 0 )
            {
                if (spams.getInt(0) == 0)
                {
                    lvSearchClause += (" AND (socialitemstags.manualSpam = 1 OR ( socialitemstags.manualSpam is null AND socialitemstags.spamScore > 0.5) ) ");
                }
                else
                {
                    lvSearchClause += (" AND (socialitemstags.manualSpam = 0 OR ( socialitemstags.manualSpam is null AND socialitemstags.spamScore <= 0.5) ) ");
                }
            }
        } catch (Exception e)
        {

        }

        /**
         * Query sentiments
         */
        try {
            // One value picks one sentiment class (-1, 0 or 1; any other value adds nothing). Two
            // values are OR-ed inside parentheses from the static fragments, where anything other
            // than -1 or 0 counts as positive. Three or more values add no sentiment condition.
            if (sentiments != null && sentiments.length()==1 && isSentiment == 0)
            {

                int lvSentiment = sentiments.getInt(0);

                if (lvSentiment == -1)
                {
                    lvSearchClause += (" AND (socialitemstags.manualSentiment = -1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore < 0) ) ");
                }
                else if  (lvSentiment == 0)
                {
                    lvSearchClause += (" AND (socialitemstags.manualSentiment = 0 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore = 0) ) ");

                }
                else if  (lvSentiment == 1)
                {
                    lvSearchClause += (" AND (socialitemstags.manualSentiment = 1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore > 0) ) ");

                }

            }
            else if (sentiments != null && sentiments.length()==2 && isSentiment == 0) {

                int lvSentiment1 = sentiments.getInt(0);
                int lvSentiment2 = sentiments.getInt(1);

                // Example: sentiments [-1, 1] give " AND ( " + negative + " OR " + positive + " )
                // "; the outer parentheses keep the OR from mixing with the surrounding AND
                // conditions.
                lvSearchClause += " AND ( ";

                if (lvSentiment1 == -1) {
                    lvSearchClause += sentiment_negative;
                } else if (lvSentiment1 == 0) {
                    lvSearchClause += sentiment_neutral;

                } else {
                    lvSearchClause += sentiment_positive;
                }

                lvSearchClause += " OR ";

                if  (lvSentiment2 == -1)
                {
                    lvSearchClause += sentiment_negative;
                }
                else if  (lvSentiment2 == 0)
                {
                    lvSearchClause += sentiment_neutral;

                }
                else {
                    lvSearchClause += sentiment_positive;
                }

                lvSearchClause += " ) ";
            }

        } catch (Exception e)
        {

        }


        /**
         * Query priorities
         */

        try
        {
            // Selected priorities become a relevancy IN list; otherwise only rows with relevancy
            // -1 are excluded. Example: [1,3] gives " AND socialitems.relevancy in ( 1, 3 )".
            if (priorities != null && priorities.length() > 0  && priority == 0)
            {
                log.debug("SEARCH:  priorities [%s]",new Object[] {priorities.toString()});
                lvSearchClause += " AND socialitems.relevancy in ( ";
                lvSearchClause += priorities.getLong(0);

                for (int i = 1; i < priorities.length(); i++)
                {
                    lvSearchClause += (", "+priorities.getLong(i));
                }
                lvSearchClause += " )";

            } else {
                lvSearchClause += " AND socialitems.relevancy != -1 ";
            }

        } catch (Exception e)
        {

        }

         // The content-search callers pass false here, so the channel modes narrow only the queue
         // listing built by getItems.
         if (addMediaType) {
             lvSearchClause += mediaTypeParam();
         }

        // ORDER BY closes the fragment, so a caller can add nothing after it except LIMIT.
        lvSearchClause += " ORDER BY ";

         if (sortInfluence == 1)
         {
             lvSearchClause += " author.influenceScore DESC, ";

         }

        // Ascending date order when FIFO so the oldest items come first; when influence sorting is
        // on it is the first key and the date only breaks ties.
        if (isFIFO) {
            lvSearchClause += " socialitems.datePublished ";
        }
        else
        {
            lvSearchClause += " socialitems.datePublished DESC ";

        }

        return lvSearchClause;

    }

    /**
     * Single-value variant of the search clause. It reads the scalar ids directly instead of the
     * arrays and starts with its own leading AND. pNewItemCount, when 0 or more, is used as a
     * lower bound on startTime; otherwise acdLogin chooses between the immediate window and the
     * 45-second window.
     */
    public String getSearchClauseOLD(Long pNewItemCount, boolean acdLogin, boolean withClosedItems)
    {
        String lvSearchClause = " AND ";

        // A positive dispositionId selects that disposition with wasResponded above -2. -1 selects
        // open items whose dispositionId is 0 or less. 0 and other negative values keep every
        // dispositionId above -2, limited to open items unless withClosedItems is set.
        if (dispositionId > 0)
        {
            lvSearchClause += " wasResponded > -2  AND socialitems.dispositionId = "+dispositionId;
        }
        else if (dispositionId == -1)
        {
            lvSearchClause += " wasResponded = 0 AND socialitems.dispositionId <= 0 ";
        }
        else
        {
            if (!withClosedItems) {
                lvSearchClause += " wasResponded = 0 AND socialitems.dispositionId > -2 ";
            }
            else
            {
                lvSearchClause += " wasResponded != -500 AND socialitems.dispositionId > -2 ";


            }
        }

        if (dateRangeStart > 0)
        {
            if (dateRangeEnd <= 0 ) {
                lvSearchClause += " AND socialitems.datePublished >= " + dateRangeStart + " AND socialitems.datePublished <= " + System.currentTimeMillis()/1000;
            }
            else
            {
                lvSearchClause += " AND socialitems.datePublished >= " + dateRangeStart + " AND socialitems.datePublished <= " + dateRangeEnd;
            }
        }
        else if (dateRangeEnd > 0)
        {
            lvSearchClause +=  " AND socialitems.datePublished <= "+dateRangeEnd;
        } else {
            // With no date bound, only rows whose datePublished is above -1 pass.
            lvSearchClause += " AND socialitems.datePublished > -1 ";
        }

        if (profileId > 0)
        {
            lvSearchClause += " AND socialitems.profileId = "+profileId;
        } else
        {
            lvSearchClause += " AND socialitems.profileId > -1 ";
        }

        // Example: pNewItemCount 500 adds startTime > 500 and no upper bound, so items scheduled
        // in the future are included, unlike in the two window branches.
        if (pNewItemCount >= 0)
        {
            lvSearchClause += " AND socialitems.startTime > " + pNewItemCount;
        }
        else if (acdLogin)
        {
            lvSearchClause += (" AND socialitems.startTime > 0  AND socialitems.startTime <= "+System.currentTimeMillis()/1000);

        } else {
            lvSearchClause += (" AND socialitems.startTime > 0  AND socialitems.startTime <= "+(System.currentTimeMillis() - 45000)/1000);

        }

        // clusterId -1 asks for rows that have neither a manual nor an automatic issue; 0 and any
        // other negative value add no cluster condition.
        if (clusterId > 0)
        {
            lvSearchClause += " AND (socialitemstags.manualIssue = " + clusterId +
                    " OR ( socialitemstags.manualIssue is null AND socialitemstags.autoIssue = "+clusterId+
                    ")) ";
        } else if (clusterId == -1)
        {
            lvSearchClause += " AND ( socialitemstags.manualIssue is null AND socialitemstags.autoIssue is null ) ";
        }
        else
        {
            lvSearchClause += " ";
        }

        // isSpam 0 selects spam and 1 selects non-spam, using the same manual-flag and 0.5 score
        // rules as the array filter in getSearchClause.
        if (isSpam == 0)
        {
            lvSearchClause += " AND (socialitemstags.manualSpam = 1 OR ( socialitemstags.manualSpam is null AND socialitemstags.spamScore > 0.5) ) ";
        }
        else if (isSpam == 1)
        {
            lvSearchClause += " AND (socialitemstags.manualSpam = 0 OR ( socialitemstags.manualSpam is null AND socialitemstags.spamScore <= 0.5) ) ";
        }
        else
        {
            lvSearchClause += " ";
        }

        // Here 0, 1 and 2 mean negative, neutral and positive, while the sentiments array in
        // getSearchClause uses -1, 0 and 1 for the same three classes.
        if (isSentiment == 0)
        {
            lvSearchClause += " AND (socialitemstags.manualSentiment = -1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore < 0) ) ";
        }
        else if  (isSentiment == 1)
        {
            lvSearchClause += " AND (socialitemstags.manualSentiment = 0 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore = 0) ) ";
        }
        else if (isSentiment == 2) {
            lvSearchClause += " AND (socialitemstags.manualSentiment = 1 OR ( socialitemstags.manualSentiment is null AND socialitemstags.sentimentScore > 0) ) ";

        }
        else
        {
            lvSearchClause += " ";
        }

        // Only relevancy 1, 2 or 3 is matched exactly; any other priority just excludes relevancy
        // -1.
        if (priority == 1)
        {
            lvSearchClause += " AND socialitems.relevancy = 1 ";
        }

        else if (priority == 2)
        {
            lvSearchClause += " AND socialitems.relevancy = 2 ";

        }
        else if (priority == 3)
        {
            lvSearchClause += " AND socialitems.relevancy = 3 ";

        } else {
            lvSearchClause += " AND socialitems.relevancy != -1 ";
        }


        lvSearchClause += " ORDER BY ";

        if (sortInfluence == 1)
        {
            lvSearchClause += " author.influenceScore DESC, ";

        }

        if (isFIFO) {
            lvSearchClause += " socialitems.datePublished ";
        }
        else
        {
            lvSearchClause += " socialitems.datePublished DESC ";

        }

        return lvSearchClause;
    }

    /**
     * Writes a disposition to one item. isClose 1 closes it, setting wasResponded 1 and both
     * resDate and dispositionTime to now in seconds. Any other value keeps it open with
     * wasResponded 0 and resDate 0, and isClose 2 also releases the caller's lock and tells every
     * agent of the tenant the item was abandoned. Returns GENERAL_SUCCESS only when the update
     * reports a positive result.
     */
    public int setDisposition(String pUsername, Long tenantId, Long userId, String pItemId, Long pDispositionId, int isClose)
    {
        LoggerI log = Log5jImp.getInstance();

        log.debug("Agent[%s]:  setDisposition Item [%s] Disposition [%s] isClose[%d] tenantId[%s]",
                new Object[] {pUsername,pItemId,pDispositionId.toString(), isClose,tenantId.toString()});


        try {
            // Loads the MySQL JDBC driver class so it can register itself; when the class is
            // missing the method returns an error before asking for a connection. Every database
            // method below repeats this check.
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  setDisposition - EXCEPTION drive name",new Object[]{pUsername});

            return ErrorCodes.GENERAL_ERROR;
        }

        // Updates go through the tenant's write connection; a null access ends the call with
        // GENERAL_ERROR before any statement is prepared.
        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null )
        {
            return ErrorCodes.GENERAL_ERROR;
        }

        try
        {
            if (isClose == 1)
            {
                odbcAccess.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?, wasResponded = 1, resDate = ?, dispositionTime=? WHERE id = ?");
                odbcAccess.SetField(1, pDispositionId);
                // resDate and dispositionTime come from two separate clock readings, so at a
                // second boundary they can differ by one.
                odbcAccess.SetField(2,System.currentTimeMillis() / 1000);
                odbcAccess.SetField(3,System.currentTimeMillis() / 1000);
                odbcAccess.SetField(4,pItemId);
            }
            else // keep as OPEN item
            {
                odbcAccess.CreatePrepareStatement("UPDATE socialitems SET dispositionId = ?,dispositionTime=?, wasResponded = 0, resDate = 0,lastDispositionId = ? WHERE id = ?");
                odbcAccess.SetField(1, pDispositionId);
                odbcAccess.SetField(2,System.currentTimeMillis() / 1000);
                odbcAccess.SetField(3,System.currentTimeMillis() / 1000);
                odbcAccess.SetField(4,pItemId);
               // Passing false to setWorkByAbandon matters: with true, a successful release would
               // call setDisposition again with DEFAULT_DISPOSITIONID and replace the disposition
               // chosen by this call.
               if (isClose == 2)
               {
                   /**
                    * Release the item without setting the default disposition and tell all agents
                    * that the item was abandoned
                    */

                   setWorkByAbandon(pUsername, tenantId,userId,pItemId,false);

                   Agents.getInstance().sendMessageToAll(tenantId, AgentMessages.workByAbandonSuccess(pItemId));
               }
            }
            int lvDBResult = odbcAccess.InsertUpdate();

            // Only a positive result from InsertUpdate counts as success; 0 or below is reported
            // as GENERAL_ERROR.
            if (lvDBResult <= 0 )
            {
                return ErrorCodes.GENERAL_ERROR;
            }

            return ErrorCodes.GENERAL_SUCCESS;


        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"EXCEPTION:: setDisposition",new Object[]{});
        } finally {
            // Runs on every path once a connection exists, including the returns inside the try,
            // so each call releases the access it obtained.
            odbcAccess.Disconnect();


        }

        return ErrorCodes.GENERAL_ERROR;
    }

    /**
     * Appends one row per disposition change to itemsdispositions with the change time in Unix
     * seconds, keeping a history apart from the current value stored in socialitems. Success here
     * means no exception was thrown; the result of InsertUpdate is not examined.
     */
    public int setDispositionHistory(String pUsername, String pItemId,Long pDispositionId, Long pTenantId, Long userId)
    {
        LoggerI log = Log5jImp.getInstance();

        log.debug("Agent[%s]:  setDispositionHistory Item [%s] Disposition [%s] userId[%s]",
                new Object[] {pUsername,pItemId,pDispositionId.toString(),userId.toString()});



        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  setDispositionHistory - EXCEPTION drive name",new Object[]{pUsername});

            return ErrorCodes.GENERAL_ERROR;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(pTenantId,
                TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null )
        {
            return ErrorCodes.GENERAL_ERROR;
        }

        try
        {
             odbcAccess.CreatePrepareStatement("INSERT INTO itemsdispositions (id,tenantId,dispositionId,userId,updateTime) VALUES (?,?,?,?,?)");
             odbcAccess.SetField(1,pItemId);
             odbcAccess.SetField(2,pTenantId);
             odbcAccess.SetField(3,pDispositionId);
             odbcAccess.SetField(4,userId);
             odbcAccess.SetField(5,System.currentTimeMillis() / 1000);
             odbcAccess.InsertUpdate();

              return ErrorCodes.GENERAL_SUCCESS;

        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"EXCEPTION: setDispositionHistory",new Object[]{});

        } finally {
            odbcAccess.Disconnect();


        }

        return ErrorCodes.GENERAL_ERROR;


    }

    /**
     * Claims an item for pUserId. Without force the UPDATE only matches while workedById is 0, so
     * when two agents go for the same free item only the update that runs first changes the row
     * and the other gets GENERAL_ERROR. With force the current owner is overwritten. Being static,
     * it uses no instance settings.
     */
    public static int setWorkBy(Long tenantId, String pUsername,Long pUserId, String pItemId, boolean forceWorkById)
    {
        LoggerI log = Log5jImp.getInstance();

        log.debug("Agent[%s]:  setWorkBy Item [%s]",
                new Object[] {pUsername,pItemId});


        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  setWorkBy - EXCEPTION drive name",new Object[]{pUsername});

            return ErrorCodes.GENERAL_ERROR;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null )
        {
            return ErrorCodes.GENERAL_ERROR;
        }

        try
        {
            if (forceWorkById) {
                odbcAccess.CreatePrepareStatement("UPDATE socialitems SET workedById = ? WHERE id = ?");
            } else {
                odbcAccess.CreatePrepareStatement("UPDATE socialitems SET workedById = ? WHERE id = ? AND workedById = 0");
            }
            odbcAccess.SetField(1,pUserId);
            odbcAccess.SetField(2,pItemId);

            int lvDBResult =  odbcAccess.InsertUpdate();

            // assignedTime is stamped only after the claim changed a row, in a second statement on
            // the same connection, so a failed claim leaves the earlier time in place.
            if (lvDBResult > 0 ) {
                odbcAccess.CreatePrepareStatement("UPDATE socialitems SET assignedTime = ? WHERE id = ?");
                odbcAccess.SetField(1,System.currentTimeMillis()/1000);
                odbcAccess.SetField(2,pItemId);
                odbcAccess.InsertUpdate();
                return ErrorCodes.GENERAL_SUCCESS;
            }

        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"EXCEPTION:: setWorkBy",new Object[]{});
        } finally {
            odbcAccess.Disconnect();


        }

        return ErrorCodes.GENERAL_ERROR;
    }

    /**
     * Reads the current owner of an item through the read connection. -1 covers an unknown id, a
     * missing driver, no connection and a failed query alike, while 0 is the value
     * setWorkByAbandon writes when an item is released.
     */
    public long getWorkBy(Long tenantId, String pUsername,String pItemId)
    {
        LoggerI log = Log5jImp.getInstance();

        log.debug("Agent[%s]:  getWorkBy Item [%s]",
                new Object[] {pUsername,pItemId});


        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  setWorkBy - EXCEPTION drive name",new Object[]{pUsername});

            return -1;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null )
        {
            return -1;
        }

        try
        {

            odbcAccess.CreatePrepareStatement("SELECT workedById FROM socialitems  WHERE id = ?");
            odbcAccess.SetField(1,pItemId);

            ResultSet r = odbcAccess.Select();
            if (r.next())
            {
               return r.getLong("workedById");
            } else {

                return -1;
            }

        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"EXCEPTION:: getWorkedBy",new Object[]{});
        } finally {
            odbcAccess.Disconnect();


        }

        return -1;


    }

    /**
     * Releases an item only while pUserId still holds it, putting workedById back to 0, the value
     * a non-forced setWorkBy needs before it can claim the item again. With withDefaultDispostion
     * true and a row released, it also sets DEFAULT_DISPOSITIONID through setDisposition with
     * isClose 0 and, when that succeeds, broadcasts the disposition to all agents of the tenant.
     */
    public int setWorkByAbandon(String pUsername,Long tenantId, Long pUserId, String pItemId,
                                Boolean withDefaultDispostion)
    {
        LoggerI log = Log5jImp.getInstance();

        log.debug("Agent[%s]:  setWorkByAbandon Item [%s] userId[%s] ",
                new Object[] {pUsername,pItemId, pUserId.toString() });

        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  setWorkByAbandon - EXCEPTION drive name",new Object[]{pUsername});

            return ErrorCodes.GENERAL_ERROR;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null )
        {
            return ErrorCodes.GENERAL_ERROR;
        }

        // Starts at 0 so that an exception during the update counts as nothing released in both
        // checks below.
        int lvResult = 0;

        try
        {

            odbcAccess.CreatePrepareStatement("UPDATE socialitems SET workedById = 0 WHERE id = ? AND workedById = ?");
            odbcAccess.SetField(1,pItemId);
            odbcAccess.SetField(2,pUserId);

            lvResult =  odbcAccess.InsertUpdate();
            log.debug("Agent[%s]:  setWorkByAbandon result [%d]",
                    new Object[] {pUsername,lvResult });


        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"EXCEPTION:: setWorkByAbandon",new Object[]{});
        } finally {
            // This connection is released before setDisposition runs, which obtains its own write
            // connection.
            odbcAccess.Disconnect();


        }


        // The default disposition is applied only when this call actually released the item, so a
        // call by a user who did not hold it changes nothing else.
        if (withDefaultDispostion && lvResult > 0) {

            log.debug("Agent[%s]:  Setting default dispostion REVIEW no action taken",
                    new Object[]{pUsername});

            if (setDisposition(pUsername, tenantId, pUserId, pItemId, DispositionManager.DEFAULT_DISPOSITIONID, 0) == ErrorCodes.GENERAL_SUCCESS)
           {
               log.debug("Agent[%s]:  Sending dispostion REVIEW to ALL",
                       new Object[]{pUsername});
               Agents.getInstance().sendMessageToAll(tenantId, AgentMessages.dispositionSuccess(pItemId, DispositionManager.DEFAULT_DISPOSITIONID));

           }

        }

        if (lvResult > 0 ) {
            return ErrorCodes.GENERAL_SUCCESS;
        }

        return ErrorCodes.GENERAL_ERROR;

    }


    /**
     * Stores an agent's reply under a new random UUID with parentId set to the item, then records
     * the reply in firstresponse through insertResponseTime. now is captured once so both rows
     * carry the same second. insertResponseTime logs its own failures and returns nothing, so only
     * an exception from the reply insert can make this method report GENERAL_ERROR.
     */
    public int itemReply(Long tenantId, Long profileId, Long userId, String pUsername, String pItemId, String pReplyMsg)
    {
        LoggerI log = Log5jImp.getInstance();

        log.debug("Agent[%s]:  itemReply Item [%s]",
                new Object[] {pUsername,pItemId});


        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  itemReply - EXCEPTION drive name",new Object[]{pUsername});

            return ErrorCodes.GENERAL_ERROR;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null )
        {
            return ErrorCodes.GENERAL_ERROR;
        }

        try
        {
            Long now = System.currentTimeMillis()/1000;
            odbcAccess.CreatePrepareStatement("INSERT into socialitemsreplies (id,parentId,tenantId,profileId,replyTime,userId, replyText) VALUES(?,?,?,?,?,?,?)");
            odbcAccess.SetField(1, UUID.randomUUID().toString());
            odbcAccess.SetField(2,pItemId);
            odbcAccess.SetField(3,tenantId);
            odbcAccess.SetField(4,profileId);
            odbcAccess.SetField(5,now);
            odbcAccess.SetField(6,userId);
            odbcAccess.SetField(7,pReplyMsg);
            odbcAccess.InsertUpdate();

            insertResponseTime(pItemId,tenantId, now, userId,profileId);

            return ErrorCodes.GENERAL_SUCCESS;

        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"EXCEPTION:: itemReply insert replies",new Object[]{});
        } finally {
            odbcAccess.Disconnect();


        }

        return ErrorCodes.GENERAL_ERROR;
    }


    /**
     * Runs one of five item queries, tested in this order: contentSearch, notificationsIds,
     * parentId, authorId longer than 3 characters, and finally the agent's own items or the
     * filtered queue. Rows are paged in memory between startId and stopId, each item is filled
     * from the row, and then rules, replies, next best actions, knowledge items, author accounts
     * and conversation clusters are attached from bulk lookups. Returns null for a non-positive
     * page size, a missing driver, no connection or any exception.
     */
    public ItemsSearch getItems(Long agentId,Long tenantId, String pUsername, int startId, int stopId, String authorId, String topicThreadId, boolean onlyMyItems,String parentId, String notificationsIds, boolean acdLogin, String contentSearch, int useSettings, boolean chatOnly)
    {
        LoggerI log = Log5jImp.getInstance();

        // Base SELECT with left joins to item data, attachments, tags, the working user's name,
        // topic, author and chat rows, filtered on tenantId as parameter 1. Every mode appends to
        // this string, which is why each branch binds tenantId as field 1 before its own fields.
        String initialQuery = "SELECT socialitems.id,socialitems.source,socialitems.tenantId,socialitems.profileId,socialitems.socialItemId,url,title,publicationId, socialitems.authorAccount, datePublished,mediatype,socialitems.author,socialitems.relevancy, startTime, workedById, dispositionId , wasResponded, NLUTask, NLUTime, rulesTask, rulesTime,NBATask,topics.topicName,socialitems.topicThreadId,socialitems.assignedTime,NBATime,socialitemsdata.fullData,  " +
                "socialitems.personId,socialitems.authorId, " +
                "socialitemstags.manualSentiment, socialitemstags.manualSpam, socialitemstags.spamScore, socialitemstags.sentimentScore,socialitemstags.manualIssue,socialitemstags.autoIssue,socialitemstags.autoTopic," +
                "users.fname,users.lname,socialitems.lang,socialitems.linkURL,socialitems.linkCaption, socialitems.iconURL,socialitems.likeCount,socialitems.pictureURL, socialitems.description,socialitems.place,socialitems.videoURL, socialitems.parentId, chatitems.wasTerminated, chatitems.usernames, " +
                "author.name, author.firstname, author.middleName, author.lastName, author.email,author.influenceScore, author.spamScore as authorSpamScore,author.enterpriseScore,author.gender,author.birthday,author.timezone,author.locale, author.locationName,author.bio," +
                "socialitems.resDate,socialitemsdata.telligentContainerId, socialitemsdata.replydata,attachments  " +
                "FROM socialitems LEFT JOIN socialitemsdata ON socialitems.Id = socialitemsdata.Id  LEFT JOIN facebookattachments ON socialitems.Id = facebookattachments.Id  LEFT JOIN socialitemstags ON  socialitemstags.socialitemid =  socialitems.id LEFT JOIN users ON users.id = socialitems.workedById  LEFT JOIN topics on topics.topicId = socialitems.topicThreadId  LEFT JOIN author on socialitems.personId = author.id  LEFT JOIN chatitems ON socialitems.Id = chatitems.Id  WHERE socialitems.tenantId = ? ";
        String lvQuery = initialQuery;

        log.debug("Agent[%s]:  getItems NEW ARCH startID[%d]   stopId[%d] authorId[%s] topicId[%s] parentId[%s]",
                new Object[] {pUsername,startId,stopId,authorId,topicThreadId,parentId != null? parentId : "NULL"});


        // Page size from inclusive bounds: startId 1 and stopId 20 give 20. A stopId below startId
        // returns null before any connection is opened.
        int lvLimit = stopId - startId + 1;
        if (lvLimit <= 0)
        {
            log.warn("Agent[%s]: getItems Limit is not correct 0",new Object[] {pUsername});
            return null;
        }

        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  getItems - EXCEPTION drive name",new Object[]{pUsername});

            return null;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null )
        {
            return null;
        }

        try
        {
            // contentSearch is appended directly after IN, so it must already be a parenthesised
            // list of ids, for example ('a','b').
            if (contentSearch != null) {

                String lvSettingsClause = "";
                if (useSettings == 1) {
                    // With useSettings 1 the agent filters are added in their immediate,
                    // closed-items-allowed form without the media filter, and their ORDER BY takes
                    // the place of the default newest-first ordering.
                    lvSettingsClause =  "AND" + getSearchClause(true,true,false);
                }

                // the settings clause ends with ORDER BY so it has to come after the id filter
                lvQuery = initialQuery + " AND socialitems.id in " + contentSearch + " " + lvSettingsClause;
                if (useSettings != 1) {
                    lvQuery += " ORDER BY socialitems.datePublished DESC ";
                }

                // The 200-row cap is applied in SQL before the in-memory paging, so a stopId above
                // 200 cannot reach further rows in this mode or any other capped mode.
                lvQuery += " LIMIT 200";

                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, tenantId);
            }
            else if (notificationsIds != null) {
             // Notification ids are appended the same way but with no ORDER BY or LIMIT, so this
             // mode is uncapped and its rows come back in no guaranteed order.
             lvQuery += " AND  socialitems.id in " + notificationsIds;

             odbcAccess.CreatePrepareStatement(lvQuery);
             odbcAccess.SetField(1, tenantId);

        } else if (parentId != null) {
                // Loads a thread: the row whose socialItemId equals parentId plus every row whose
                // parentId equals it, newest first. parentId is bound twice, as fields 2 and 3.
                lvQuery += " AND  (socialitems.socialItemId = ? OR parentId = ?)  ORDER BY socialitems.datePublished DESC LIMIT 200";
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, parentId);
                odbcAccess.SetField(3, parentId);

            } else if (authorId != null && authorId.length() > 3) {
                // Author mode lists items by one personId, optionally narrowed to one topic
                // thread. The placeholder count is the same in both cases, so field 3 is always
                // bound: the thread id when one longer than 3 characters is given, otherwise -10
                // as a lower bound.
                String lvTopicParam = " AND ";

                if (topicThreadId != null && topicThreadId.length() > 3)
                {
                    lvTopicParam += (" topicThreadId = ?");
                }
                else {
                    lvTopicParam += (" topicThreadId >= ?");
                }

                lvQuery += " AND  socialitems.personId = ? "+lvTopicParam+ "  ORDER BY socialitems.datePublished DESC LIMIT 200";
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, authorId);

                if (topicThreadId != null && topicThreadId.length() > 3)
                {
                    odbcAccess.SetField(3, topicThreadId);
                }
                else {
                    odbcAccess.SetField(3, -10);
                }
            } else {
                String lvParam = " AND ";

                if (onlyMyItems) {
                    // Only open items (wasResponded 0) held by agentId, newest first; the agent's
                    // filter settings are not applied in this mode.
                    lvParam += " socialitems.workedById = ? AND wasResponded = 0  ORDER BY socialitems.datePublished DESC LIMIT 200";
                    lvQuery += lvParam;

                    odbcAccess.CreatePrepareStatement(lvQuery);
                    odbcAccess.SetField(1, tenantId);
                    odbcAccess.SetField(2, agentId);

                } else {
                    // Queue mode normally shows only unclaimed items (workedById 0). With a
                    // disposition selection the condition becomes workedById != -1000, which
                    // admits claimed items too, in step with getSearchClause matching by
                    // disposition instead of open status.
                    if (dispositions != null && dispositions.length() > 0 && dispositionId == 0)
                    {
                        lvParam += " socialitems.workedById  != -1000 ";

                    } else
                    {
                        lvParam += " socialitems.workedById = 0 ";

                    }
                    // Applies all agent filters with the 45-second window and the channel media
                    // filter; the clause ends with ORDER BY, so LIMIT 200 is the only thing that
                    // can follow it.
                    lvQuery += (lvParam + " AND " + getSearchClause(false,false,true)+" LIMIT 200");
                    odbcAccess.CreatePrepareStatement(lvQuery);
                    odbcAccess.SetField(1, tenantId);

                }
            }

            int count = 0;
            String lvfDATA;

             ResultSet r = odbcAccess.Select();
            if (r.getStatement() != null)
            {
                log.debug("Agent[%s]:  getItems query [%s] ",new Object[] {pUsername, r.getStatement().toString()});
            }
              // Each id list starts with one quoted entry, so later ids are appended as ,'id' and
              // the IN ( ... ) built from it always has at least one element, even for an empty
              // page. Example: page ids a and b give '-100','a','b'.
              boolean lvGotAll = false;
              String lvListOfAutoTopics = "'-100'";
              String lvListOfItemsIds = "'-100'";
              String lvListOfNewPersonIds = "'-100'";
              // lvItemsMap finds an item by id when bulk results are attached; the topic and
              // author maps group items for the cluster and account passes; lvOrderListOfItems
              // keeps query order for the returned result.
              Map<String, com.sococare.data.Item> lvItemsMap = new HashMap<String, com.sococare.data.Item>();
              Map<Long, List<com.sococare.data.Item>> lvAutoTopicIdMap = new HashMap<Long, List<com.sococare.data.Item>>();
              Map<String, List<com.sococare.data.Item>> lvAuthorIdMap = new HashMap<String, List<com.sococare.data.Item>>();
              List<com.sococare.data.Item> lvOrderListOfItems = new LinkedList<com.sococare.data.Item>();
              Double lvSentiment = -2.0;
              Double lvSpam = -2.0;
              long lvClusterId = -1;
              com.sococare.data.Item lvItem;
              String lvTMP = null;
              String lvNewPersonId = null;


            // count counts every row read, skipped ones included. Example with startId 3 and
            // stopId 4: rows 1 and 2 are skipped, rows 3 and 4 are built, and row 5 sets lvGotAll
            // so the loop ends at the next test with count 5. With fewer rows, count is the number
            // of rows read.
            while (r.next() && lvGotAll == false)
            {
                 if (++count < startId) {
                     continue;
                 }
                 else if (count > stopId)
                 {
                     lvGotAll = true;
                     continue;
                 }

                 lvItem = new com.sococare.data.Item();
                 // The item's LIFO flag mirrors the sort direction used by the search clause, the
                 // inverse of isFIFO.
                 lvItem.setLIFO(!isFIFO);
                 lvItem.setId(r.getString("id"));
                 lvItem.setTenantId(r.getString("tenantId"));
                 lvItem.setProfileId(r.getString("profileId"));
                 lvItem.setSocialItemId(r.getString("socialItemId"));
                 lvItem.setSource(r.getString("source"));
                 lvItem.setUrl(r.getString("url"));
                 lvItem.setTitle(r.getString("title"));
                 lvItem.setPublicationId(r.getString("publicationId"));
                 lvItem.setAuthorAccount(r.getString("authorAccount"));
                 lvItem.setDatePublished(r.getString("datePublished"));
                 lvItem.setMediatype(r.getInt("mediatype"));
                 lvItem.setInfluenceScore(r.getDouble("influenceScore"));
                lvItem.setRelevancy(r.getDouble("relevancy"));
                 lvItem.setStartTime(r.getLong("startTime"));
                 lvItem.setWorkedById(r.getLong("workedById"));
                 lvItem.setDispositionId(r.getString("dispositionId"));
                 lvItem.setWasResponded(r.getLong("wasResponded"));

                /**
                 * Check if chat in this case set userName and chat terminated values
                 */
                if (lvItem.getMediatype() !=  1000 && lvItem.getMediatype() != 1010)
                {
                   // Non-chat items keep fullData as their start data: as-is for ordinary items
                   // (an empty string when null), and passed through the script filter below for
                   // email.
                   lvfDATA = r.getString("fullData");
                   if (lvItem.getMediatype() != 2000)
                   {

                      if (lvfDATA != null) {
                        lvItem.setItemStartData(lvfDATA);
                      }
                      else
                      {
                          lvItem.setItemStartData("");
                      }

                   } else  // should be an email
                   {
                       if (lvfDATA != null ) {
                           /* keep the full data but wrap script tags in HTML comments
                            * and rename event-handler attributes so they are not run
                            */
                           String protectAgainstJavaScript = lvfDATA.replaceAll("(?i)<script", "<!--<script");
                           protectAgainstJavaScript = protectAgainstJavaScript.replaceAll("(?i)</script\\s*>", "</script>-->");
                           // Example: "<img onerror=x>" becomes "<img data-onerror=x>", and
                           // "<SCRIPT>a</script >" becomes "<!--<script>a</script>-->"; the
                           // replacement text is lower case whatever case was matched.
                           protectAgainstJavaScript = protectAgainstJavaScript.replaceAll("(?i)([\\s/\"'])on(\\w+\\s*=)", "$1data-on$2");
                           lvItem.setItemStartData(protectAgainstJavaScript);
                       } else {
                           // An email with no data gets "[]" rather than the empty string used for
                           // ordinary items.
                           lvItem.setItemStartData("[]");
                       }
                   }

                } else {
                    // Chat rows wrap fullData in brackets to form an array and take custom fields,
                    // the termination flag and usernames from the chat join; a null fullData turns
                    // into the text [null] through string concatenation.
                    lvItem.setItemStartData("[" + r.getString("fullData") + "]");
                    lvItem.setChatCustomFieldsString(r.getString("replyData"));
                    lvItem.setChatTerminated(r.getInt("wasTerminated"));
                    lvItem.setUsernames(r.getString("usernames"));
                }


                 lvItem.setNLUTask(r.getInt("NLUTask"));
                 lvItem.setNLUTime(r.getLong("NLUTime"));
                 lvItem.setRulesTask(r.getInt("rulesTask"));
                 lvItem.setRulesTime(r.getLong("rulesTime"));
                 lvItem.setNBATask(r.getInt("NBATask"));
                 lvItem.setNBATime(r.getLong("NBATime"));
                 lvItem.setLang(r.getString("lang"));
                 lvItem.setLinkURL(r.getString("linkURL"));
                 lvItem.setLinkCaption(r.getString("linkCaption"));
                 lvItem.setIconURL(r.getString("iconURL"));
                 lvItem.setLikeCount(r.getLong("likeCount"));
                 lvItem.setPictureURL(r.getString("pictureURL"));
                 lvItem.setDescription(r.getString("description"));
                 lvItem.setPlace(r.getString("place"));
                 lvItem.setVideoURL(r.getString("videoURL"));
                 lvItem.setParentId(r.getString("parentId"));
                 lvItem.setTelligentId(r.getString("telligentContainerId"));
                 lvItem.setItemResponseData(r.getString("resDate"));

                 String lvTopicThreadId = r.getString("topicThreadId");

                 // A topicThreadId of 1000 is labelled "Unassigned" instead of taking the joined
                 // topic name.
                 if (lvTopicThreadId.compareToIgnoreCase("1000") == 0)
                 {
                     lvItem.setTopicThreadId(lvTopicThreadId);
                     lvItem.setTopic("Unassigned");

                 } else {
                     lvItem.setTopicThreadId(lvTopicThreadId);
                     lvItem.setTopic(r.getString("topicName"));
                 }

                 lvItem.setAssignedTime(r.getLong("assignedTime"));
                 lvItem.setPersonId(r.getString("personId"));
                 lvItem.setLockByName(r.getString("fname") + " " + r.getString("lname"));

                // For sentiment, spam and issue a manual tag overrides the computed score. The
                // column is read as a string so SQL NULL, or the text "null", can be told apart
                // from a manual 0; a parse or read failure falls back to 0.0, 0.0 or -1.
                try {
                    lvTMP = r.getString("manualSentiment");
                    if (lvTMP != null && lvTMP.equalsIgnoreCase("null") == false ) {
                        lvSentiment = Double.parseDouble(lvTMP);
                    }
                    else {
                        lvSentiment = r.getDouble("sentimentScore");
                    }
                    lvItem.setSentiment(lvSentiment);
                } catch (Exception e) {
                        lvItem.setSentiment(0.0);
                    }

                try {
                    lvTMP = r.getString("manualSpam");
                    if (lvTMP != null && lvTMP.equalsIgnoreCase("null") == false ) {
                        lvSpam = Double.parseDouble(lvTMP);
                    }
                    else {
                        lvSpam = r.getDouble("spamScore");
                    }
                    lvItem.setSpam(lvSpam);
                } catch (Exception e) {
                    lvItem.setSpam(0.0);
                }

                try {
                    lvTMP = r.getString("manualIssue");
                    if (lvTMP != null && lvTMP.equalsIgnoreCase("null") == false ) {
                        lvClusterId = Long.parseLong(lvTMP);
                    }
                    else {
                        lvClusterId = r.getLong("autoIssue");
                    }
                    lvItem.setCluserId(lvClusterId);
                } catch (Exception e) {
                    lvItem.setCluserId(-1L);
                }

                 lvItem.setPersonId(r.getString("personId"));


                /* Item ids are collected for the bulk lookups after the loop
                  */
                lvListOfItemsIds += (",'" + lvItem.getId() + "'");


                lvItemsMap.put(lvItem.getId(),lvItem);

                /**
                 * AUTO TOPIC IS A LONG VALUE BUT IT IS ADDED AS A QUOTED STRING TO THE IN LIST OF ANOTHER QUERY
                 */
                Long autoTopic = r.getLong("autoTopic");
                // getLong reads a NULL autoTopic as 0, so it is skipped. Each distinct positive
                // topic is added to lvListOfAutoTopics once, when its first item is seen; later
                // items with the same topic only join its list.
                if (autoTopic > 0)
                {
                   log.debug("FOUND:  autoTopic [%s]",new Object[] {autoTopic.toString()});

                   List<com.sococare.data.Item> lvListAutoTopic = lvAutoTopicIdMap.get(autoTopic);

                    if (lvListAutoTopic == null )
                    {
                        lvListAutoTopic = new ArrayList<com.sococare.data.Item>();
                        lvListAutoTopic.add(lvItem);
                        log.debug("FOUND:  autoTopic [%s] ad items[%s]",new Object[] {autoTopic.toString(),lvItem.getId()});
                        lvAutoTopicIdMap.put(autoTopic,lvListAutoTopic);

                        lvListOfAutoTopics += (",'" + autoTopic + "'");
                    } else {
                        lvListAutoTopic.add(lvItem);
                    }
                }

                lvNewPersonId = r.getString("personId");

                // Ids that are null, the text "null", or shorter than 32 characters are replaced
                // by a fresh UUID on the item and its author, so the author map always receives a
                // non-null key of its own for that item.
                if (lvNewPersonId == null || lvNewPersonId.equalsIgnoreCase("null") || lvNewPersonId.length() < 32)
                {
                    lvNewPersonId = UUID.randomUUID().toString();
                    lvItem.setPersonId(lvNewPersonId);
                } else {
                    // only valid person ids are looked up for accounts
                    lvListOfNewPersonIds +=  (",'" + lvNewPersonId + "'");
                }

                // The author object is built from the joined author columns; influenceScore is the
                // same column that was copied onto the item earlier.
                Author lvAuthor = new Author();
                lvAuthor.setId(lvNewPersonId);
                lvAuthor.setName(r.getString("name"));
                lvAuthor.setFname(r.getString("firstname"));
                lvAuthor.setMname(r.getString("middleName"));
                lvAuthor.setLname(r.getString("lastName"));
                lvAuthor.setEmail(r.getString("email"));
                lvAuthor.setInfluenceScore(r.getDouble("influenceScore"));
                lvAuthor.setSpamScore(r.getInt("authorSpamScore"));
                lvAuthor.setEnterpriseScore(r.getInt("enterpriseScore"));
                lvAuthor.setGender(r.getInt("gender"));
                lvAuthor.setBirthDate(r.getLong("birthday"));
                lvAuthor.setTimezone(r.getString("timezone"));
                lvAuthor.setLocale(r.getString("locale"));
                lvAuthor.setLocationName(r.getString("locationName"));
                lvAuthor.setBio(r.getString("bio"));

                // Items are grouped by author id so that the accounts returned per person below
                // can be attached to every item by that person.
                List<com.sococare.data.Item> lvListAuthorIdItems = lvAuthorIdMap.get(lvAuthor.getId());

                if (lvListAuthorIdItems == null)
                {
                    lvListAuthorIdItems = new LinkedList<com.sococare.data.Item>();
                    lvListAuthorIdItems.add(lvItem);
                    lvAuthorIdMap.put(lvAuthor.getId(),lvListAuthorIdItems);
                }
                else {
                    lvListAuthorIdItems.add(lvItem);
                }

                lvItem.setAuthor(lvAuthor.getName());
                lvItem.setmAuthor(lvAuthor);

                /**
                 * Get the item attributes defined for the tenant
                 */
                lvItem.setAttributes(Tenants.getItemAttributes(tenantId,lvItem.getId()));

                lvItem.setAttachments(r.getString("attachments"));

                lvOrderListOfItems.add(lvItem);

            }

            log.debug("Agent[%s]:  getItems got [%d] items ",new Object[] {pUsername, lvItemsMap.size()});

             /**
             * Note account part of the author
             */
            Map<String,List<AuthorAccount>> lvMapOfAuthorAccounts = AuthorAccount.getAccounts(pUsername, tenantId, lvListOfNewPersonIds);
            String lvAccountsAuthorId;
            List<com.sococare.data.Item> lvListAuthorIdItems;
            List<AuthorAccount> lvListAuthorAccounts;
            String lvTmp;

            // Each account returned for a person id is attached to every item of that author,
            // except accounts whose type is null or equals "Unknown" in any case; person ids with
            // no items or a null list are skipped.
            for (Map.Entry<String, List<AuthorAccount>> entry : lvMapOfAuthorAccounts.entrySet()) {
                lvAccountsAuthorId = entry.getKey();

                lvListAuthorIdItems =  lvAuthorIdMap.get(lvAccountsAuthorId);

                if (lvListAuthorIdItems == null) {
                    continue;
                }

                lvListAuthorAccounts = entry.getValue();
                if (lvListAuthorAccounts == null) {
                    continue;
                }

                for (com.sococare.data.Item iItem : lvListAuthorIdItems) {
                    for (AuthorAccount iAccount : lvListAuthorAccounts) {
                        lvTmp = iAccount.getType();

                        if  (lvTmp != null && lvTmp.compareToIgnoreCase("Unknown") != 0 ) {
                            iItem.addAuthorAccount(iAccount);
                        }
                    }
                }

            }



             // Rules, replies, next best actions and knowledge items are each loaded with one
             // query for the whole page and attached by item id; results whose id matches no item
             // in lvItemsMap are ignored.
             ConcurrentHashMap< String, List<Rule>> lvListRulesForAllItems = getRules(tenantId, pUsername, lvListOfItemsIds);
             List<Rule> lvListRules;
             ConcurrentHashMap< String, List<ItemReply>> lvMapReplyItems = null;
             List<ItemReply> lvListReplies = null;
             ConcurrentHashMap< String, List<NextBestAction>>  lvListNBAForAllItems = null;
             List<NextBestAction> lvListNBA = null;
             ConcurrentHashMap< String, List<com.sococare.data.TelligentKnowledge> > lvMapTelligentBase = null;
             List<com.sococare.data.TelligentKnowledge> lvListTelligent = null;

             for (Map.Entry<String, List<Rule>> entry : lvListRulesForAllItems.entrySet())
             {
                 lvListRules = entry.getValue();

                 for (Rule lvRule : lvListRules) {
                     lvItem = lvItemsMap.get(lvRule.getId());
                     if (lvItem != null)  {
                        lvItem.AddRule(lvRule);
                     }
                 }

             }

             /** Each item gets its list of replies
              */

           lvMapReplyItems = getReplyData(tenantId, pUsername, lvListOfItemsIds);

            if (lvMapReplyItems != null)
            {
                for (Map.Entry<String, List<ItemReply>> entry : lvMapReplyItems.entrySet())
                {
                    lvListReplies = entry.getValue();

                    for (ItemReply lvItemReply : lvListReplies) {
                        // Replies are matched by parentId, the item id that itemReply stored with
                        // each reply.
                        lvItem = lvItemsMap.get(lvItemReply.getParentId());
                        if (lvItem != null) {
                            lvItem.AddReply(lvItemReply);
                        }
                    }

                }
            }

            lvListNBAForAllItems = getNextBestActions(tenantId, pUsername, lvListOfItemsIds);

            for (Map.Entry<String, List<NextBestAction>> entry : lvListNBAForAllItems.entrySet())
            {
                lvListNBA = entry.getValue();

                for (NextBestAction lvNBA : lvListNBA) {
                    lvItem = lvItemsMap.get(lvNBA.getId());
                    if (lvItem != null) {
                       lvItem.AddNBA(lvNBA);
                    }
                }

            }

            lvMapTelligentBase = getTelligentKnowledgeBase(tenantId, pUsername,lvListOfItemsIds);

            for (Map.Entry<String, List< com.sococare.data.TelligentKnowledge>> entry : lvMapTelligentBase.entrySet())
            {
                lvListTelligent = entry.getValue();

                for (com.sococare.data.TelligentKnowledge lvTelligentItem : lvListTelligent) {
                    lvItem = lvItemsMap.get(lvTelligentItem.getItemId());
                    if (lvItem != null) {
                        lvItem.AddTelligent(lvTelligentItem);
                    }
                }
            }

            ClusterConversation lvClusterConversation;
            Map<Long, ClusterConversation> lvMapClusters;
            log.debug("Agent[%s]: Searching for topics [%s]",new Object[] {pUsername,lvListOfAutoTopics});
            // Conversation names and word clouds are fetched for the page's auto topics and copied
            // onto every item sharing that topic; a topic with no cluster entry leaves its items
            // unchanged.
            lvMapClusters = ClustersManager.getClusters(pUsername,tenantId,lvListOfAutoTopics);

            if (lvMapClusters != null) {

                log.debug("Agent[%s]: Found conversation topics checking items [%s] [%d]",
                        new Object[] {pUsername,lvListOfAutoTopics,lvAutoTopicIdMap.size()});

                for (Map.Entry<Long, List<com.sococare.data.Item>> lvMapEntry : lvAutoTopicIdMap.entrySet()) {
                    Long lvTopicIdOfITems = lvMapEntry.getKey();

                    log.debug("Agent[%s]: Looking for [%s]",new Object[] {pUsername,lvTopicIdOfITems.toString()});

                    lvClusterConversation = lvMapClusters.get(lvTopicIdOfITems);

                    if  (lvClusterConversation == null) {
                         continue;
                    }

                    log.debug("Agent[%s]: Found cluster conversation topics id [%s] items [%d]",
                            new Object[] {pUsername,lvTopicIdOfITems.toString(),lvMapEntry.getValue().size()});


                    for (com.sococare.data.Item lvTopicItem : lvMapEntry.getValue()) {

                            log.debug("Agent[%s]:  Add Cloud[%s] ",
                                    new Object[]{pUsername, lvClusterConversation.getCluserName()});

                            lvTopicItem.setConversationName(lvClusterConversation.getCluserName());
                            lvTopicItem.setConversationWordCloud(lvClusterConversation.getCloud());

                    }
                }

            }

            if (lvOrderListOfItems.size() > 0)
            {
             log.debug("Agent[%s]:  getItems - FIRST ITEMID [%s]",
                     new Object[] {pUsername,lvOrderListOfItems.get(0).getId()});
            }

            // count, not the page size, goes into the result: it is stopId + 1 when more rows
            // existed, and the number of rows read otherwise.
            ItemsSearch lvItemsSearch = new ItemsSearch(lvOrderListOfItems, count);
            return lvItemsSearch;


        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  getItems - EXCEPTION select",new Object[]{pUsername});

        } finally {
            // The connection is released here on every path, after all the bulk lookups, which
            // each opened and closed their own connection.
            odbcAccess.Disconnect();


        }

        return null;
    }

    /**
     * Counts matches for a content search with the agent filters in their immediate, open-only
     * form, using the report connection. There is no LIMIT, so the total can exceed the 200 rows
     * getItems returns for the same search. Any failure returns 0.
     */
    public int getContentSearchCount(String pUsername, Long agentId,Long tenantId, String contentSearch)
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("Agent:: getContentSearchCount", new Object[] {});

        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  getItems - EXCEPTION drive name",new Object[]{pUsername});

            return 0; // doesn't matter since this is only for count
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.REPORT_CONNECTION);
        if (odbcAccess == null )
        {
            return 0; // doesn't matter since this is only for count
        }

        try
        {

                String lvQuery = "SELECT count(1) as Total " +
                        "FROM socialitems LEFT JOIN socialitemsdata ON socialitems.Id = socialitemsdata.Id  LEFT JOIN socialitemstags ON  socialitemstags.socialitemid =  socialitems.id LEFT JOIN users ON users.id = socialitems.workedById  LEFT JOIN topics on topics.topicId = socialitems.topicThreadId  LEFT JOIN author on socialitems.personId = author.id  WHERE socialitems.tenantId = ? " ;

                // contentSearch is appended as-is, so it must be the same parenthesised id list
                // passed to getItems.
                lvQuery += (" AND  socialitems.id in " + contentSearch );

                // The filter clause ends with ORDER BY, which a single-row count result does not
                // need but which still leaves the statement valid.
                lvQuery += " AND "+getSearchClause(true, false, false);

                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, tenantId);

            ResultSet r = odbcAccess.Select();
            int lvTotal = 0;

            if (r.next())
            {
                // The alias Total is read as "total"; JDBC column labels are matched without
                // regard to case.
                lvTotal = r.getInt("total");
            }

            log.debug("Agent[%s]:  getContentSearchCount [%d] items ",new Object[] {pUsername, lvTotal});
            return lvTotal;

        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  getItems - EXCEPTION select",new Object[]{pUsername});
        } finally {
            odbcAccess.Disconnect();


        }

        return 0;
    }

    /**
     * NEXT BEST ACTIONS - actions defined by the system for the listed items, grouped by item id.
     * Errors are only logged and null is returned.
     */


    private ConcurrentHashMap<String, List<NextBestAction>> getNextBestActions(long tenantId, String pUsername, String listOfItems)
    {

        LoggerI log = Log5jImp.getInstance();


        log.debug("Agent[%s]: getNextBestActions [%s]",
                new Object[] {pUsername,listOfItems});


        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]: getNextBestActions - EXCEPTION drive name",new Object[]{pUsername});

            return null;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null )
        {
            return null;
        }

        try
        {
            // listOfItems is the quoted id list built in getItems and is placed directly inside IN
            // ( ... ), so the statement is prepared with no parameters to bind.
            String lvQuery = "SELECT itemId,action FROM agentnextaction where itemId in ( " + listOfItems + " )";

            log.debug("Agent[%s]:  getNextBestActions query [%s] ",new Object[] {pUsername, lvQuery});

            NextBestAction lvNextBestAction;
            List<NextBestAction> lvListNBA;

            odbcAccess.CreatePrepareStatement(lvQuery);
            ResultSet r = odbcAccess.Select();
            // Keyed by item id; each list keeps the actions in the order the rows were read.
            ConcurrentHashMap<String, List<NextBestAction>>  lvAccountIdMap = new ConcurrentHashMap<String, List<NextBestAction>>();

            while (r.next()) {

                lvNextBestAction = new NextBestAction();
                lvNextBestAction.setId(r.getString("itemId"));
                lvNextBestAction.setAction(r.getString("action"));

                lvListNBA = lvAccountIdMap.get(lvNextBestAction.getId());

                if (lvListNBA == null)
                {
                    lvListNBA = new ArrayList<NextBestAction>();
                    lvListNBA.add(lvNextBestAction);
                    lvAccountIdMap.put(lvNextBestAction.getId(), lvListNBA);

                } else {
                    lvListNBA.add(lvNextBestAction);
                }

            }

            log.debug("Agent[%s]:  getNextBestActions",new Object[] {pUsername});

            return lvAccountIdMap;

        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  getNextBestActions - EXCEPTION select",new Object[]{pUsername});
        } finally {
            odbcAccess.Disconnect();


        }

        return null;
    }

    /**
     * This function return a list of rules for each item since it store in bulk for all items that we are
     * going to return to their client this is call on the items search part
     */
    private ConcurrentHashMap<String, List<Rule>> getRules(Long tenantId, String pUsername, String listOfItems)
    {

        LoggerI log = Log5jImp.getInstance();


        log.debug("Agent[%s]: getRules [%s]",
                new Object[] {pUsername,listOfItems});


        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]: getRules - EXCEPTION drive name",new Object[]{pUsername});

            return null;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null )
        {
            return null;
        }

        try
        {
            // Loads each item's rules with their priority and post tag, grouped by itemId in the
            // same way as the next best actions.
            String lvQuery = "SELECT itemId,priority,posttag FROM automatedrules where itemId in ( " + listOfItems + " )";


            log.debug("Agent[%s]:  getRules query [%s] ",new Object[] {pUsername, lvQuery});

            Rule lvRule;
            List<Rule> lvListRules;

            odbcAccess.CreatePrepareStatement(lvQuery);
            ResultSet r = odbcAccess.Select();
            ConcurrentHashMap<String, List<Rule>>  lvAccountIdMap = new ConcurrentHashMap<String, List<Rule>>();

            while (r.next()) {

                lvRule = new Rule();
                lvRule.setId(r.getString("itemId"));
                lvRule.setPriority(r.getInt("priority"));
                lvRule.setTag(r.getString("posttag"));

                // The first rule seen for an item creates its list; later rules for that item are
                // appended to the same list.
                lvListRules = lvAccountIdMap.get(lvRule.getId());

                if (lvListRules == null)
                {
                    lvListRules = new ArrayList<Rule>();
                    lvListRules.add(lvRule);
                    lvAccountIdMap.put(lvRule.getId(), lvListRules);

                } else {
                    lvListRules.add(lvRule);
                }

            }


            log.debug("Agent[%s]:  getRules",new Object[] {pUsername});

            return lvAccountIdMap;

        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  getRules - EXCEPTION select",new Object[]{pUsername});
        } finally {
            odbcAccess.Disconnect();


        }

        return null;
    }

    /**
     * This function return a list of the reply data for each item since it store in bulk for all items
     * that we are going to return to their client this is call on the items search part
     */
    private ConcurrentHashMap<String, List<ItemReply>> getReplyData(Long tenantId, String pUsername, String listOfItems)
    {

        LoggerI log = Log5jImp.getInstance();


        log.debug("Agent[%s]: getReplyData [%s]",
                new Object[] {pUsername,listOfItems});


        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]: getReplyData - EXCEPTION drive name",new Object[]{pUsername});

            return null;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null )
        {
            return null;
        }

        try
        {
            // The inner join on users means a reply whose userId has no users row is not returned.
            // The replier's display name is fname, a space and lname.
            String lvQuery = "SELECT socialitemsreplies.id,socialitemsreplies.parentId,socialitemsreplies.tenantId,socialitemsreplies.profileId,socialitemsreplies.replyTime,socialitemsreplies.userId,socialitemsreplies.replyText,users.fname,users.lname  " +
                    " FROM socialitemsreplies  JOIN users on users.id = socialitemsreplies.userid  WHERE socialitemsreplies.parentId in ( " + listOfItems + " )";


            log.debug("Agent[%s]:  getReplyData query [%s] ",new Object[] {pUsername, lvQuery});

            ItemReply lvItemReply;
            String name;
            List<ItemReply> lvListReplies;

            odbcAccess.CreatePrepareStatement(lvQuery);
            ResultSet r = odbcAccess.Select();
            ConcurrentHashMap<String, List<ItemReply>>  lvAccountIdMap = new ConcurrentHashMap<String, List<ItemReply>>();

            while (r.next()) {

                name = r.getString("fname") + " " + r.getString("lname");



                lvItemReply  = new ItemReply(r.getString("id"),
                                            r.getString("parentId"),
                                            r.getLong("profileId"),
                                            r.getLong("replyTime"),
                                            r.getLong("userId"),
                                            r.getString("replyText"),
                                            name);


                // Grouped by parentId, the same key getItems uses to find the item a reply belongs
                // to.
                lvListReplies = lvAccountIdMap.get(lvItemReply.getParentId());

                if (lvListReplies == null)
                {
                    lvListReplies = new ArrayList<ItemReply>();
                    lvListReplies.add(lvItemReply);
                    lvAccountIdMap.put(lvItemReply.getParentId(), lvListReplies);

                } else {
                    lvListReplies.add(lvItemReply);
                }

            }


            log.debug("Agent[%s]:  getReplies",new Object[] {pUsername});

            return lvAccountIdMap;

        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  getReplies - EXCEPTION select",new Object[]{pUsername});
        } finally {
            odbcAccess.Disconnect();
        }

        return null;
    }

    /**
     * This function return the active knowledge base items for each item, in bulk for all items
     * that we are going to return to their client, grouped by item id
     */
    private ConcurrentHashMap<String, List<com.sococare.data.TelligentKnowledge>> getTelligentKnowledgeBase(Long tenantId, String pUsername, String listOfItems)
    {

        LoggerI log = Log5jImp.getInstance();


        log.debug("Agent[%s]: getTelligentKnowledgeBase [%s]",
                new Object[] {pUsername,listOfItems});


        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]: getTelligentKnowledgeBase - EXCEPTION drive name",new Object[]{pUsername});

            return null;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(tenantId,
                TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null )
        {
            return null;
        }

        try
        {
            // Only rows with active = 'Y' are read, ordered by priority ascending across all
            // items; since rows are appended as read, each item's list is also in ascending
            // priority order.
            String lvQuery = "SELECT title,insiteitemurl,parentsococareid,contenttype " +
                                    "FROM telligentknowledgeitems WHERE  parentsococareid in ( " + listOfItems + " ) AND active = ?  " +
                                    "ORDER BY priority ASC";

            log.debug("Agent[%s]:  getTelligentKnowledgeBase query [%s] ",new Object[] {pUsername, lvQuery});

            com.sococare.data.TelligentKnowledge telligentKnowledge;
            List<com.sococare.data.TelligentKnowledge> listOfTelligent;

            odbcAccess.CreatePrepareStatement(lvQuery);
            // The active flag is the only bound parameter; the id list is already part of the SQL
            // text.
            odbcAccess.SetField(1,"Y");
            ResultSet r = odbcAccess.Select();
            ConcurrentHashMap<String, List<com.sococare.data.TelligentKnowledge>> lvAccountIdMap = new ConcurrentHashMap<String, List<com.sococare.data.TelligentKnowledge>>();

            while (r.next()) {

                telligentKnowledge = new com.sococare.data.TelligentKnowledge(  r.getString("parentsococareid"),
                        r.getString("title"),
                        r.getString("insiteitemurl"),
                        r.getString("contenttype"));


                listOfTelligent = lvAccountIdMap.get(telligentKnowledge.getItemId());

                if (listOfTelligent == null)
                {
                    listOfTelligent = new ArrayList<com.sococare.data.TelligentKnowledge>();
                    listOfTelligent.add(telligentKnowledge);
                    lvAccountIdMap.put(telligentKnowledge.getItemId(), listOfTelligent);

                } else {
                    listOfTelligent.add(telligentKnowledge);
                }

            }


            log.debug("Agent[%s]:  getTelligentKnowledgeBase",new Object[] {pUsername});

            return lvAccountIdMap;

        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent[%s]:  getTelligentKnowledgeBase - EXCEPTION select",new Object[]{pUsername});
        } finally {
            odbcAccess.Disconnect();
        }

        return null;
    }


    /**
     * Records one reply in firstresponse with its time, user and profile. The connection is
     * requested for -1L rather than for tenantId, while tenantId is stored as a column of the row.
     * Failures are logged and never reported to the caller, since the method returns nothing.
     */
    public  static void insertResponseTime(String id,Long tenantId, Long replyTime, Long userId, Long profileId)
    {
        LoggerI log = Log5jImp.getInstance();

        log.debug("insertResponseTime::  tenantId[%s] userId[%s]",
                new Object[] {tenantId.toString(),userId.toString()});


        try {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            (Log5jImp.getInstance()).exception(e,"Agent:  insertResponseTime - EXCEPTION drive name",new Object[]{});

            return;
        }

        ODBCAccess odbcAccess =  (TenantAccessManager.getInstance()).getODBCAccess(-1L,
                TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null )
        {
            return;
        }

        try
        {
            String lvQuery = "INSERT INTO firstresponse (id,tenantId,replyTime,userId,profileId) VALUES (?,?,?,?,?) ";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1,id);
            odbcAccess.SetField(2,tenantId);
            odbcAccess.SetField(3,replyTime);
            odbcAccess.SetField(4,userId);
            odbcAccess.SetField(5,profileId);

            // The insert result is not examined; any outcome that does not throw counts as done.
            odbcAccess.InsertUpdate();




        } catch (Exception e)
        {
            (Log5jImp.getInstance()).exception(e,"insertResponseTime - EXCEPTION select",new Object[]{});
            return;

        } finally {
            // The connection is released even after the early return in the catch block, since
            // finally runs on that path too.
            odbcAccess.Disconnect();
        }

    }



}
