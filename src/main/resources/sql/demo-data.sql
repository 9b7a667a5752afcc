-- Demo data: the rows needed to start server 1 (config serverId=1) and log in one demo agent.
-- Log in with tenant 'demo' (id 1), username agent@example.com, password 'secret'.
-- INSERT IGNORE, so loading it again changes nothing (and keeps edits made since).

-- This server: Jetty listens on 127.0.0.1:8093; resource_type 2 = IM server.
INSERT IGNORE INTO system_resources (id, host, port, resource_type) VALUES (1, '127.0.0.1', 8093, 2);

INSERT IGNORE INTO tenants (id, name, deletionTime) VALUES (1, 'demo', 0);

-- Tenant 1 is served by IM server 1.
INSERT IGNORE INTO tenant_resources (tenantId, resource_type, current_server) VALUES (1, 2, 1);

-- The demo agent (role 1 = agent); the password is compared in plain text.
INSERT IGNORE INTO users (id, tenantId, email, password, fname, lname, role,
	maxChat, maxEmail, maxSocial, chatEnabled, emailEnabled, socialEnabled, deletionTime)
	VALUES (1, 1, 'agent@example.com', 'secret', 'Demo', 'Agent', 1, 3, 3, 3, 1, 1, 1, 0);

-- The agent's item filter; the login fails without it. The agent picks chats, e-mails and social items
-- from the queue by hand (*ACDtype 1 = cherry-picking), so 1100 lists the queue.
INSERT IGNORE INTO usersfilter (id, dispositions, clusters, profiles, spams, priorities, sentiments,
	chatACDtype, emailACDtype, socialACDtype, deletionTime)
	VALUES (1, '[]', '[]', '[]', '[]', '[]', '[]', 1, 1, 1, 0);

-- Website chat (Part 10, ids 500-599): profile 'Demo chat' (id 500) routes its chats to group 500,
-- whose member is a second agent, chatagent@example.com / secret (user 500), who picks chats by hand
-- (usersfilter.chatACDtype 1 = cherry-picking). A widget opens a chat with
-- {"msgType":17001,"tenantId":1,"body":{"tenantName":"demo","profileName":"Demo chat"}}.
INSERT IGNORE INTO users (id, tenantId, email, password, fname, lname, role,
	maxChat, maxEmail, maxSocial, chatEnabled, emailEnabled, socialEnabled, deletionTime)
	VALUES (500, 1, 'chatagent@example.com', 'secret', 'Chat', 'Agent', 1, 3, 3, 3, 1, 1, 1, 0);
INSERT IGNORE INTO usersfilter (id, dispositions, clusters, profiles, spams, priorities, sentiments,
	chatACDtype, deletionTime)
	VALUES (500, '[]', '[]', '[]', '[]', '[]', '[]', 1, 0);
INSERT IGNORE INTO groups (id, tenantId, name, deletionTime) VALUES (500, 1, 'Demo chat group', 0);
INSERT IGNORE INTO groupusers (groupId, userId) VALUES (500, 500);
INSERT IGNORE INTO profiles (id, tenantId, name, groupId, deletionTime) VALUES (500, 1, 'Demo chat', 500, 0);
INSERT IGNORE INTO chatprofiles (id, waitMessage, welcomeMessage, terminateMessage)
	VALUES (500, 'Please hold, an agent will be with you shortly', 'You are chatting with an agent', 'Thank you for chatting with us');

-- Agent jobs: settings, reference data and work items (Part 8, ids 300-399, items 'demo-item-3xx').
-- Group 300 'Demo group' holds the demo agent (user 1), so its status changes go to the ACD (25000),
-- and two more agents that work items by hand (usersfilter *ACDtype 1 = cherry-picking):
-- items@example.com (user 300) and items2@example.com (user 301), both with password 'secret'.
-- Profile 300 'Demo care' has the items: demo-item-300 (a tweet, queued), demo-item-301 (an email,
-- queued), demo-item-302 (a Facebook post locked by user 301) and demo-item-303 (a tweet answered by
-- user 300 within the last 30 days when loaded, for the home totals 1606), all by one author.
INSERT IGNORE INTO groups (id, tenantId, name, callbackNumber, callbackURL, deletionTime)
	VALUES (300, 1, 'Demo group', '+15550100', 'https://callback.example/call', 0);
