/*
 * Holds one knowledge item (id, title, link and a source category) and turns it into JSON. The
 * constructor passes the raw source string to setSource, which stores one of the AuthorAccount
 * Telligent constants rather than the string itself. toJSON writes title, linkURL and source only;
 * itemId is reachable solely through its getter.
 */
package com.sococare.data;

import com.sococare.authorManager.AuthorAccount;

import org.json.JSONObject;

public class TelligentKnowledge
{
	private String itemId=null;
	private String title=null;
	private String linkURL=null;
	private String source=null;

	public TelligentKnowledge(String itemId, String title, String linkURL, String source)
	{
               this.itemId = itemId;
               this.title = title;
               this.linkURL = linkURL;
               // Clearing source first means a null argument leaves it null, because setSource
               // returns early on null.
               this.source = null;
               setSource(source);
	}
        
        public JSONObject toJSON()
        {
            try 
            {
                JSONObject lvJSON = new JSONObject();

                lvJSON.put("title",title);
                lvJSON.put("linkURL",linkURL);
                lvJSON.put("source", source);

                return (lvJSON); 
            }
            catch (Exception e)
            {
                // Any failure while building the object yields null, so callers must check the
                // result.
                return(null);
            }          
        }
        
        public void setSource(String source) {
            if (source == null) return;
            // Checks run in this order, so a string containing both "forum" and "comment" maps to
            // the blog account, and any non-null string matching none of the words maps to the
            // status account.
            if (source.contains("blog") || source.contains("comment"))
                this.source = AuthorAccount.ACCOUNT_TELLIGENT_BLOG;
            else if (source.contains("forum"))
                this.source = AuthorAccount.ACCOUNT_TELLIGENT_FORUM;
            else if (source.contains("wiki"))
                this.source = AuthorAccount.ACCOUNT_TELLIGENT_WIKI;
            else				
                this.source = AuthorAccount.ACCOUNT_TELLIGENT_STATUS;
        }

        public String getItemId() {
            return itemId;
        }

        public String getTitle() {
            return title;
        }

        public String getLinkURL() {
            return linkURL;
        }

}
