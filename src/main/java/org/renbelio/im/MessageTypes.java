/*
 * Defines integer codes as static final constants: media-type ids, message ids grouped into
 * numbered blocks, item score levels and several server event codes. As compile-time constants
 * they are copied into every class that uses them, so a changed value takes effect only after
 * those classes are recompiled. Groups are not kept apart by value: some codes in different groups
 * share a number. A single switch can mix only groups whose values don't overlap, or it fails to
 * compile on a duplicate case label.
 */
package org.renbelio.im;

public class MessageTypes {


	/**
	 * Media ids 1 to 28 run without gaps. 29 and 30 are unused before MEDIA_TWITTER_DIRECT at 31.
	 */
	public static final int MEDIA_BEDO_MEDIA_TYPE       = 1;
	public static final int MEDIA_BLOGGER_MEDIA_TYPE    = 2;
	public static final int MEDIA_DELICIOUS_MEDIA_TYPE  = 3;
	public static final int MEDIA_DEVIANART_MEDIA_TYPE  = 4;
	public static final int MEDIA_DIGG_MEDIA_TYPE       = 5;
	public static final int MEDIA_EMAIL_MEDIA_TYPE      = 6;
	public static final int MEDIA_FACEBOOK_MEDIA_TYPE   = 7;
	public static final int MEDIA_FLICKR_MEDIA_TYPE     = 8;
	public static final int MEDIA_FRIENDFEED_MEDIA_TYPE = 9;
	public static final int MEDIA_GOOGLEPLUS_MEDIA_TYPE = 10;
	public static final int MEDIA_GOOGLE_MEDIA_TYPE     = 11;
	public static final int MEDIA_LASTFM_MEDIA_TYPE     = 12;
	public static final int MEDIA_LINKEDIN_MEDIA_TYPE   = 13;
	public static final int MEDIA_MYSPACE_MEDIA_TYPE    = 14;
	public static final int MEDIA_NEWSVINE_MEDIA_TYPE   = 15;
	public static final int MEDIA_NING_MEDIA_TYPE       = 16;
	public static final int MEDIA_ORKUT_MEDIA_TYPE      = 17;
	public static final int MEDIA_PINTEREST_MEDIA_TYPE  = 18;
	public static final int MEDIA_REDDIT_MEDIA_TYPE     = 19;
	public static final int MEDIA_RSS_MEDIA_TYPE        = 20;
	public static final int MEDIA_STUMBLEUPON_MEDIA_TYPE= 21;
	public static final int MEDIA_TECHNORATI_MEDIA_TYPE = 22;
	public static final int MEDIA_TUMBLR_MEDIA_TYPE     = 23;
	public static final int MEDIA_TWITTER_MEDIA_TYPE    = 24;
	public static final int MEDIA_VIMEO_MEDIA_TYPE      = 25;
	public static final int MEDIA_WORDPRESS_MEDIA_TYPE  = 26;
	public static final int MEDIA_YAHOO_MEDIA_TYPE 	    = 27;
	public static final int MEDIA_YOUTUBE_MEDIA_TYPE    = 28;
	public static final int MEDIA_TWITTER_DIRECT        = 31;
	/**
	 * These four are declared out of numeric order (45, 43, 44, 46). With MEDIA_FACEBOOK_DM at 47
	 * they fill 43 to 47, leaving 32 to 42 unused.
	 */
	public static final int MEDIA_TELLIGENT_WIKI        = 45; 
	public static final int MEDIA_TELLIGENT_BLOG        = 43; 
	public static final int MEDIA_TELLIGENT_FORUM		= 44;
	public static final int MEDIA_TELLIGENT_STATUS		= 46;
	public static final int MEDIA_FACEBOOK_DM	        = 47;
	
	/**
	 * MEDIA_EMAIL is 2000, a different value from MEDIA_EMAIL_MEDIA_TYPE at 6. 2000 is also
	 * MSG_PRIVATE_MESSAGES, so these two cannot be case labels in the same switch.
	 */
	public static final int MEDIA_EMAIL                 = 2000;
	
	/**
	 * The login block is 1000, 1001, 1003 and 1004, with 1002 unassigned.
	 */
	public static final int MSG_AGENT_LOGIN             = 1000;
	public static final int MSG_AGENT_LOGOUT            = 1001;
	public static final int MSG_AGENT_GET_SETTINGS      = 1003;
	public static final int MSG_AGENT_SET_SETTINGS      = 1004;