INSERT IGNORE INTO groupusers (groupId, userId) VALUES (300, 1), (300, 300), (300, 301);
INSERT IGNORE INTO users (id, tenantId, email, password, fname, lname, role,
	maxChat, maxEmail, maxSocial, chatEnabled, emailEnabled, socialEnabled, deletionTime)
	VALUES (300, 1, 'items@example.com', 'secret', 'Item', 'Agent', 1, 3, 3, 3, 1, 1, 1, 0),
	(301, 1, 'items2@example.com', 'secret', 'Second', 'Agent', 1, 3, 3, 3, 1, 1, 1, 0);
INSERT IGNORE INTO usersfilter (id, isFIFO, profileId, dispositionId, clusterId, isSpam, isSentiment, priority,
	includeMine, autoLock, dispositions, clusters, profiles, spams, priorities, sentiments,
	chatACDtype, emailACDtype, socialACDtype, deletionTime)
	VALUES (300, 1, -1, -1, -1, -1, -1, -1, 1, 1, '[]', '[]', '[]', '[]', '[]', '[]', 1, 1, 1, 0),
	(301, 1, -1, -1, -1, -1, -1, -1, 1, 1, '[]', '[]', '[]', '[]', '[]', '[]', 1, 1, 1, 0);
INSERT IGNORE INTO statuses (id, tenantId, name, deletionTime) VALUES (300, 1, 'Lunch', 0), (301, 1, 'Training', 0);
INSERT IGNORE INTO dispositions (id, tenantId, name, deletionTime) VALUES (300, 1, 'Solved', 0), (301, 1, 'Follow-up', 0);
INSERT IGNORE INTO clusters (id, tenantId, name, deletionTime) VALUES (300, 1, 'Billing', 0), (301, 1, 'Delivery', 0);
INSERT IGNORE INTO profiles (id, tenantId, name, groupId, outEmail, outTwitter, outFacebook, deletionTime)
	VALUES (300, 1, 'Demo care', 300, 1, 0, 0, 0);
INSERT IGNORE INTO usersassistance (id, tenantId, profileId, assist, response, deletionTime)
	VALUES (300, 1, 300, 'Router does not start', 'Hold the reset button for ten seconds, then plug it in again.', 0);
INSERT IGNORE INTO profileuserassist (profileId, assistId) VALUES (300, 300);
INSERT IGNORE INTO attributes (attId, tenantId, name) VALUES ('demo-att-300', 1, 'Product');
INSERT IGNORE INTO attributesvalues (attvalueId, attId, attributevalue)
	VALUES ('demo-attval-300', 'demo-att-300', 'Router'), ('demo-attval-301', 'demo-att-300', 'Modem');
INSERT IGNORE INTO profilesattributes (profileId, attributeId) VALUES (300, 'demo-att-300');
-- Media types are global and keyed by the media code (7 Facebook, 24 Twitter, 1000 chat, 2000 email).
INSERT IGNORE INTO mediatypes (id, type, icon, url, maxsize, outbound, replyDisplay, messageDisplay, relationButton, relationDispaly)
	VALUES (7, 'Facebook', 'facebook.png', 'https://facebook.com', 8000, 1, 'Comment', 'Post', 0, ''),
	(24, 'Twitter', 'twitter.png', 'https://twitter.com', 280, 1, 'Reply', 'Tweet', 1, 'Follow'),
	(1000, 'Chat', 'chat.png', '', 4000, 0, 'Message', 'Chat', 0, ''),
	(2000, 'Email', 'email.png', '', 100000, 1, 'Reply', 'Email', 0, '');
