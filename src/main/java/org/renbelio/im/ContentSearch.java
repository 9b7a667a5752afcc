/*
 * Runs a keyword search over one tenant's items, either through a Solr HTTP query or a MySQL
 * full-text query, and keeps the outcome in instance state instead of returning it. Both paths set
 * total and build itemsFound as a parenthesised, quoted id list that opens with a 'notused' entry,
 * so the list has at least one element even when no ids are added. search calls searchTotal first
 * and runs the id query only when the count is positive, and each of the two opens and closes its
 * own report connection for the tenant. Callers read getItemsFound and getTotal after a search,
 * while resultArray is filled separately through addResults.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.data.Item;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentSearch {

	/**
	 * Match count from the last search: searchTotal sets it to the full-text count and
	 * getSOLRItemsFromServer to the number of ids it kept. A search that fails early or is skipped
	 * leaves the previous value in place.
	 */
	int total = 0;
	/**
	 * Item JSON collected by addResults; none of the search methods write to it.
	 */
	JSONArray resultArray = new JSONArray();

	/**
	 * Id list such as "('notused', 'a1', 'b2')"; it stays null until a search gets as far as
	 * building it.
	 */
	private String itemsFound = null;

	/**
	 * Drops only one leading space, so "  cat" becomes " cat". It reads charAt(0), so the input
	 * must be non-empty.
	 */
	private String removeFirstBlank(String keyWords) {
		String firstChar = String.valueOf(keyWords.charAt(0));
		if (firstChar.equalsIgnoreCase(" ")) {
			keyWords = keyWords.replaceFirst(" ", "");
		}
		return keyWords;
	}

	public void getSOLRItemsFromServer(long startPeriod, long endPeriod,
			String keyWords, long tenantid) {
		LoggerI log = Log5jImp.getInstance();

		try {

			log.debug(" getSOLRItems()");

			log.debug("   KeyWords: %s", keyWords);

			String query = removeFirstBlank(keyWords);

			log.debug("  Final Query: %s", query);

			// Encoded so that spaces and symbols in the keywords travel as a single q parameter
			// value.
			query = URLEncoder.encode(query, "UTF-8");

			String solrURL = StartupProperties.getInstance().getSolrp_URL();
			String params = null;

			// The creation-time range filter is added only when both bounds are positive;
			// searchSOLR passes 0 for a missing bound, which selects the unfiltered form. Both
			// forms filter on the tenant, rank by score and ask for at most 2000 rows.
			if (startPeriod > 0 && endPeriod > 0)
				params = "?q=" + query + "&mm=0&fq=+sid_tenantId:" + tenantid
						+ "&fq=+sid_creationTime:[" + startPeriod + " TO "
						+ endPeriod
						+ "]&sort=score desc&start=0&rows=2000&df=sid_fullData&wt=json&indent=true&defType=edismax";
			else
				params = "?q="
						+ query
						+ "&mm=0&fq=+sid_tenantId:"
						+ tenantid
						+ "&sort=score desc&start=0&rows=2000&df=sid_fullData&wt=json&indent=true&defType=edismax";

			log.debug("  -> SOLRURL %s", solrURL + params);

			JSONObject lvResult = null;

			lvResult = SolrpConnection.httpGet(solrURL, params);

			// A null response returns before itemsFound and total are reset, so the values from
			// any earlier search remain.
			if (lvResult == null)
				return;

			JSONObject responseObj = lvResult.getJSONObject("response");
			JSONArray docs = responseObj.getJSONArray("docs");

			JSONObject lvItem;
			// The placeholder keeps the list well formed when no doc has an id. Zero usable docs
			// give "('notused')" with total 0; two docs with ids a and b give "('notused', 'a',
			// 'b')" with total 2.
			itemsFound = "('notused'";
			total = 0;

			for (int iterator = 0; iterator < docs.length(); iterator++) {

				// A try per doc, so one malformed doc, such as one without sid_id, is logged and
				// skipped while the rest are still collected.
				try {

					if (docs.get(iterator) != null) {
						lvItem = docs.getJSONObject(iterator);

						if ((lvItem.getString("sid_id") != null)
								&& !(lvItem.getString("sid_id").isEmpty())) {
							itemsFound = itemsFound + ", '"
									+ lvItem.getString("sid_id") + "'";
							total++;
						}
					}
				} catch (Exception e) {
					log.exception(e, "Exception iterator solrp items");
				}
			}

			itemsFound = itemsFound + ")";

			log.debug("");
			log.debug("");
			log.debug("TOTAL ITEMS FOUND USING SOLR " + total);
			log.debug("");
			log.debug("");

		} catch (Exception e) {
			log.exception(e, "EXCEPTION parsing SOLR response");
		}
	}

	/**
	 * Appends each item's JSON to resultArray in list order and keeps anything already there.
	 */
	public void addResults(List<Item> listOfItems) {
		for (Item lvItem : listOfItems) {
			resultArray.put(lvItem.toJSON());
		}
	}

	public void searchSOLR(Long tenantId, String searchExp, Long startTime,
			Long endTime) {

		LoggerI log = Log5jImp.getInstance();
		try {

			// Null bounds become 0, so the range filter in getSOLRItemsFromServer is left out.
			Long lvStartTime = 0L;
			Long lvEndTime = 0L;

			if (startTime != null)
				lvStartTime = startTime;
			if (endTime != null)
				lvEndTime = endTime;

			// The bounds are logged only when both are given.
			if ((startTime != null) && (endTime != null))
				log.debug(
						"ContentSearch:: searchSOLR [%s] starttime[%s] endtime[%s] tenantId[%s]",
						searchExp, lvStartTime.toString(),
						lvEndTime.toString(), tenantId.toString());

			getSOLRItemsFromServer(lvStartTime, lvEndTime, searchExp, tenantId);
		} catch (Exception e) {
			log.exception(e, "EXCEPTION:: searchSOLR");
		}
	}

	/**
	 * The count and the ids come from two separate queries with the same filters. itemsFound is
	 * rebuilt only when the count is positive; otherwise it keeps whatever an earlier search left.
	 */
	public void search(long tenantId, String searchExp, Long startTime,
			Long endTime) {

		LoggerI log = Log5jImp.getInstance();

		log.debug("ContentSearch:: search [%s]", searchExp);

		searchTotal(tenantId, searchExp, startTime, endTime);

		if (total <= 0) {
			log.debug("ContentSearch:: No items foound [%s]", searchExp);
			return;
		}

		log.debug("ContentSearch:: found items [%d][%s]", total, searchExp);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e2) {
			log.exception(e2, "ContentSearch:search - EXCEPTION drive name");
			return;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null)
			return;

		try {

			// Expressions shorter than 3 characters stop here; the return still runs the finally
			// block, so the connection is closed.
			if ((searchExp == null) || (searchExp.length() < 3))
				return;

			log.debug("ContentSearch:: search [%s]", searchExp);

			String lvQuery = "SELECT id FROM socialitemsdata WHERE MATCH(fullData) AGAINST(? IN BOOLEAN MODE) AND tenantId = ? order by creationTime DESC";

			// The range applies only when both bounds are present and positive, and placeholders 3
			// and 4 are bound under the identical condition, so the parameter count always matches
			// the chosen query.
			if ((startTime != null) && (endTime != null)
					&& (startTime > 0 && endTime > 0))
				lvQuery = "SELECT id FROM socialitemsdata WHERE MATCH(fullData) AGAINST(? IN BOOLEAN MODE) AND tenantId = ?  AND creationTime between ? AND ? order by creationTime DESC";

			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, searchExp);
			odbcAccess.SetField(2, tenantId);
			if ((startTime != null) && (endTime != null)
					&& (startTime > 0 && endTime > 0)) {
				odbcAccess.SetField(3, startTime);
				odbcAccess.SetField(4, endTime);
			}

			ResultSet r = odbcAccess.Select();

			itemsFound = "('notused'";
			int lvCount = 0;
			// Collects ids newest first and stops after 200, even when total reports more: a count
			// of 350 still yields a list of 200 ids plus the placeholder.
			while (r.next()) {

				if (lvCount >= 200)
					break;

				lvCount++;

				itemsFound = itemsFound + ",'" + r.getString("id") + "'";

			}

			itemsFound = itemsFound + ")";

		} catch (Exception e) {
			log.exception(e, "ContentSearch:search - EXCEPTION select");
		} finally {
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Sets total to the number of rows matching the same full-text, tenant and optional range
	 * filters that search uses. If it returns early, or the query throws before the reset, total
	 * keeps its previous value.
	 */
	private void searchTotal(long tenantId, String searchExp, Long startTime,
			Long endTime) {

		LoggerI log = Log5jImp.getInstance();

		log.debug("searchTota:: search [%s]", searchExp);

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e2) {
			log.exception(e2, "ContentSearch:search - EXCEPTION drive name");
			return;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(
				tenantId, TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null)
			return;

		try {

			if ((searchExp == null) || (searchExp.length() < 3))
				return;

			log.debug("ContentSearch:: search [%s]", searchExp);

			String lvQuery = "SELECT count(1) as total FROM socialitemsdata WHERE MATCH(fullData) AGAINST(? IN BOOLEAN MODE) AND tenantId = ?";

			if ((startTime != null) && (endTime != null)
					&& (startTime > 0 && endTime > 0))
				lvQuery = "SELECT count(1) as total FROM socialitemsdata WHERE MATCH(fullData) AGAINST(? IN BOOLEAN MODE) AND tenantId = ?  AND creationTime between ? AND ?";

			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, searchExp);
			odbcAccess.SetField(2, tenantId);
			if ((startTime != null) && (endTime != null)
					&& (startTime > 0 && endTime > 0)) {
				odbcAccess.SetField(3, startTime);
				odbcAccess.SetField(4, endTime);
			}

			ResultSet r = odbcAccess.Select();

			// Reset just before reading, so a query that returns no row leaves total at 0.
			total = 0;
			if (r.next()) {
				total = r.getInt("total");
			}
		} catch (Exception e) {
			log.exception(e, "ContentSearch::searchTotal - EXCEPTION select");
		} finally {
			odbcAccess.Disconnect();
		}
	}

	public String getItemsFound() {
		return itemsFound;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public JSONArray getResultArray() {
		return resultArray;
	}

	public void setResultArray(JSONArray resultArray) {
		this.resultArray = resultArray;
	}
}
