-- The chat's XMPP server for local runs and tests (Debian's prosody 0.12): plain c2s on 127.0.0.1:15222,
-- no TLS, no s2s. data_path is resolved against the directory prosody is started from (xmpp.sh cds to
-- the project root), certificates against this file's directory.
run_as_root = true                  -- else prosody refuses to start as root and prosodyctl switches to user 'prosody'
data_path = "target/prosody"        -- accounts, offline messages, rooms; xmpp.sh creates it
pidfile = "prosody.pid"             -- relative to data_path
log = { info = "*console" }         -- xmpp.sh appends it to target/prosody/prosody.log
certificates = "../target/prosody"  -- no TLS: any existing directory

interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }               -- not 5222, which a system prosody may own
modules_enabled = { "roster"; "saslauth"; "disco"; "ping" }
modules_disabled = { "s2s"; "s2s_auth_certs" }

authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false          -- accounts are made by the backend with xmpp.sh register

VirtualHost "localhost"

Component "conference.localhost" "muc"
    muc_room_locking = false        -- a new room is usable at once
    restrict_room_creation = false  -- members may create rooms