INSERT IGNORE INTO author (id, tenantId, name, firstName, lastName, email, influenceScore, deletionTime)
	VALUES ('demo-author-0000-0000-0000-000000000300', 1, 'Demo Customer', 'Demo', 'Customer', 'customer@example.net', 40, 0);
INSERT IGNORE INTO socialitems (id, tenantId, profileId, socialItemId, url, title, authorAccount, datePublished, mediatype,
	author, startTime, workedById, dispositionId, wasResponded, resDate, assignedTime, authorId, personId)
	VALUES ('demo-item-300', 1, 300, 'demo-social-300', 'https://twitter.example/democustomer/300', '', '@democustomer',
		1700000000, 24, 'Demo Customer', 1700000000, 0, -1, 0, 0, 0, '300300', 'demo-author-0000-0000-0000-000000000300'),
	('demo-item-301', 1, 300, 'demo-social-301', '', 'Router does not start', 'customer@example.net',
		1700000100, 2000, 'Demo Customer', 1700000100, 0, -1, 0, 0, 0, 'customer@example.net', 'demo-author-0000-0000-0000-000000000300'),
	('demo-item-302', 1, 300, 'demo-social-302', 'https://facebook.example/democare/302', '', 'Demo Customer',
		1700000200, 7, 'Demo Customer', 1700000200, 301, -1, 0, 0, 1700000300, '300301', 'demo-author-0000-0000-0000-000000000300'),
	('demo-item-303', 1, 300, 'demo-social-303', 'https://twitter.example/democustomer/303', '', '@democustomer',
		UNIX_TIMESTAMP() - 7200, 24, 'Demo Customer', UNIX_TIMESTAMP() - 3600, 300, 300, 1, UNIX_TIMESTAMP() - 600,
		UNIX_TIMESTAMP() - 3000, '300300', 'demo-author-0000-0000-0000-000000000300');
INSERT IGNORE INTO socialitemsdata (id, tenantId, socialItemId, profileId, creationTime, fullData)
	VALUES ('demo-item-300', 1, 'demo-social-300', 300, 1700000000, '@democare my bill is wrong this month'),
	('demo-item-301', 1, 'demo-social-301', 300, 1700000100, 'My router does not start since yesterday.'),
	('demo-item-302', 1, 'demo-social-302', 300, 1700000200, 'Where is my parcel?'),
	('demo-item-303', 1, 'demo-social-303', 300, UNIX_TIMESTAMP() - 7200, '@democare thanks for the quick help');
INSERT IGNORE INTO socialitemstags (socialItemId, autoIssue, spamScore, sentimentScore)
	VALUES ('demo-item-300', 300, 0.1, -0.6);
INSERT IGNORE INTO itemsnotes (id, tenantId, userId, socialItemId, authorId, author, note, creationTime, deletionTime)
	VALUES (300, 1, 300, 'demo-item-303', 'demo-author-0000-0000-0000-000000000300', 'Demo Customer',
		'Customer prefers e-mail.', 1700000400, 0);

-- Several servers (peer forwarding): server 2 on 127.0.0.1:8094, a peer of server 1 sharing this
-- database and broker. It owns no tenant; frames for tenant 1 sent to it are forwarded to server 1.
-- Start it with `bash bin/start.sh servers/2` (reads servers/2/config, serverId=2).
INSERT IGNORE INTO system_resources (id, host, port, resource_type) VALUES (2, '127.0.0.1', 8094, 2);

