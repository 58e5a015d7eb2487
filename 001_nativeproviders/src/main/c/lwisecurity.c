/*
 * liblwisecurity: the natives of LwiNativeProviderImpl that run on Linux.
 * The user and group lookups go through PasswdTable on Unix, so only the
 * password checks, the PAM conversation and putenv live here.
 */
#include <jni.h>
#include <crypt.h>
#include <shadow.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <security/pam_appl.h>

/* Result codes documented by LwiNativeProvider.isValid */
#define VALID_OK             0
#define VALID_BAD_USER_PASS  1
#define VALID_ACCT_EXPIRED   2
#define VALID_PASS_EXPIRED   3
#define VALID_POLICY         4
#define VALID_MUST_CHANGE    5

#define FAILED_LOGIN_EXCEPTION  "javax.security.auth.login.FailedLoginException"
#define ACCOUNT_EXPIRED_EXCEPTION "javax.security.auth.login.AccountExpiredException"
#define CREDENTIAL_EXPIRED_EXCEPTION "javax.security.auth.login.CredentialExpiredException"
#define LOGIN_EXCEPTION "javax.security.auth.login.LoginException"
#define USER_INVALID_EXCEPTION "com.ibm.security.jaas2lwi.UserInvalidLoginException"

/* Checks the password against the shadow entry, then the entry's state. */
static int validate(const char *user, const char *pass)
{
	struct spwd *sp = getspnam(user);
	if (sp == NULL || sp->sp_pwdp == NULL)
		return VALID_BAD_USER_PASS;
	const char *hash = sp->sp_pwdp;
	/* usermod -L and passwd -l lock by putting '!' before the hash */
	int locked = hash[0] == '!';
	if (locked)
		hash++;
	struct crypt_data data;
	memset(&data, 0, sizeof(data));
	const char *result = crypt_r(pass, hash, &data);
	if (hash[0] == '\0' || result == NULL || result[0] == '*' || strcmp(result, hash) != 0)
		return VALID_BAD_USER_PASS;
	if (locked)
		return VALID_POLICY;
	long today = (long)(time(NULL) / (24L * 60 * 60));
	if (sp->sp_expire > 0 && today >= sp->sp_expire)
		return VALID_ACCT_EXPIRED;
	if (sp->sp_lstchg == 0)
		return VALID_MUST_CHANGE;
	if (sp->sp_lstchg > 0 && sp->sp_max >= 0 && today > sp->sp_lstchg + sp->sp_max)
		return VALID_PASS_EXPIRED;
	return VALID_OK;
}

static int validateJava(JNIEnv *env, jstring userName, jstring userPass)
{
	if (userName == NULL || userPass == NULL)
		return VALID_BAD_USER_PASS;
	const char *user = (*env)->GetStringUTFChars(env, userName, NULL);
	const char *pass = (*env)->GetStringUTFChars(env, userPass, NULL);
	int rc = validate(user, pass);
	(*env)->ReleaseStringUTFChars(env, userName, user);
	(*env)->ReleaseStringUTFChars(env, userPass, pass);
	return rc;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_checkUser
	(JNIEnv *env, jclass cls, jstring userName, jstring userPass)
{
	return validateJava(env, userName, userPass) == VALID_OK ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_isValid
	(JNIEnv *env, jclass cls, jstring userName, jstring userPass)
{
	return validateJava(env, userName, userPass);
}

/* Answers PAM's prompts: the password where input is hidden, the user name where it is echoed. */
struct credentials { const char *user; const char *pass; };

static int conversation(int count, const struct pam_message **msg, struct pam_response **resp, void *appdata)
{
	struct credentials *cred = appdata;
	struct pam_response *replies = calloc(count, sizeof(struct pam_response));
	if (replies == NULL)
		return PAM_BUF_ERR;
	for (int i = 0; i < count; i++) {
		if (msg[i]->msg_style == PAM_PROMPT_ECHO_OFF)
			replies[i].resp = strdup(cred->pass);
		else if (msg[i]->msg_style == PAM_PROMPT_ECHO_ON)
			replies[i].resp = strdup(cred->user);
	}
	*resp = replies;
	return PAM_SUCCESS;
}

static const char *exceptionFor(int rc)
{
	switch (rc) {
	case PAM_USER_UNKNOWN:
		return USER_INVALID_EXCEPTION;
	case PAM_AUTH_ERR:
	case PAM_MAXTRIES:
		return FAILED_LOGIN_EXCEPTION;
	case PAM_ACCT_EXPIRED:
		return ACCOUNT_EXPIRED_EXCEPTION;
	case PAM_NEW_AUTHTOK_REQD:
	case PAM_AUTHTOK_EXPIRED:
		return CREDENTIAL_EXPIRED_EXCEPTION;
	default:
		return LOGIN_EXCEPTION;
	}
}

JNIEXPORT jstring JNICALL Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_checkUserPAM
	(JNIEnv *env, jclass cls, jstring serviceName, jstring userName, jstring userPass)
{
	const char *service = (*env)->GetStringUTFChars(env, serviceName, NULL);
	struct credentials cred;
	cred.user = (*env)->GetStringUTFChars(env, userName, NULL);
	cred.pass = (*env)->GetStringUTFChars(env, userPass, NULL);
	struct pam_conv conv = { conversation, &cred };
	pam_handle_t *pamh = NULL;

	int rc = pam_start(service, cred.user, &conv, &pamh);
	if (rc == PAM_SUCCESS)
		rc = pam_authenticate(pamh, PAM_SILENT);
	if (rc == PAM_SUCCESS)
		rc = pam_acct_mgmt(pamh, PAM_SILENT);

	char status[512];
	if (rc == PAM_SUCCESS)
		snprintf(status, sizeof(status), "0,,%s", pam_strerror(pamh, rc));
	else
		snprintf(status, sizeof(status), "%d,%s,%s", rc, exceptionFor(rc), pam_strerror(pamh, rc));
	if (pamh != NULL)
		pam_end(pamh, rc);

	(*env)->ReleaseStringUTFChars(env, serviceName, service);
	(*env)->ReleaseStringUTFChars(env, userName, cred.user);
	(*env)->ReleaseStringUTFChars(env, userPass, cred.pass);
	return (*env)->NewStringUTF(env, status);
}

JNIEXPORT void JNICALL Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_putenv
	(JNIEnv *env, jclass cls, jstring envValue)
{
	const char *value = (*env)->GetStringUTFChars(env, envValue, NULL);
	/* putenv keeps the pointer in the environment, so it gets a copy of its own */
	putenv(strdup(value));
	(*env)->ReleaseStringUTFChars(env, envValue, value);
}
