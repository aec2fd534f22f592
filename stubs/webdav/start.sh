#!/usr/bin/env bash
# A local WebDAV server for remote repositories: Apache httpd with mod_dav/mod_dav_fs and basic
# authentication (Debian packages apache2 and apache2-utils). It serves http://localhost:PORT/dav/
# from DIR (default: a fresh temporary folder, removed when the server stops) and runs in the
# foreground until it gets Ctrl-C or SIGTERM.
#
#   stubs/webdav/start.sh [PORT [DIR]]        PORT defaults to 8090
#
# User name and password come from WEBDAV_USER and WEBDAV_PASSWORD (default evbenia / evbenia).
set -euo pipefail

port="${1:-8090}"
user="${WEBDAV_USER:-evbenia}"
password="${WEBDAV_PASSWORD:-evbenia}"
modules=/usr/lib/apache2/modules

work="$(mktemp -d "${TMPDIR:-/tmp}/webdav.XXXXXX")"
data="${2:-$work/dav}"
mkdir -p "$data" "$work/lock" "$work/run"

# Started as root, Apache serves as www-data, which must be able to reach and write the folders.
run_user="$(id -un)"
run_group="$(id -gn)"
if [ "$(id -u)" = 0 ]; then
	run_user=www-data
	run_group=www-data
	chmod 755 "$work"
	chown -R "$run_user:$run_group" "$data" "$work/lock"
fi

htpasswd -cb "$work/htpasswd" "$user" "$password" 2>/dev/null

cat > "$work/httpd.conf" <<CONF
ServerRoot "$work"
ServerName localhost
Listen 127.0.0.1:$port
PidFile "$work/run/httpd.pid"
DefaultRuntimeDir "$work/run"
ErrorLog "$work/error.log"
LogLevel warn
User $run_user
Group $run_group

LoadModule mpm_prefork_module $modules/mod_mpm_prefork.so
LoadModule authn_core_module $modules/mod_authn_core.so
LoadModule authn_file_module $modules/mod_authn_file.so
LoadModule authz_core_module $modules/mod_authz_core.so
LoadModule authz_user_module $modules/mod_authz_user.so
LoadModule auth_basic_module $modules/mod_auth_basic.so
LoadModule alias_module $modules/mod_alias.so
LoadModule dav_module $modules/mod_dav.so
LoadModule dav_fs_module $modules/mod_dav_fs.so

StartServers 2
DavLockDB "$work/lock/davlock"
Alias /dav "$data"
<Directory "$data">
	Dav On
	AuthType Basic
	AuthName "evbenia WebDAV"
	AuthUserFile "$work/htpasswd"
	Require valid-user
</Directory>
CONF

# In its own session: on stopping, Apache signals its whole process group, which would otherwise
# include the caller.
setsid /usr/sbin/apache2 -f "$work/httpd.conf" -DFOREGROUND &
pid=$!
stopped=
stop() {
	stopped=1
	kill -TERM "$pid" 2>/dev/null || true
}
trap stop INT TERM
echo "WebDAV server at http://localhost:$port/dav/ (user $user, password $password, folder $data)"
status=0
wait "$pid" || status=$?
# wait returns early when a signal arrives; the second one waits for Apache to end.
wait "$pid" 2>/dev/null || true
[ -n "$stopped" ] && status=0
[ "$status" = 0 ] || cat "$work/error.log" >&2 2>/dev/null || true
rm -rf "$work"
exit $status