-- ACD jobs over the message bus (Part 11, ids 600-699, items 'demo-acd-6xx'): tenant 600 'acd', served
-- by IM server 600, which only AcdJobsTest's server becomes (serverId 600), so the ACD messages of the
-- test reach no other server sharing this database and broker. Agent acd@example.com / secret (user 600,
-- RightNow chat id given at login) and acd2@example.com / secret (user 601), both in group 600 and
-- picking e-mails by hand (usersfilter emailACDtype 1). Profile 600 routes to group 600. Items:
-- 601 e-mail (offers), 602 tweet (ACD lock), 603 chat (ACD assign), 604 e-mail (ACD assign),
-- 605 tweet worked by user 600 (refused), 606 e-mail (agent lock); author rn@example.net (RightNow chat).
INSERT IGNORE INTO tenants (id, name, deletionTime) VALUES (600, 'acd', 0);
INSERT IGNORE INTO tenant_resources (tenantId, resource_type, current_server) VALUES (600, 2, 600);
INSERT IGNORE INTO users (id, tenantId, email, password, fname, lname, role,
	maxChat, maxEmail, maxSocial, chatEnabled, emailEnabled, socialEnabled, deletionTime)
	VALUES (600, 600, 'acd@example.com', 'secret', 'Acd', 'Agent', 1, 3, 3, 3, 1, 1, 1, 0),
	(601, 600, 'acd2@example.com', 'secret', 'Second', 'Acd', 1, 3, 3, 3, 1, 1, 1, 0);
INSERT IGNORE INTO usersfilter (id, dispositions, clusters, profiles, spams, priorities, sentiments,
	emailACDtype, deletionTime)
	VALUES (600, '[]', '[]', '[]', '[]', '[]', '[]', 1, 0), (601, '[]', '[]', '[]', '[]', '[]', '[]', 1, 0);
INSERT IGNORE INTO groups (id, tenantId, name, deletionTime) VALUES (600, 600, 'ACD group', 0);
INSERT IGNORE INTO groupusers (groupId, userId) VALUES (600, 600), (600, 601);
INSERT IGNORE INTO profiles (id, tenantId, name, groupId, deletionTime) VALUES (600, 600, 'ACD care', 600, 0);
INSERT IGNORE INTO author (id, tenantId, name, firstName, lastName, email, influenceScore, deletionTime)
	VALUES ('demo-acd-author-600', 600, 'Rn Customer', 'Rn', 'Customer', 'rn@example.net', 0, 0);
INSERT IGNORE INTO socialitems (id, tenantId, profileId, socialItemId, title, authorAccount, datePublished, mediatype,
	author, startTime, workedById, dispositionId, personId)
	VALUES ('demo-acd-601', 600, 600, 'demo-acd-s601', 'Invoice copy', 'rn@example.net', 1700000000, 2000, 'Rn Customer', 1700000000, 0, -1, 'demo-acd-author-600'),
	('demo-acd-602', 600, 600, 'demo-acd-s602', '', '@rncustomer', 1700000000, 24, 'Rn Customer', 1700000000, 0, -1, 'demo-acd-author-600'),
	('demo-acd-603', 600, 600, 'demo-acd-603', 'Chat', 'Rn Customer', 1700000000, 1000, 'Rn Customer', 1700000000, 0, -1, 'demo-acd-author-600'),
	('demo-acd-604', 600, 600, 'demo-acd-s604', 'Refund', 'rn@example.net', 1700000000, 2000, 'Rn Customer', 1700000000, 0, -1, 'demo-acd-author-600'),
	('demo-acd-605', 600, 600, 'demo-acd-s605', '', '@rncustomer', 1700000000, 24, 'Rn Customer', 1700000000, 600, -1, 'demo-acd-author-600'),
	('demo-acd-606', 600, 600, 'demo-acd-s606', 'Address change', 'rn@example.net', 1700000000, 2000, 'Rn Customer', 1700000000, 0, -1, 'demo-acd-author-600');
INSERT IGNORE INTO socialitemsdata (id, tenantId, socialItemId, profileId, creationTime, fullData)
	VALUES ('demo-acd-601', 600, 'demo-acd-s601', 600, 1700000000, 'Please send a copy of my invoice.'),
	('demo-acd-602', 600, 'demo-acd-s602', 600, 1700000000, '@acdcare is the service down?'),
	('demo-acd-603', 600, 'demo-acd-603', 600, 1700000000, '[]'),
	('demo-acd-604', 600, 'demo-acd-s604', 600, 1700000000, 'I would like a refund.'),
	('demo-acd-605', 600, 'demo-acd-s605', 600, 1700000000, '@acdcare still waiting'),
	('demo-acd-606', 600, 'demo-acd-s606', 600, 1700000000, 'I moved, here is my new address.');
