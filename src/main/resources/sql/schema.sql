-- Tables of the IM server, in one database that serves every tenant and the shared (-1) connection.
-- MariaDB / MySQL, utf8mb4. CREATE TABLE IF NOT EXISTS, so loading it again changes nothing.
-- Times are epoch seconds (BIGINT). Table names are case-sensitive on Linux: keep the mixed case.
-- Numeric columns are nullable with DEFAULT 0 (callers bind null Longs, and filter deletionTime = 0).

-- Control tables (reached through tenant id -1)

CREATE TABLE IF NOT EXISTS system_resources (
	id INT NOT NULL PRIMARY KEY,
	host VARCHAR(255),
	port INT DEFAULT 0,
	resource_type INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tenant_resources (
	tenantId BIGINT NOT NULL,
	resource_type INT NOT NULL,
	current_server INT DEFAULT 0,
	PRIMARY KEY (tenantId, resource_type)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tenants (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	deletionTime BIGINT DEFAULT 0,
	acdserverId INT DEFAULT 0,
	five9accountid BIGINT DEFAULT 0,
	five9partitionid BIGINT DEFAULT 0,
	five9domainid BIGINT DEFAULT 0,
	telligentVersion INT DEFAULT 0,
	withReplyAuthorCheck INT DEFAULT 0,
	showContentSearch INT DEFAULT 0,
	freedomEnabled INT DEFAULT 0,
	rnEndPoint VARCHAR(255),
	rnUsername VARCHAR(255),
	rnPassword VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS acdservers (
	id INT NOT NULL PRIMARY KEY,
	listenHost VARCHAR(255),
	listenPort INT DEFAULT 0,
	master INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS socialappskeys (
	twitterKey VARCHAR(255),
	twitterSecret VARCHAR(255),
	facebookKey VARCHAR(255),
	facebookSecret VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

-- Only the first reply of an item is kept: later inserts fail on the key.
CREATE TABLE IF NOT EXISTS firstresponse (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	replyTime BIGINT DEFAULT 0,
	userId BIGINT DEFAULT 0,
	profileId BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- Users, groups, statuses

CREATE TABLE IF NOT EXISTS users (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	email VARCHAR(255),
	externalId VARCHAR(255),
	password VARCHAR(255),
	accessToken VARCHAR(255),
	accessTokenTTL INT DEFAULT 0,
	fname VARCHAR(255),
	lname VARCHAR(255),
	role INT DEFAULT 0,
	loginStatus BIGINT DEFAULT 0,
	currentStatusId BIGINT DEFAULT 0,
	five9userId BIGINT DEFAULT 0,
	videoEnabled BIGINT DEFAULT 0,
	onVideo BIGINT DEFAULT 0,
	showProfiles INT DEFAULT 0,
	maxChat INT DEFAULT 0,
	maxEmail INT DEFAULT 0,
	maxSocial INT DEFAULT 0,
	chatEnabled INT DEFAULT 0,
	emailEnabled INT DEFAULT 0,
	socialEnabled INT DEFAULT 0,
	URLimage VARCHAR(1024),
	callbackNumber VARCHAR(64),
	callbackURL VARCHAR(1024),
	chatWelcomeMessage TEXT,
	chatTerminateMessage TEXT,
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- One row per user (id = users.id) is needed for the login; never inserted by the server.
CREATE TABLE IF NOT EXISTS usersfilter (
	id BIGINT NOT NULL PRIMARY KEY,
	lockByUserId BIGINT DEFAULT 0,
	lockByDate BIGINT DEFAULT 0,
	isFIFO INT DEFAULT 0,
	daterangeStart BIGINT DEFAULT 0,
	daterangeEnd BIGINT DEFAULT 0,
	profileId BIGINT DEFAULT 0,
	refreshRate INT DEFAULT 0,
	dispositionId BIGINT DEFAULT 0,
	clusterId BIGINT DEFAULT 0,
	isSpam INT DEFAULT 0,
	isSentiment INT DEFAULT 0,
	priority INT DEFAULT 0,
	includeMine INT DEFAULT 0,
	autoLock INT DEFAULT 0,
	sortInfluence INT DEFAULT 0,
	dispositions TEXT,
	clusters TEXT,
	profiles TEXT,
	spams TEXT,
	priorities TEXT,
	sentiments TEXT,
	chatACDtype INT DEFAULT 0,
	emailACDtype INT DEFAULT 0,
	socialACDtype INT DEFAULT 0,
	modificationTime BIGINT DEFAULT 0,
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS logins (
	userId BIGINT DEFAULT 0,
	loginTime BIGINT DEFAULT 0,
	duration BIGINT DEFAULT 0,
	loginType INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- The login inserts, and updates when the insert fails on the key.
CREATE TABLE IF NOT EXISTS activelogins (
	userId BIGINT NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	creationTime BIGINT DEFAULT 0,
	groups TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS agentstatushistory (
	tenantId BIGINT DEFAULT 0,
	userId BIGINT DEFAULT 0,
	statusId BIGINT DEFAULT 0,
	creationTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS statuses (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	name VARCHAR(255),
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS groups (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	name VARCHAR(255),
	five9id BIGINT DEFAULT 0,
	callbackNumber VARCHAR(64),
	callbackURL VARCHAR(1024),
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS groupusers (
	groupId BIGINT NOT NULL,
	userId BIGINT NOT NULL,
	PRIMARY KEY (groupId, userId)
) DEFAULT CHARSET=utf8mb4;

-- requestCode is random; the insert is retried with a new code when it is taken.
CREATE TABLE IF NOT EXISTS callbacks (
	requestCode VARCHAR(16) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	redirectURL VARCHAR(2048),
	itemId VARCHAR(64),
	creationTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS usersassistance (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	profileId BIGINT DEFAULT 0,
	assist TEXT,
	response TEXT,
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- userId holds the agent's email.
CREATE TABLE IF NOT EXISTS usersMessages (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	userId VARCHAR(255),
	msg TEXT,
	creationTime BIGINT DEFAULT 0,
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- Profiles and channels

CREATE TABLE IF NOT EXISTS profiles (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	name VARCHAR(255),
	groupId BIGINT DEFAULT 0,
	customSource VARCHAR(255),
	customIcon VARCHAR(1024),
	avatarUrl VARCHAR(1024),
	outEmail INT DEFAULT 0,
	outTwitter INT DEFAULT 0,
	outFacebook INT DEFAULT 0,
	enableTwitter INT DEFAULT 0,
	twitterAccessToken VARCHAR(512),
	twitterAccessTokenSecrect VARCHAR(512),
	fanpageEnabled INT DEFAULT 0,
	fbFanPageAccessToken VARCHAR(1024),
	fbHandleName VARCHAR(255),
	fbUserId VARCHAR(255),
	fbLastCheck BIGINT DEFAULT 0,
	fbLastComment BIGINT DEFAULT 0,
	fbLastDirectMessage BIGINT DEFAULT 0,
	facebookDirectMessages INT DEFAULT 0,
	facebookFanPageDirectMessages INT DEFAULT 0,
	facebookDirectMessagesLastMsgTime BIGINT DEFAULT 0,
	ASenable INT DEFAULT 0,
	AShistoricalAgeForAgentMatchInDays INT DEFAULT 0,
	loadSocialIn90 INT DEFAULT 0,
	mblastkey VARCHAR(255),
	five9ProfileId BIGINT DEFAULT 0,
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS chatprofiles (
	id BIGINT NOT NULL PRIMARY KEY,
	waitMessage TEXT,
	welcomeMessage TEXT,
	terminateMessage TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mailaccounts (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	profileId BIGINT DEFAULT 0,
	enableEmail INT DEFAULT 0,
	smtpHost VARCHAR(255),
	smtpPort INT DEFAULT 0,
	smtpusername VARCHAR(255),
	smtppassword VARCHAR(255),
	replyEmailAddress VARCHAR(255),
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS profileuserassist (
	profileId BIGINT DEFAULT 0,
	assistId BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- Items

-- The first 43 columns, in this order, are the fields of SocialItem.getLine() (LOAD DATA without a
-- column list). Do not reorder or insert columns before contentid.
CREATE TABLE IF NOT EXISTS socialitems (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	profileId BIGINT DEFAULT 0,
	socialItemId VARCHAR(255),
	url VARCHAR(2048),
	title TEXT,
	publicationId VARCHAR(255),
	authorAccount VARCHAR(255),
	datePublished BIGINT DEFAULT 0,
	mediatype INT DEFAULT 0,
	author VARCHAR(255),
	influenceScore INT DEFAULT 0,
	relevancy INT DEFAULT 0,
	startTime BIGINT DEFAULT 0,
	workedById BIGINT DEFAULT 0,
	dispositionId BIGINT DEFAULT 0,
	wasResponded INT DEFAULT 0,
	resDate BIGINT DEFAULT 0,
	gotAuthor INT DEFAULT 0,
	NLUTask INT DEFAULT 0,
	NLUTime BIGINT DEFAULT 0,
	rulesTask INT DEFAULT 0,
	rulesTime BIGINT DEFAULT 0,
	NBATask INT DEFAULT 0,
	NBATime BIGINT DEFAULT 0,
	assignedTime BIGINT DEFAULT 0,
	source VARCHAR(255),
	authorId VARCHAR(255),
	sentiment INT DEFAULT 0,
	dispositionTime BIGINT DEFAULT 0,
	personId VARCHAR(64),
	topicThreadId VARCHAR(64) DEFAULT '-1',
	lastDispositionId BIGINT DEFAULT 0,
	lang VARCHAR(32),
	linkURL VARCHAR(2048),
	linkCaption TEXT,
	iconURL VARCHAR(2048),
	likeCount BIGINT DEFAULT 0,
	pictureURL VARCHAR(2048),
	description TEXT,
	place VARCHAR(255),
	videoURL VARCHAR(2048),
	parentId VARCHAR(255),
	retweet INT DEFAULT 0,
	favorite INT DEFAULT 0,
	contentid BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- The first 7 columns, in this order, are the fields of SocialItem.getItemDataLine().
CREATE TABLE IF NOT EXISTS socialitemsdata (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	socialItemId VARCHAR(255),
	profileId BIGINT DEFAULT 0,
	creationTime BIGINT DEFAULT 0,
	fullData LONGTEXT,
	replyData TEXT,
	telligentKnowledged VARCHAR(8) DEFAULT 'N',
	telligentContainerId VARCHAR(64),
	FULLTEXT (fullData)
) DEFAULT CHARSET=utf8mb4;

-- manual* and *Score stay NULL until set (queries test IS NULL).
CREATE TABLE IF NOT EXISTS socialitemstags (
	socialItemId VARCHAR(64) NOT NULL PRIMARY KEY,
	manualSentiment INT,
	manualSpam INT,
	manualIssue BIGINT,
	autoIssue BIGINT,
	autoTopic BIGINT,
	spamScore DOUBLE,
	sentimentScore DOUBLE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS facebookattachments (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	attachments TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS chatitems (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	wasTerminated INT DEFAULT 0,
	usernames TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS socialitemsreplies (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	parentId VARCHAR(64),
	tenantId BIGINT DEFAULT 0,
	profileId BIGINT DEFAULT 0,
	replyTime BIGINT DEFAULT 0,
	userId BIGINT DEFAULT 0,
	replyText TEXT
) DEFAULT CHARSET=utf8mb4;

-- History: one row per disposition change, id = item id.
CREATE TABLE IF NOT EXISTS itemsdispositions (
	id VARCHAR(64),
	tenantId BIGINT DEFAULT 0,
	dispositionId BIGINT DEFAULT 0,
	userId BIGINT DEFAULT 0,
	updateTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS itemsnotes (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	userId BIGINT DEFAULT 0,
	socialItemId VARCHAR(64),
	authorId VARCHAR(64),
	author VARCHAR(255),
	note TEXT,
	creationTime BIGINT DEFAULT 0,
	modificationTime BIGINT DEFAULT 0,
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS itemsAttributes (
	itemId VARCHAR(64),
	attributeId VARCHAR(64),
	attributeValue VARCHAR(64)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS volumeReports (
	interactionId VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	startTime BIGINT DEFAULT 0,
	profileId BIGINT DEFAULT 0,
	groupId BIGINT DEFAULT 0,
	clusterId BIGINT DEFAULT 0,
	datePublished BIGINT DEFAULT 0,
	manualSentiment INT DEFAULT 0,
	sentimentScore INT DEFAULT 0,
	manualSPAM INT DEFAULT 0,
	SPAMScore INT DEFAULT 0,
	mediatype INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS agentStickinessTracking (
	itemId VARCHAR(64),
	agentId BIGINT DEFAULT 0,
	offeredTime BIGINT DEFAULT 0,
	assignedTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS agentchatinteractions (
	chatId VARCHAR(64),
	tenantId BIGINT DEFAULT 0,
	userId BIGINT DEFAULT 0,
	statusId INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- Authors, topics, enrichment (author and authoraccounts are also written by com.sococare.authorManager)

CREATE TABLE IF NOT EXISTS author (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	name VARCHAR(255),
	firstName VARCHAR(255),
	middleName VARCHAR(255),
	lastName VARCHAR(255),
	email VARCHAR(255),
	influenceScore DOUBLE DEFAULT 0,
	enterpriseScore INT DEFAULT 0,
	spamScore INT DEFAULT 0,
	gender INT DEFAULT 0,
	birthday BIGINT DEFAULT 0,
	timezone VARCHAR(64),
	locale VARCHAR(64),
	locationName VARCHAR(255),
	bio TEXT,
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- id = author id; user is the handle id on that network, fullname the handle name.
CREATE TABLE IF NOT EXISTS authoraccounts (
	id VARCHAR(64),
	tenantId BIGINT DEFAULT 0,
	type VARCHAR(64),
	user VARCHAR(255),
	fullname VARCHAR(255),
	imageURL VARCHAR(2048),
	profileURL VARCHAR(2048),
	relation INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS topics (
	topicId VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	topicName VARCHAR(255),
	creationTime BIGINT DEFAULT 0,
	modificationTime BIGINT DEFAULT 0,
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS clusters (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	name VARCHAR(255),
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS detectedclusters (
	id BIGINT NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	topPhrases TEXT,
	clusterName VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS agentnextaction (
	itemId VARCHAR(64),
	action VARCHAR(1024)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS automatedrules (
	itemId VARCHAR(64),
	priority INT DEFAULT 0,
	posttag VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS fbrealtimeupdates (
	commentId VARCHAR(255),
	fbUserId VARCHAR(255),
	status INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS attributes (
	attId VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	name VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS attributesvalues (
	attvalueId VARCHAR(64) NOT NULL PRIMARY KEY,
	attId VARCHAR(64),
	attributevalue VARCHAR(1024)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS profilesattributes (
	profileId BIGINT DEFAULT 0,
	attributeId VARCHAR(64)
) DEFAULT CHARSET=utf8mb4;

-- Global list (no tenantId). relationDispaly is spelled as the code spells it.
CREATE TABLE IF NOT EXISTS mediatypes (
	id INT NOT NULL PRIMARY KEY,
	type VARCHAR(255),
	icon VARCHAR(1024),
	url VARCHAR(1024),
	maxsize INT DEFAULT 0,
	outbound INT DEFAULT 0,
	replyDisplay VARCHAR(255),
	messageDisplay VARCHAR(255),
	relationButton INT DEFAULT 0,
	relationDispaly VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

-- Telligent

CREATE TABLE IF NOT EXISTS telligentknowledgeitems (
	parentsococareid VARCHAR(64),
	title VARCHAR(1024),
	insiteitemurl VARCHAR(2048),
	contenttype VARCHAR(255),
	active VARCHAR(1),
	priority INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS telligentprofiles (
	id BIGINT NOT NULL PRIMARY KEY,
	siteUrl VARCHAR(1024),
	groupId VARCHAR(255),
	apikey VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS telligentusers (
	userid BIGINT NOT NULL PRIMARY KEY,
	username VARCHAR(255),
	userkey VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS telligentcontainers (
	tenantId BIGINT DEFAULT 0,
	profileId BIGINT DEFAULT 0,
	containerId VARCHAR(255),
	containerName VARCHAR(255),
	containerType VARCHAR(255),
	uniqueContainerId VARCHAR(255),
	enabled INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- Messages and dashboards

-- userId is the recipient's email or Telligent username.
CREATE TABLE IF NOT EXISTS directmessages (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	conversationId VARCHAR(64),
	tenantId BIGINT DEFAULT 0,
	profileId BIGINT DEFAULT 0,
	fromAddress VARCHAR(255),
	userId VARCHAR(255),
	subject VARCHAR(1024),
	body TEXT,
	type INT DEFAULT 0,
	isRead INT DEFAULT 0,
	createddate BIGINT DEFAULT 0,
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS virtualscreens (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	userId BIGINT DEFAULT 0,
	displayName VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS virtualscreensconfig (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	virtualScreenId VARCHAR(64),
	dashBoardTemplateId BIGINT DEFAULT 0,
	position INT DEFAULT 0,
	refreshTime INT DEFAULT 0,
	filterReportDateRangeStart BIGINT DEFAULT 0,
	filterReportDateRangeEnd BIGINT DEFAULT 0,
	filterDataIntervals INT DEFAULT 0,
	filterGroupId BIGINT DEFAULT 0,
	filterProfileId BIGINT DEFAULT 0,
	filterClusterId BIGINT DEFAULT 0,
	filterDispositionId BIGINT DEFAULT 0,
	filterInfluenceScore INT DEFAULT 0,
	filterSPAM INT DEFAULT 0,
	filterSentiment INT DEFAULT 0,
	filterAttributes TEXT,
	filterMedia TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dashboardtemplates (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	displayName VARCHAR(255),
	jsFileName VARCHAR(255),
	urlImage VARCHAR(1024),
	screenPositions INT DEFAULT 0,
	reloadMode INT DEFAULT 0,
	filterReportDateRangeStart INT DEFAULT 0,
	filterReportDateRangeEnd INT DEFAULT 0,
	filterDataIntervals INT DEFAULT 0,
	filterGroupId INT DEFAULT 0,
	filterProfileId INT DEFAULT 0,
	filterClusterId INT DEFAULT 0,
	filterDispositionId INT DEFAULT 0,
	filterInfluenceScore INT DEFAULT 0,
	filterSPAM INT DEFAULT 0,
	filterSentiment INT DEFAULT 0,
	filterAttributes INT DEFAULT 0,
	filterMedia INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- The tenant's own dispositions (com.sococare.data.DispositionManager, reply 1105); ids above 1,
-- 1 is the built-in "Review - no action taken".
CREATE TABLE IF NOT EXISTS dispositions (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT DEFAULT 0,
	name VARCHAR(255),
	deletionTime BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- Tables of com.sococare.data that no SQL of org.renbelio.im names.
-- User notifications (msgTypes 2100-2104); status 0 = pending, 1 = sent. dueDate in epoch seconds.
CREATE TABLE IF NOT EXISTS notifications (
	id VARCHAR(64) NOT NULL PRIMARY KEY,
	tenantId BIGINT NOT NULL,
	userId BIGINT NOT NULL,
	subject VARCHAR(1024),
	itemId VARCHAR(64),
	dueDate BIGINT NOT NULL DEFAULT 0,
	creationTime BIGINT NOT NULL DEFAULT 0,
	status INT NOT NULL DEFAULT 0,
	KEY (tenantId, userId)
);

-- SLA calendar: a tenant's holidays and working hours (SLADuration).
CREATE TABLE IF NOT EXISTS holidays (
	tenantId BIGINT NOT NULL,
	holidayDate DATE NOT NULL,
	PRIMARY KEY (tenantId, holidayDate)
);

CREATE TABLE IF NOT EXISTS workinghours (
	tenantId BIGINT NOT NULL,
	dayOfWeek INT NOT NULL,      -- 1 = Monday .. 7 = Sunday
	startMinute INT NOT NULL,    -- minutes after midnight, start included
	endMinute INT NOT NULL,      -- end excluded, up to 1440
	PRIMARY KEY (tenantId, dayOfWeek)
);