	/**
	 * Item operations take 1100 to 1111 without gaps. MSG_AGENT_KEEP_ALIVE here at 1108 is a
	 * different code from MSG_KEEP_ALIVE (5000) and MSG_CHAT_KEEP_ALIVE (17000).
	 */
	public static final int MSG_AGENT_GET_ITEMS   	    = 1100;
	public static final int MSG_AGENT_SET_DISPOSITION   = 1101;
	public static final int MSG_AGENT_SET_WORKBY        = 1102;
	public static final int MSG_AGENT_SET_WORKBY_ABANDON= 1103;
	public static final int MSG_AGENT_ITEM_REPLY        = 1104;
	public static final int MSG_AGENT_GET_DISPOSITIONS  = 1105;
	public static final int MSG_AGENT_GET_ISSUESBIN     = 1106;
	public static final int MSG_AGENT_GET_HM_TOTALS		= 1107;
	public static final int MSG_AGENT_KEEP_ALIVE		= 1108;
	public static final int MSG_AGENT_GENERATE_REPORT	= 1109;
	public static final int MSG_AGENT_SUBMIT_ITEM       = 1110;
	public static final int MSG_AGENT_WALL_STATS		= 1111;
	
	public static final int MSG_AGENT_GET_STATUSES      = 1200;
	public static final int MSG_AGENT_GET_PROFILES      = 1201;
	public static final int MSG_AGENT_CHANGE_STATUS     = 1202;
	/**
	 * Declared among the 1200 codes but valued 1123, so by number it falls after the 1100 block.
	 */
	public static final int MSG_AGENT_ITEM_SUBMIT_NEW_EMAIL = 1123;
	/**
	 * 1500 to 1505 form one run with no gaps.
	 */
	public static final int MSG_AGENT_ADD_NOTE          = 1500;
	public static final int MSG_AGENT_GET_ASSISTANCE    = 1501;
	public static final int MSG_AGENT_GET_CLUSTERS      = 1502;
	public static final int MSG_AGENT_SET_CLUSTER       = 1503;
	public static final int MSG_AGENT_SET_SENTIMENT     = 1504;
	public static final int MSG_AGENT_SET_SPAM          = 1505;
	/**
	 * The 1600 run skips 1602 and 1613 and ends at 1616.
	 */
	public static final int MSG_GET_USERS               = 1601;
	public static final int MSG_AGENT_GROUPS            = 1603;
	public static final int MSG_AGENT_SAVE_PASSWORD     = 1604;
	public static final int MSG_AGENT_GET_AUTHOR		= 1605;
	public static final int MSG_AGENT_GET_HOME_TOTALS	= 1606;
	public static final int MSG_SUPERVISOR_GET_TOTALS	= 1607;
	public static final int MSG_DIRECT_MESSAGE			= 1608;
	public static final int CREATE_NEW_TOPIC			= 1609;
	public static final int ASSIGN_TOPIC				= 1610;
	public static final int SEARCH_TOPIC				= 1611;
	public static final int MSG_SEARCH_AUTHOR			= 1612;
	public static final int MSG_GET_AUTHOR_ACCOUNT_ASSOCIATION	= 1614;
	public static final int MSG_AGENT_SAVE_LOGIN_STATUS	= 1615;
	public static final int GET_CALLBACK_URL			= 1616;
	/**
	 * 1700 to 1707 run without gaps.
	 */
	public static final int MSG_ADD_AUTHOR_ACCOUNT		= 1700;
	public static final int MSG_UPDATE_AUTHOR_ACCOUNT	= 1701;
	public static final int MSG_UPDATE_AUTHOR			= 1702;
	public static final int MSG_ASSIGN_AUTHOR	    	= 1703;
	public static final int MSG_GET_MEDIA_TYPES			= 1704;
	public static final int MSG_GET_ATTRIBUTES			= 1705;
	public static final int MSG_SAVE_ATTRIBUTES			= 1706;
	public static final int MSG_UPDATE_TOPIC_THREAD		= 1707;
	
	/**
	 * 1750 stands alone, and the three transfer codes follow straight after it at 1751 to 1753.
	 */
	public static final int MSG_TENANT_GROUPS			= 1750;
	