INSERT IGNORE INTO chatitems (id, tenantId, wasTerminated, usernames) VALUES ('demo-acd-603', 600, 0, '[]');

-- Demo rows for the outside-host jobs (e-mail, content search, Telligent), tenant 1 'demo'.
-- INSERT IGNORE, ids above 200. Stand-ins: GreenMail on 127.0.0.1:3025 (scripts/greenmail.sh),
-- stubs/solr on 8983, stubs/telligent on 8099, stubs/five9/five9.sql in database five9.

-- A group and a profile for e-mail and the Telligent community (Five9 skill 11, campaign 21).
INSERT IGNORE INTO groups (id, tenantId, name, five9id, deletionTime) VALUES (201, 1, 'Support', 11, 0);
INSERT IGNORE INTO profiles (id, tenantId, name, groupId, outEmail, five9ProfileId, deletionTime)
	VALUES (201, 1, 'Support mail and community', 201, 1, 21, 0);

-- The profile's SMTP account (the GreenMail user support / secret).
INSERT IGNORE INTO mailaccounts (id, tenantId, profileId, enableEmail, smtpHost, smtpPort, smtpusername, smtppassword, replyEmailAddress, deletionTime)
	VALUES (201, 1, 201, 1, '127.0.0.1', 3025, 'support', 'secret', 'support@example.com', 0);

-- The profile's Telligent site, the demo agent's (user 1) Telligent account, and one forum
-- (local media type 25000 = the tenant's first container).
INSERT IGNORE INTO telligentprofiles (id, siteUrl, groupId, apikey) VALUES (201, 'http://127.0.0.1:8099/', '5', 'profile-key');
INSERT IGNORE INTO telligentusers (userid, username, userkey) VALUES (1, 'demoagent', 'agent-key');
INSERT INTO telligentcontainers (tenantId, profileId, containerId, containerName, containerType, uniqueContainerId, enabled)
	SELECT 1, 201, '11', 'Support forum', 'Forums', 'forum-11', 1 FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM telligentcontainers WHERE uniqueContainerId = 'forum-11');

-- An inbound e-mail item (media 2000) that content search finds with "refund".
INSERT IGNORE INTO socialitems (id, tenantId, profileId, socialItemId, title, datePublished, mediatype, author, startTime, source, authorId)
	VALUES ('demo-item-201', 1, 201, '<201@example.com>', 'Where is my refund?', UNIX_TIMESTAMP(), 2000, 'Customer',
	UNIX_TIMESTAMP(), 'email', 'customer@example.com');
INSERT IGNORE INTO socialitemsdata (id, tenantId, socialItemId, profileId, creationTime, fullData)
	VALUES ('demo-item-201', 1, '<201@example.com>', 201, UNIX_TIMESTAMP(), 'Hello, my refund has not arrived yet.');

-- A Telligent private message to the demo agent (type 1 = inbox), conversation 301 on the site.
INSERT IGNORE INTO directmessages (id, conversationId, tenantId, profileId, fromAddress, userId, subject, body, type, isRead, createddate, deletionTime)
	VALUES ('201', '301', 1, 201, 'member1', 'demoagent', 'Question', 'Can you help me?', 1, 0, UNIX_TIMESTAMP(), 0);

