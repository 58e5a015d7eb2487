#!/usr/bin/env bash
# Run as root. Installs from Debian's packages what the build and the tests need, then creates
# the test accounts and groups and the PAM service "lwisecurity" that the tests and the README's
# examples use. Safe to run twice. Every test account has the password Passw0rd1.
set -euo pipefail

apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y gcc libc6-dev libpam0g-dev libcrypt-dev libpam-modules passwd

getent group lwigroup1 >/dev/null || groupadd lwigroup1
getent group lwigroup2 >/dev/null || groupadd lwigroup2

add_account() { # name, then useradd options
  local name=$1; shift
  id -u "$name" >/dev/null 2>&1 || useradd -M "$@" "$name"
  echo "$name:Passw0rd1" | chpasswd
}
# lwiuser1: primary group lwigroup1, listed in lwigroup2; lwiuser2: primary group lwigroup2
add_account lwiuser1 -g lwigroup1 -G lwigroup2 -c "LWI User One,Room 1"
add_account lwiuser2 -g lwigroup2 -c "LWI User Two"
# One account for each state that LwiNativeProvider.isValid reports
add_account lwiexpired -N
chage -E 2000-01-01 lwiexpired
add_account lwipwdexpired -N
chage -d 2000-01-01 -M 30 lwipwdexpired
add_account lwilocked -N
usermod -L lwilocked
add_account lwimustchange -N
chage -d 0 lwimustchange

cat > /etc/pam.d/lwisecurity <<'PAM'
# PAM service of the LWI security tests: passwords and account state from pam_unix
auth    required pam_unix.so nodelay
account required pam_unix.so
PAM