	public static final int MSG_AGENT_TRX_TO_GROUP      = 1751;
	public static final int MSG_AGENT_TRX_TO_AGENT      = 1752;
	public static final int MSG_AGENT_TRX_ITEM          = 1753;
	
	/**
	 * 1900 to 1903 run without gaps.
	 */
	public static final int MSG_DB_INFLUENCE_RELEVENCY  = 1900;
	public static final int MSG_DB_GET_TEMPLATES        = 1901;
	public static final int MSG_DB_GET_VIRTUALSCRREN    = 1902;
	public static final int MSG_DB_UPDATE_VIRTUALSCRREN = 1903;
	
	/**
	 * Private-message codes start at 2000, the same value as MEDIA_EMAIL above.
	 */
	public static final int MSG_PRIVATE_MESSAGES        = 2000;
	public static final int MSG_PRIVATE_DELETE_MSG      = 2001;
	public static final int MSG_PRIVATE_READ_MSG        = 2002;	
	public static final int MSG_PRIVATE_REPLY_MSG       = 2003;

	/**
	 * Each of these five declarations wraps its value onto the next line, and together they run
	 * 2100 to 2104.
	 */
	public static final int MSG_AGENT_CREATE_NOTIFICATION
														= 2100;
	public static final int MSG_AGENT_GET_ALL_NOTIFICATIONS
														= 2101;
	public static final int MSG_AGENT_DELETE_NOTIFICATION 
														= 2102;
	public static final int MSG_AGENT_EXPIRED_NOTIFICATIONS 
														= 2103;
	public static final int MSG_AGENT_MODIFY_NOTIFICATIONS
														= 2104;
	
	/**
	 * 2200, 2300 and 2301 each sit in their own hundred, leaving the rest of those ranges free.
	 */
	public static final int MSG_AGENT_SOURCE_ASSOCIATION = 2200;
	
	public static final int MSG_AGENT_CONTENT_SEARCH    = 2300;
	public static final int MSG_AGENT_GET_AGENTS_STATUS = 2301;
	
	/**
	 * 5000 is the only code between 2301 and 7000.
	 */
	public static final int MSG_KEEP_ALIVE              = 5000;
	
	/**
	 * 7000 to 7002 all carry the AGENT_TO_ACD prefix.
	 */
	public static final int MSG_AGENT_TO_ACD_LOGIN          = 7000;
	public static final int MSG_AGENT_TO_ACD_LOGOUT         = 7001;
	public static final int MSG_AGENT_TO_ACD_CHANGE_STATUS  = 7002;

	/**
	 * 7003 to 7008 alternate direction by name: first the ACD_TO_AGENT offer and remove, then the
	 * AGENT_TO_ACD accept and refuse, then two ACD_TO_AGENT confirmations named after those two
	 * replies.
	 */
	public static final int MSG_ACD_TO_AGENT_OFFER_POST_TO_AGENT       = 7003;
	public static final int MSG_ACD_TO_AGENT_REMOVE_POST_FROM_AGENT    = 7004;
	public static final int MSG_AGENT_TO_ACD_ACCEPT_POST               = 7005;
	public static final int MSG_AGENT_TO_ACD_REFUSE_POST               = 7006;
	public static final int MSG_ACD_TO_AGENT_CONFIRM_ACCEPT            = 7007;
	public static final int MSG_ACD_TO_AGENT_CONFIRM_REFUSE            = 7008;

	/**
	 * Score levels 1 to 5 reuse the values of media ids 1 to 5, so a score and a media id cannot
	 * be told apart by value alone.
	 */
	public static final int ITEMS_SCORE_RED             = 1;
	public static final int ITEMS_SCORE_ORANGE          = 2;
	public static final int ITEMS_SCORE_YELLOW          = 3;
	public static final int ITEMS_SCORE_BLUE            = 4;
	public static final int ITEMS_SCORE_GREEN           = 5;
	
	/**
	 * Client chat codes run 17000 to 17007 without gaps.
	 */
	public static final int MSG_CHAT_KEEP_ALIVE                 = 17000;
	public static final int MSG_CHAT_CLIENT_REQUEST             = 17001;
	public static final int MSG_CHAT_CLIENT_MESSAGE             = 17002; 
	public static final int MSG_CHAT_CLIENT_TERMINATE           = 17003;
	public static final int MSG_CHAT_CLIENT_MESSAGE_RECEIVED    = 17004;
	public static final int MSG_CHAT_CLIENT_TYPING              = 17005;
	public static final int MSG_CHAT_CLIENT_RENEW               = 17006;
	public static final int MSG_CHAT_CLIENT_TRANSFER_TO_GROUP   = 17007;
	