-- Authors, topics, supervisor messages, notifications, wallboard and dashboards (Part 9, ids 400-499).
-- Profile 400 'Demo escalations' (group 400, no members) has three tweets: demo-item-400 by author
-- 'Dana Demo' (with a Twitter account), queued, topic 'Billing questions'; demo-item-401 by Dana,
-- topic 'Delivery delays', answered by user 401 (when loaded: 1 h after assignment, 10 min ago);
-- demo-item-402 by 'Lee Sample', assigned to user 401. They carry influence and relevancy (1900),
-- so the wallboard (1111) and supervisor totals (1607) have figures, and 1612/1611 find
-- Dana and the topics. User 401 is notify@example.com / secret, in no group.
-- Dashboard templates 400-401; the demo agent's virtual screen 'demo-screen-400' shows template 400
-- (1902/1903). SLA calendar of tenant 1 (handle times of 1607): Monday-Friday 08:00-18:00 UTC,
-- holidays 1 January and 25 December 2026.
INSERT IGNORE INTO users (id, tenantId, email, password, fname, lname, role,
	maxChat, maxEmail, maxSocial, chatEnabled, emailEnabled, socialEnabled, deletionTime)
	VALUES (401, 1, 'notify@example.com', 'secret', 'Notified', 'Agent', 1, 3, 3, 3, 1, 1, 1, 0);
INSERT IGNORE INTO usersfilter (id, isFIFO, profileId, dispositionId, clusterId, isSpam, isSentiment, priority,
	includeMine, autoLock, dispositions, clusters, profiles, spams, priorities, sentiments, deletionTime)
	VALUES (401, 1, -1, -1, -1, -1, -1, -1, 1, 0, '[]', '[]', '[]', '[]', '[]', '[]', 0);
INSERT IGNORE INTO groups (id, tenantId, name, deletionTime) VALUES (400, 1, 'Demo escalations', 0);
INSERT IGNORE INTO profiles (id, tenantId, name, groupId, deletionTime) VALUES (400, 1, 'Demo escalations', 400, 0);
INSERT IGNORE INTO topics (topicId, tenantId, topicName, creationTime, modificationTime, deletionTime)
	VALUES ('demo-topic-400', 1, 'Billing questions', 1700000000, 1700000000, 0),
	('demo-topic-401', 1, 'Delivery delays', 1700000000, 1700000000, 0);
INSERT IGNORE INTO author (id, tenantId, name, firstName, lastName, email, influenceScore, locale, deletionTime)
	VALUES ('demo-author-0000-0000-0000-000000000400', 1, 'Dana Demo', 'Dana', 'Demo', 'dana@example.net', 70, 'en', 0),
	('demo-author-0000-0000-0000-000000000401', 1, 'Lee Sample', 'Lee', 'Sample', 'lee@example.net', 40, 'en', 0);
-- authoraccounts has no key: the account is added only when missing.
INSERT INTO authoraccounts (id, tenantId, type, user, fullname, imageURL, profileURL, relation)
	SELECT 'demo-author-0000-0000-0000-000000000400', 1, 'Twitter', '400400', '@danademo', 'https://img.example/dana.png',
		'https://twitter.example/danademo', 0 FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM authoraccounts WHERE id = 'demo-author-0000-0000-0000-000000000400');
INSERT IGNORE INTO socialitems (id, tenantId, profileId, socialItemId, url, title, authorAccount, datePublished, mediatype,
	author, influenceScore, relevancy, startTime, workedById, dispositionId, wasResponded, resDate, assignedTime,
	dispositionTime, authorId, personId, topicThreadId)
	VALUES ('demo-item-400', 1, 400, 'demo-social-400', 'https://twitter.example/danademo/400', '', '@danademo',
		1700000500, 24, 'Dana Demo', 70, 4, 1700000500, 0, -1, 0, 0, 0, 0, '400400', 'demo-author-0000-0000-0000-000000000400', 'demo-topic-400'),
	('demo-item-401', 1, 400, 'demo-social-401', 'https://twitter.example/danademo/401', '', '@danademo',
		UNIX_TIMESTAMP() - 7200, 24, 'Dana Demo', 70, 2, UNIX_TIMESTAMP() - 7200, 401, 301, 1, UNIX_TIMESTAMP() - 600,
		UNIX_TIMESTAMP() - 4200, UNIX_TIMESTAMP() - 600, '400400', 'demo-author-0000-0000-0000-000000000400', 'demo-topic-401'),
	('demo-item-402', 1, 400, 'demo-social-402', 'https://twitter.example/leesample/402', '', '@leesample',
		UNIX_TIMESTAMP() - 3600, 24, 'Lee Sample', 40, 3, UNIX_TIMESTAMP() - 3600, 401, -1, 0, 0,
		UNIX_TIMESTAMP() - 1800, 0, '400401', 'demo-author-0000-0000-0000-000000000401', '-1');
