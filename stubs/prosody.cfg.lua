-- Stand-in for the app's XMPP server (the one SparkSystem talks to): Debian's prosody, local only.
-- Domain im.tvchat.example, rooms on conference.im.tvchat.example (both mapped to 127.0.0.1 by stubs/hosts).
-- Started by stubs/start; data, pid and log live under $PROSODY_SCRATCH (stubs/start: $STUBS_RUN/prosody).
-- Adds one module of its own, stubs/mod_muc_postcount.lua: each room's post count in its disco#info.

local scratch = ENV_PROSODY_SCRATCH or "/tmp/tvchat-prosody"

data_path = scratch .. "/data"
plugin_paths = { ENV_PROSODY_STUBS }
pidfile = scratch .. "/prosody.pid"
log = { info = scratch .. "/prosody.log"; error = scratch .. "/prosody.err" }
run_as_root = true
certificates = scratch .. "/data"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "register"; "offline"; "ping"; "posix";
}
modules_disabled = { "s2s"; "tls"; "vcard_legacy"; "vcard4" }

-- Smack 3.2.1 knows no SCRAM: plain passwords, PLAIN without TLS, local only.
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

-- In-band registration (XEP-0077): the app creates its own account on first login.
allow_registration = true
min_seconds_between_registrations = 0

VirtualHost "im.tvchat.example"

-- Programme rooms "N-P", topic rooms "T-P" (T >= 100000) and groups.
Component "conference.im.tvchat.example" "muc"
	restrict_room_creation = false
	muc_room_locking = false
	muc_room_default_public = true
	muc_room_default_public_jids = true
	modules_enabled = { "muc_postcount" }