	/**
	 * Each forwarding code here is its base client code plus 500: 17001 becomes 17501 and 17003
	 * becomes 17503.
	 */
	public static final int MSG_CHAT_CLIENT_REQUEST_FWD      = 17501;
	public static final int MSG_CHAT_CLIENT_TERMINATE_FWD    = 17503;
	
	/**
	 * The agent forwarding codes take 18500 to 18503. Only MSG_CHAT_AGENT_ACCEPT_FWD is its base
	 * code (18000) plus 500.
	 */
	public static final int MSG_CHAT_AGENT_ACCEPT_FWD        = 18500;
	public static final int MSG_CHAT_TERMINATED_FWD          = 18501;
	public static final int MSG_CHAT_DISPOSITION_FWD         = 18502;
	public static final int MSG_CHAT_UNASSIGN_AGENT_FWD      = 18503;
	
	/**
	 * Agent chat codes run 18000 to 18009, with 18006 unused.
	 */
	public static final int MSG_CHAT_AGENT_ACCEPT            = 18000;
	public static final int MSG_CHAT_AGENT_MESSAGE           = 18001; 
	public static final int MSG_CHAT_AGENT_TERMINATE         = 18002;
	public static final int MSG_CHAT_AGENT_TRANSFER          = 18003;
	public static final int MSG_CHAT_AGENT_TO_AGENT          = 18004;
	public static final int MSG_CHAT_AGENT_TYPING            = 18005;
	public static final int MSG_CHAT_AGENT_MESSAGE_RECEIVED  = 18007;
	public static final int MSG_CHAT_AGENT_ADD_AGENT_TO_CHAT = 18008;
	
	public static final int MSG_CHAT_AGENT_REMOVE_AGENT_FROM_CHAT = 18009;
	
	/**
	 * 18010 follows straight on from the agent chat run, although its name carries no CHAT part.
	 */
	public static final int MSG_SERVER_REMOVE_ITEM    = 18010;
	
	/**
	 * 19500 to 19506 run without gaps.
	 */
	public static final int MSG_AID_OFFER_ITEM               = 19500;
	public static final int MSG_AGENT_ACCEPT_AID_ITEM        = 19501;
	public static final int MSG_AGENT_REJECT_AID_ITEM        = 19502;	
	public static final int MSG_AID_ASSIGN_ITEM              = 19503;
	public static final int MSG_AID_REJECT_ITEM              = 19504;
	public static final int MSG_DIRECT_ASSIGN_ITEM    		 = 19505;
	public static final int MSG_OFFER_CHERRY_PICKING_INTERACTION          = 19506;
	

	/**
	 * The 25000 block runs to 25006 with no gaps. ACD_FROM_LOCK_ITEM sits here at 25002, while the
	 * other ACD_FROM_ codes are in the 35000 block.
	 */
	public static final int ACD_AGENT_STATUS                 = 25000;
	public static final int ACD_ITEM_STATUS                  = 25001;

	public static final int ACD_FROM_LOCK_ITEM               = 25002;
	public static final int ACD_LOCK_ITEM_SUCCESS            = 25003;
	public static final int ACD_LOCK_ITEM_FAILED             = 25004;
	public static final int ACD_OFFER_ITEM_ACCEPT    		 = 25005;
	public static final int ACD_OFFER_ITEM_REJECT    		 = 25006;

	/**
	 * 35000 to 35003 run without gaps.
	 */
	public static final int ACD_FROM_OFFER_ITEM_TO_AGENT     = 35000;
	public static final int ACD_FROM_ASSIGN_ITEM_TO_AGENT    = 35001;
	public static final int ACD_FROM_REFUSE_ITEM_TO_AGENT    = 35002;
	public static final int ACD_FROM_SYNC_AGENTS_STATUS      = 35003;

	/**
	 * 45000 to 45002 are the highest codes in the class.
	 */
	public static final int RN_CHATSERVER_NEW_CHAT_REQUEST   = 45000; 
	public static final int RN_CHATSERVER_CHAT_TERMINATE     = 45001;
	
	public static final int RN_ASSIGN_AGENT_TO_INTERACTION     = 45002;


	
}