INSERT IGNORE INTO socialitemsdata (id, tenantId, socialItemId, profileId, creationTime, fullData)
	VALUES ('demo-item-400', 1, 'demo-social-400', 400, 1700000500, '@democare why was I charged twice?'),
	('demo-item-401', 1, 'demo-social-401', 400, UNIX_TIMESTAMP() - 7200, '@democare my parcel is late'),
	('demo-item-402', 1, 'demo-social-402', 400, UNIX_TIMESTAMP() - 3600, '@democare can I change my plan?');
INSERT IGNORE INTO socialitemstags (socialItemId, autoIssue, spamScore, sentimentScore)
	VALUES ('demo-item-400', 300, 0.1, -0.4), ('demo-item-401', 301, 0.1, 0.5);
INSERT IGNORE INTO dashboardtemplates (id, displayName, jsFileName, urlImage, screenPositions, reloadMode,
	filterReportDateRangeStart, filterReportDateRangeEnd, filterDataIntervals, filterProfileId, filterInfluenceScore)
	VALUES (400, 'Influence and relevancy', 'influenceRelevancy.js', 'img/dashboards/influence.png', 1, 1, 0, 0, 0, 1, 1),
	(401, 'Queue totals', 'queueTotals.js', 'img/dashboards/queue.png', 2, 0, 1, 1, 1, 0, 0);
INSERT IGNORE INTO virtualscreens (id, userId, displayName) VALUES ('demo-screen-400', 1, 'My screen');
INSERT IGNORE INTO virtualscreensconfig (id, virtualScreenId, dashBoardTemplateId, position, refreshTime,
	filterProfileId, filterInfluenceScore, filterAttributes, filterMedia)
	VALUES (400, 'demo-screen-400', 400, 1, 60, 400, 1, '[]', '{"24":true}');
INSERT IGNORE INTO workinghours (tenantId, dayOfWeek, startMinute, endMinute)
	VALUES (1, 1, 480, 1080), (1, 2, 480, 1080), (1, 3, 480, 1080), (1, 4, 480, 1080), (1, 5, 480, 1080);
INSERT IGNORE INTO holidays (tenantId, holidayDate) VALUES (1, '2026-01-01'), (1, '2026-12-25');

-- Social demo (stubs/social): a Facebook page and a Twitter account of the social stand-in's data
-- file (stubs/social/data.json), with the stand-in's tokens, for tenant 1 'demo'.
INSERT IGNORE INTO profiles (id, tenantId, name, customSource, outFacebook, fanpageEnabled, fbFanPageAccessToken,
	fbHandleName, fbUserId, facebookFanPageDirectMessages, deletionTime)
	VALUES (122, 1, 'RenbeLio Demo Page', 'Facebook', 1, 1, 'fb-page-token-demo', 'renbeliodemo', '100200', 1, 0);
INSERT IGNORE INTO profiles (id, tenantId, name, customSource, outTwitter, enableTwitter, twitterAccessToken,
	twitterAccessTokenSecrect, deletionTime)
	VALUES (124, 1, 'RenbeLio Demo Twitter', 'Twitter', 1, 1, 'tw-token-demo', 'tw-secret-demo', 0);
-- The application's Twitter consumer key and secret (twitter4j signs with them; the stand-in does not check them).
INSERT INTO socialappskeys (twitterKey, twitterSecret, facebookKey, facebookSecret)
	SELECT 'demo-consumer-key', 'demo-consumer-secret', 'demo-app-id', 'demo-app-secret' FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM socialappskeys);
