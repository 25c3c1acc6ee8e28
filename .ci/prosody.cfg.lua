-- XMPP server for the app on this machine (written to $RUN by .ci/servers, @RUN@ replaced):
-- domain 127.0.0.1 (the app connects to its server address), c2s 5222 with TLS,
-- in-band registration (IQService), non-SASL login (XEP-0078, the app turns SASL off), MUC.
run_as_root = true
data_path = "@RUN@/prosody"
certificates = "@RUN@"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "legacyauth"; "tls"; "register"; "disco"; "ping"; "private"; "vcard_legacy" }
modules_disabled = { "s2s" }
allow_registration = true
authentication = "internal_plain"
log = { info = "*console" }
ssl = { certificate = "@RUN@/xmpp.crt"; key = "@RUN@/xmpp.key" }

VirtualHost "127.0.0.1"

Component "conference.127.0.0.1" "muc"
