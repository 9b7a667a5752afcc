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

-- The agent's item filter; the login fails without it.
INSERT IGNORE INTO usersfilter (id, dispositions, clusters, profiles, spams, priorities, sentiments, deletionTime)
	VALUES (1, '[]', '[]', '[]', '[]', '[]', '[]', 0);
