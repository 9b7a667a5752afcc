/*
 * Loads detected clusters for a tenant by a list of ids and parses each row's topPhrases text into
 * weighted ClusterWord entries, keyed by cluster id. The expected format is word:weight pairs
 * separated by '|'. It returns null when the driver or connection is unavailable; otherwise a map
 * that may be empty.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ClustersManager {
	/**
	 * autoTopics is a comma-separated id list such as "3, 7"; tenantId is the only bound
	 * parameter.
	 */
	public static Map<Long, ClusterConversation> getClusters(String username, Long tenantId, String autoTopics) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]: getClusters for Items auto topics[%s]  ", username, autoTopics);

		Map<Long, ClusterConversation> mapOfClusters = new HashMap<Long, ClusterConversation>();
		String drivername = "com.mysql.jdbc.Driver";
		try {
			Class.forName(drivername);
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  getClusters - EXCEPTION drive name", username);
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,
				TenantAccessManager.READ_CONNECTION);
		if (odbcAccess==null) {
			return null;
		}

		try {
			// autoTopics is placed into the query as is, so only a list of numeric ids is accepted
			if (autoTopics != null && !autoTopics.matches("[\\d\\s,]*")) {
				log.debug("Agent[%s]:  getClusters invalid auto topics", username);
				return mapOfClusters;
			}
			String lvQuery = "SELECT id,topPhrases,clusterName FROM detectedclusters WHERE tenantId = ? AND  id in ( "
					+ autoTopics + " )";

			log.debug("Agent[%s]:  getClusters query [%s] ", username, lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();

			ClusterConversation lvTmpCluster = null;
			while (r.next()) {
				Long lvTopicId = r.getLong("id");
				// Only the first row per id is used; later rows with the same id are skipped.
				lvTmpCluster = mapOfClusters.get(lvTopicId);
				if (lvTmpCluster==null) {
					
					List<ClusterWord> lvListOfWords = createCluster(r.getString("topPhrases"));
					// Rows with null topPhrases are left out of the map.
					if (lvListOfWords!=null) {
						lvTmpCluster=new ClusterConversation();
						lvTmpCluster.setCluserName(r.getString("clusterName"));
						lvTmpCluster.setListOfWords(lvListOfWords);
						mapOfClusters.put(lvTopicId, lvTmpCluster);
					}
				}
			}
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  getClusters - EXCEPTION select", username);
		} finally {
			odbcAccess.Disconnect();
		}
		return mapOfClusters;
	}

	/**
	 * Example: "sale:0.8|price:0.5" splits on '|' into "sale:0.8" and "price:0.5", then each on
	 * ':' into two words weighted 0.8 and 0.5.
	 */
	private static List<ClusterWord> createCluster(String cluster) {
		if (cluster == null) {
			return null;
		}
		List<ClusterWord> listOfWords = new LinkedList<ClusterWord>();
		LoggerI log = Log5jImp.getInstance();
		try {
			log.debug("createCloud [%s]", cluster);

			// A string without '|' gives a one-element array, which the loop below handles as a
			// single pair.
			String[] lvWords = cluster.split("\\|");
			if (lvWords == null) {
				lvWords = cluster.split(":");
				if (lvWords != null && lvWords.length == 2) {
					ClusterWord lvClusterWord = new ClusterWord(lvWords[0], Float.parseFloat(lvWords[1]));
					listOfWords.add(lvClusterWord);
				}
				log.debug("createCloud no cloud found [%s]", cluster);
				return listOfWords;
			}

			log.debug("createCloud found [%d] words", lvWords.length);

			for (int i = 0; i < lvWords.length; i++) {
				String[] lvClusterItem = lvWords[i].split(":");
				// Entries that do not split into exactly two parts, such as "a:b:1", are skipped;
				// a bad weight is caught per entry so the rest are kept.
				if (lvClusterItem != null && lvClusterItem.length == 2) {
					try {
						ClusterWord lvClusterWord = new ClusterWord(lvClusterItem[0], Float.parseFloat(lvClusterItem[1]));
						listOfWords.add(lvClusterWord);
					} catch (Exception e1) {
					}
				}
			}
		} catch (Exception e) {
			log.exception(e, "EXCEPTION: createCluster");
		}
		return listOfWords;
	}
}
