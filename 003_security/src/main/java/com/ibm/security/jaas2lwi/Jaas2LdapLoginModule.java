/*
 * Authenticates a user against an LDAP directory in two steps: a search as an administrator, then
 * a bind as the user that was found. initialize reads host, port, admin user, base, encoded admin
 * password, filter template and optional SSL settings from JVM system properties, and builds one
 * JNDI environment table for the admin search and one for the user bind. login asks the callback
 * handler for name and password, then checkUser puts the escaped name in place of the template's
 * %v, searches under the base, and binds as the found entry with the given password. Configuration
 * errors come out of initialize as unchecked exceptions, and failed logins come out of login as
 * LoginException subtypes.
 */
package com.ibm.security.jaas2lwi;

import com.ibm.lwi.security.crypto.PasswordUtil;
import com.ibm.lwi.security.crypto.exceptions.InvalidPasswordDecodingException;
import com.ibm.lwi.security.crypto.exceptions.UnsupportedCryptoAlgorithmException;
import com.ibm.security.SecurityUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * initialize must run before login, because login reads callbackHandler, envRoot, envUser,
 * rootBase and searchFilterConf, which initialize fills. Each checkUser call also writes the
 * current user's principal and credentials into envUser. commit, abort and logout only trace and
 * return true.
 */
public class Jaas2LdapLoginModule implements LoginModule
{
	private static final String STR_COMMA = ",";

	/**
	 * isTrueString and isFalseString compare against these ignoring case, so "TRUE" and "False"
	 * are accepted too.
	 */
	private static final String STR_TRUE = String.valueOf(true);
	private static final String STR_FALSE = String.valueOf(false);

	private static final String SECURE_SOCKET_LAYER_PROTOCOL_STR = "ssl";


	/**
	 * Replaced by the escaped user name in getSearchFilter through replaceFirst, which reads it as
	 * a regex; it has no regex metacharacters, so it matches literally.
	 */
	private static final String USERNAME_PLACE_STR = "%v";
	/**
	 * Used with String.matches, which must match the whole string, so the leading and trailing
	 * ".*" let %v sit anywhere, e.g. "(&(objectClass=person)(uid=%v))" passes. Since "." does not
	 * match line terminators, a template spread over several lines fails the check.
	 */
	private static final String USERNAME_PLACE_STR_REGULAR = ".*" + USERNAME_PLACE_STR + ".*";
	
	//Constants for the Hashtable 'Environment' for teh specific LDAP directory:
	//Sun LDAP Directory
	private static final String LDAP_PROVIDER = "com.sun.jndi.ldap.LdapCtxFactory";
	  
	/**
	 * Put only into envRoot, so referrals are followed during the admin search but envUser never
	 * gets this setting.
	 */
	private static final String REFERRALS_FORWARD = "follow";
	
	/**
	 * Both the admin and the user connection use simple (name and password) authentication.
	 */
	private static final String SEARCH_SECURITY_LEVEL = "simple";
	private static final String USER_SECURITY_LEVEL = "simple";
	
	/**
	 * The only attribute requested back from the search; checkUser itself only reads the result's
	 * name.
	 */
	private static final String DISTINGUISHED_NAME = "dn";

	/**
	 * The provider URL is this prefix, host, COLON_STR and port; host dirhost and port 389 give
	 * the prefix followed by dirhost:389.
	 */
	private static final String LDAP_URL_PREFIX = "ldap://";
	
	private static final String COLON_STR = ":";

    
    //Just the one attribute for search is requested, the DN
    private static String[] requestedAttributes;
    
    /**
     * Each KEY_ value is read with getSystemProperty, which rejects an unset or empty property
     * with a RuntimeException.
     */
    private static final String KEY_HOST = "com.ibm.lwi.LDAPHost";
    private static final String KEY_PORT = "com.ibm.lwi.LDAPPort";
    private static final String KEY_ROOT = "com.ibm.lwi.LDAPAdminUser";
    private static final String KEY_PASSWORD = "com.ibm.lwi.LDAPAdminPassword";
    private static final String KEY_BASE = "com.ibm.lwi.LDAPBase";
    private static final String KEY_SEARCH_FILTER = "com.ibm.lwi.searchfilter";
    
    // SSL
   	private static final String KEY_SSL_ENABLED = "com.ibm.lwi.ldap.ssl.enable";

   	/**
   	 * The SSL keys are read only when KEY_SSL_ENABLED is true, and the two store paths are
   	 * appended to USER_DIR.
   	 */
   	private static final String KEY_SSL_KEYSTORE = "com.ibm.lwi.ldap.ssl.keyStore";
   	private static final String KEY_SSL_KEYSTORE_PASSWORD = "com.ibm.lwi.ldap.ssl.keyStorePassword";
   	
   	private static final String KEY_SSL_TRUSTSTORE = "com.ibm.lwi.ldap.ssl.trustStore";
   	private static final String KEY_SSL_TRUSTSTORE_PASSWORD = "com.ibm.lwi.ldap.ssl.trustStorePassword";

   	/**
   	 * Standard JSSE system property names; initParams copies the resolved store paths and decoded
   	 * passwords into them.
   	 */
   	private static final String SYS_KEY_SSL_KEYSTORE = "javax.net.ssl.keyStore";
   	private static final String SYS_KEY_SSL_KEYSTORE_PASSWORD = "javax.net.ssl.keyStorePassword";
   	private static final String SYS_KEY_SSL_TRUSTSTORE = "javax.net.ssl.trustStore";
   	private static final String SYS_KEY_SSL_TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";
  	
   	
   	/**
   	 * Read once when the class loads; it is joined to the configured store path with no separator
   	 * in between, so the configured value needs its own leading separator to resolve inside this
   	 * directory.
   	 */
   	private static final String USER_DIR = java.lang.System.getProperty("user.dir");
   	
   	
    // Error constants
    private static final String ERR_INVALID_PASSWORD = "ALR0301E_Jaas2LDAPLoginModule_ERR_EMPTY_PASSWORD";
    /**
     * Keys passed to SecurityUtils.getMessage to build exception texts; getSystemProperty passes
     * the property key as the message argument.
     */
    private static final String ERR_INVALID_USERNAME = "ALR0302E_Jaas2LDAPLoginModule_ERR_INVALID_USERNAME";
    
    private static final String ERR_INVALID_HOST = "ALR0303E_Jaas2LDAPLoginModule_ERR_INVALID_HOST";
    private static final String ERR_INVALID_PORT = "ALR0304E_Jaas2LDAPLoginModule_ERR_INVALID_PORT";
    private static final String  ERR_INVALID_ROOT = "ALR0305E_Jaas2LDAPLoginModule_ERR_INVALID_ROOT";
         
    private static final String ERR_INVALID_ROOT_PASSWORD = "ALR0306E_Jaas2LDAPLoginModule_ERR_INVALID_ROOT_PASSWORD";
    private static final String ERR_INVALID_BASE = "ALR0307E_Jaas2LDAPLoginModule_ERR_INVALID_BASE";
    private static final String ERR_UNSUPPORTED_ENCRYPTION = "ALR0308E_Jaas2LDAPLoginModule_ERR_UNSUPPORTED_ENCRYPTION";
    
    private static final String ERR_CONNECTION = "ALR0309E_Jaas2LDAPLoginModule_ERR_CONNECTION";
    private static final String ERR_AUTHENTICATION = "ALR0310E_Jaas2LDAPLoginModule_ERR_AUTHENTICATION";
    
    private static final String ERR_INVALID_FILTER = "ALR0312E_Jaas2LDAPLoginModule_ERR_INVALID_FILTER";
    private static final String ERR_UNSUPPORTED_CRYPTO_ALG = "ALR0313E_Jaas2LDAPLoginModule_ERR_UNSUPPORTED_CRYPTO_ALG";
    
    
    //The string 'searchfilter' is empty
    private static final String ERR_EMPTY_SEARCHFILTER_PROPERTY = "ALR0314E_Jaas2LDAPLoginModule_ERR_EMPTY_SEARCHFILTER_PROPERTY";
    
    private static final String ERR_USER_NOT_FOUND = "ALR0320E_Jaas2LDAPLoginModule_ERR_USER_NOT_FOUND";
    
    private static final String ERR_INVALID_PATERN = "ALR0321E_Jaas2LDAPLoginModule_ERR_INVALID_PATERN";

    private static final String ERR_EMPTY_KEYSTORE_PROPERTY = "ALR0315E_Jaas2LDAPLoginModule_ERR_EMPTY_KEYSTORE_PROPERTY";
    private static final String ERR_EMPTY_KEYSTORE_PASSWORD_PROPERTY = "ALR0316E_Jaas2LDAPLoginModule_ERR_EMPTY_KEYSTORE_PASSWORD_PROPERTY";
    private static final String ERR_EMPTY_TRUSTTORE_PASSWORD_PROPERTY = "ALR0317E_Jaas2LDAPLoginModule_ERR_EMPTY_TRUSTTORE_PASSWORD_PROPERTY";
    private static final String ERR_EMPTY_TRUSTTORE_PROPERTY = "ALR0318E_Jaas2LDAPLoginModule_ERR_EMPTY_TRUSTTORE_PROPERTY";

    /**
     * getBooleanProperty passes both the property key and the rejected value with this message.
     */
    private static final String ERR_UNSUPPORTED_SSL_ENABLED_PROPERTY = "ALR0319E_Jaas2LDAPLoginModule_ERR_UNSUPPORTED_SSL_ENABLED_PROPERTY";
    
    
    //Environment Hashtable size
    private static final int ENV_SIZE = 11;

	/**
	 * Prompt texts for the NameCallback and PasswordCallback in login.
	 */
	private static final String NAME_CALLBACK_PROMPT_STR = "User name: ";
	private static final String PASSWORD_CALLBACK_PROMPT_STR = "Password: ";

    
   	// Attributes, required for the search-filers/ldap connection setup- like hostname, port etc.
    private Hashtable envRoot; //Environment hash-table/Root
    /**
     * Starts without principal or credentials; checkUser adds the found DN and the password on
     * every call, replacing the previous login's values.
     */
    private Hashtable envUser; //User
  
    
  
    /**
     * Search base for the admin search, also appended to the relative result name to form the DN
     * used for the user bind.
     */
    private String rootBase;           
    /**
     * Rebuilt by checkUser on each login from searchFilterConf.
     */
    private String constructedSearchFilter;
    /**
     * The raw filter template, checked in initSearchFiltersParameters to contain %v.
     */
    private String searchFilterConf;
    
    //The callback handler for the username-password "callbacks"
    private CallbackHandler callbackHandler;
    
    private static String CLASS_NAME = Jaas2LdapLoginModule.class.getName();
    /**
     * Named after the package rather than the class; CLASS_NAME is passed as the source class to
     * entering, exiting and throwing.
     */
    private static Logger logger = Logger.getLogger(Jaas2LdapLoginModule.class.getPackage().getName());
    
    /**
     * When set from the "debug" option, progress messages and exception traces are printed to
     * standard output.
     */
    private boolean debugFlag = false;
    
    //Debug strings
    private static final String DEBUG_MESS_PREFIX = "[JAAS_2_LDAP_DBG]";
    private static final String CONFIG_STATE_STR= " config: ";
    private static final String LOGIN_STATE_STRING = " pre-login: ";
    private static final String AUTH_STATE_STRING= " authentication: ";
    private static final String SPACED_COLON =" : ";
    
    private static final String SEARCH_FILTER_STR = "search filter";
    private static final String MAKING_CONNECTION_STR = "Making LDAP connection.";
    private static final String CONNECTION_ESTABLISHED_STR = "Connection established";
    private static final String PERFORMING_USER_SEARCH_STR = "Performing user search";
    private static final String USER_FOUND_STR = "User found";
    private static final String AUTHENTICATING_USER_STR = "Authenticating user.";
    private static final String AUTHENTICATION_SUCCEED_STR = "Authentication Succeed!";

	/* (non-Javadoc)
	 * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
	 */
	public void initialize(Subject _subject, CallbackHandler _callbackHandler, Map sharedState, Map options)
    {
		// Label and value pairs, passed as the parameters of the entering trace.
		final Object[] methodParams = new Object[]{
						" _subject=", _subject, " _callbackHandler=", _callbackHandler, 
						" sharedState=", sharedState, "options", options};
		
		logger.entering(CLASS_NAME, "initialize", methodParams);
		
        // Must be set before initParams, which prints the configuration only when debugFlag is
        // true.
        this.debugFlag = Util.strToBool((String)options.get("debug"));

        this.callbackHandler = _callbackHandler;

        // Any missing or invalid setting makes initParams throw a RuntimeException, which leaves
        // initialize without completing the setup.
        initParams();
        
    	logger.exiting(CLASS_NAME, "initialize");
    }

    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public boolean login() throws LoginException
    {
    	final String methodName = "login";
    	logger.entering(CLASS_NAME, methodName);

    	boolean succeeded = false;
    	
    	try
    	{
    		// A single slot reused for two separate handle calls, first for the name and then for
    		// the password.
    		Callback[] loginCallback = new Callback[1];
    		String _userName;
    		char[] _rawPassword;
    		String _password;

    		/*
    		 * Get the user name
    		 */ 
    		loginCallback[0] = new NameCallback(NAME_CALLBACK_PROMPT_STR);
    		// An IOException or UnsupportedCallbackException from the handler reaches the generic
    		// catch below and is wrapped in a LoginException.
    		callbackHandler.handle(loginCallback);
    		_userName = ((NameCallback)loginCallback[0]).getName();
    		// A null or empty name is rejected before the handler is asked for the password.
    		if (isEmpty(_userName))
    		{
    			LoginException exp = new UserInvalidLoginException(SecurityUtils.getMessage(ERR_INVALID_USERNAME));
    			logger.throwing(CLASS_NAME, methodName, exp);
    			
    			throw exp;
    		}

    		/*
    		 * Get the password
    		 */ 
    		loginCallback[0] = new PasswordCallback(PASSWORD_CALLBACK_PROMPT_STR, false);
    		callbackHandler.handle(loginCallback);
    		_rawPassword = ((PasswordCallback)loginCallback[0]).getPassword();

    		// checkUser binds with this password; with LDAP simple authentication a name with an
    		// empty password is an unauthenticated bind, so an empty password is refused here.
    		if (isEmpty(_rawPassword))
    		{
    			LoginException exp = new PasswordInvalidLoginException(SecurityUtils.getMessage(ERR_INVALID_PASSWORD)); 
    			logger.throwing(CLASS_NAME, methodName, exp);
    			
    			throw exp;
    		}
    		// Converted to a String because checkUser stores it as the JNDI credentials value.
    		_password = new String(_rawPassword);
    		
    		succeeded = checkUser(_userName, _password);
    	}
    	catch (LoginException le)
    	{
    		// LoginException subtypes from checkUser, such as UserInvalidLoginException and
    		// FailedLoginException, are rethrown unchanged so callers can tell them apart.
    		logger.throwing(CLASS_NAME, methodName, le);
    		
    		throw le;
    	}    	
        catch(Exception e)
        {
	    		// LoginException has only no-argument and message constructors, so the cause is
	    		// attached with initCause.
	    		LoginException le = new LoginException();
	    		le.initCause(e);
	    		
	    		logger.throwing(CLASS_NAME, methodName, le);
	    		
	        	throw le;
        }

    	if (!succeeded)
    	{
    		FailedLoginException exp =  new FailedLoginException();
    		
    		logger.throwing(CLASS_NAME, methodName, exp);
    		
    		throw exp;
    	}
    	
    	// return true if authentication succeeds
    	logger.exiting(CLASS_NAME, methodName, String.valueOf(succeeded));

    	return succeeded;
    }

    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    public boolean logout() throws LoginException
    {
    	// initialize ignores the Subject and login adds no principals or credentials to it, so
    	// logout has nothing to remove.
    	logger.entering(CLASS_NAME, "logout");

    	logger.exiting(CLASS_NAME, "logout", "true");
    	return true;
    }

    /* (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    public boolean abort() throws LoginException
    {
    	// No state is kept between login and commit, so abort has nothing to discard.
    	logger.entering(CLASS_NAME, "abort");

    	logger.exiting(CLASS_NAME, "abort", "true");
    	return true;
    }

	/* (non-Javadoc)
	 * @see javax.security.auth.spi.LoginModule#commit()
	 */
	public boolean commit() throws LoginException
	{
    	// A successful login is not recorded in the Subject; the caller learns the result only
    	// from login.
    	logger.entering(CLASS_NAME, "commit");

    	logger.exiting(CLASS_NAME, "commit", "true");
    	
		return true;
	}


    /*
     * private method
     */
    private void initParams()
    {
    	final String methodName = "initParams";
    	logger.entering(CLASS_NAME, methodName);

        // Settings are read in this order: host, port, admin user, base, admin password, filter,
        // SSL flag, then the SSL stores. The first one missing stops initialization with its own
        // message.
        String host;
        String port;
        String ldapUrl;
    	//get the system properties
    	host = getSystemProperty(KEY_HOST, ERR_INVALID_HOST);
        port = getSystemProperty(KEY_PORT, ERR_INVALID_PORT);

        // The port is used as text and is not checked to be a number.
        ldapUrl = concatString(LDAP_URL_PREFIX, host, COLON_STR,  port);
        
        // Root and Admin password
        String root;
        String rootPassword;
        String decryptRootPassword;

        //Get the Root and Admin password:
        root = getSystemProperty(KEY_ROOT, ERR_INVALID_ROOT);
    	
    	rootBase = getSystemProperty(KEY_BASE, ERR_INVALID_BASE);
    	
    	// decrypt root password
    	rootPassword = getSystemProperty(KEY_PASSWORD,  ERR_INVALID_ROOT_PASSWORD);
    	
    	// The admin password property holds an encoded value; PasswordUtil.decode turns it into
    	// plain text, and decoding errors become RuntimeExceptions.
    	decryptRootPassword = decriptPassword(rootPassword);
    	
        // The template is checked during initialize, so a template without %v fails here before
        // any login is tried.
        try
        {
        	//Read the search filter(s):
			initSearchFiltersParameters();
		}
        catch(InvalidNameException inex)
        {
        	// LoginModule.initialize declares no checked exceptions, so both failures are wrapped
        	// in RuntimeException.
        	RuntimeException exp =new RuntimeException(inex);
        	logger.throwing(CLASS_NAME, methodName, exp);
        	
        	throw exp;
		}
        catch(Exception expn)
        {
        	RuntimeException exp =new RuntimeException(expn);
        	logger.throwing(CLASS_NAME, methodName, exp);
        	
        	throw exp;
        }
        
        
        // The field is static, so every initialize call resets the array that all instances share,
        // always to the same single DN entry.
        requestedAttributes = new String[]{DISTINGUISHED_NAME};
		
        // SSL
    	boolean ssl_flag = getBooleanProperty(KEY_SSL_ENABLED, ERR_UNSUPPORTED_SSL_ENABLED_PROPERTY);
    	
    	
		// Only non-secret values are printed; the passwords are left out.
		if (debugFlag)
		{
			printDebugMsg(CONFIG_STATE_STR, KEY_HOST, host);
			printDebugMsg(CONFIG_STATE_STR, KEY_PORT, port);
			printDebugMsg(CONFIG_STATE_STR, KEY_ROOT, root);
			printDebugMsg(CONFIG_STATE_STR, KEY_BASE, rootBase);
			
			printDebugMsg(CONFIG_STATE_STR, KEY_SSL_ENABLED, String.valueOf(ssl_flag));		
	    }
		
		 // Admin environment: root as principal with the decoded password, plus referral
		 // following.
		 envRoot = setEnvironment(LDAP_PROVIDER, ldapUrl, SEARCH_SECURITY_LEVEL, root, decryptRootPassword);
	     envRoot.put(Context.REFERRAL, REFERRALS_FORWARD);    	
	    
	     // Passing null user and password makes setEnvironment leave out principal and
	     // credentials; checkUser adds them for each login.
	     envUser = setEnvironment(LDAP_PROVIDER, ldapUrl, USER_SECURITY_LEVEL, null, null);

	     if (ssl_flag)
	     {
		    	// Store paths are resolved against USER_DIR, and the store passwords are decoded
		    	// the same way as the admin password.
		    	String pathToKeyStore = USER_DIR + getSystemProperty(KEY_SSL_KEYSTORE, ERR_EMPTY_KEYSTORE_PROPERTY);
		    	
		    	String encripted = getSystemProperty(KEY_SSL_KEYSTORE_PASSWORD, ERR_EMPTY_KEYSTORE_PASSWORD_PROPERTY);
		    	String keyStorePassword = decriptPassword(encripted);
		    	
		    	String pathToTrustStore = USER_DIR + getSystemProperty(KEY_SSL_TRUSTSTORE, ERR_EMPTY_TRUSTTORE_PROPERTY);

		    	encripted = getSystemProperty(KEY_SSL_TRUSTSTORE_PASSWORD, ERR_EMPTY_TRUSTTORE_PASSWORD_PROPERTY);
		    	String trustStorePassword = decriptPassword(encripted);
				
		    	if (debugFlag)
		    	{
		    		printDebugMsg(CONFIG_STATE_STR, KEY_SSL_KEYSTORE, pathToKeyStore);

		    		printDebugMsg(CONFIG_STATE_STR, KEY_SSL_TRUSTSTORE, pathToTrustStore);	
				}
		    	
		    	envRoot.put(Context.SECURITY_PROTOCOL, SECURE_SOCKET_LAYER_PROTOCOL_STR);
		    	envUser.put(Context.SECURITY_PROTOCOL, SECURE_SOCKET_LAYER_PROTOCOL_STR);

		    	// These system properties apply to the whole JVM, so every SSL-enabled initialize
		    	// overwrites them and they reach other SSL users in the process.
		    	java.lang.System.setProperty(SYS_KEY_SSL_KEYSTORE, pathToKeyStore);
		    	java.lang.System.setProperty(SYS_KEY_SSL_KEYSTORE_PASSWORD, keyStorePassword);

		    	java.lang.System.setProperty(SYS_KEY_SSL_TRUSTSTORE, pathToTrustStore);
		    	java.lang.System.setProperty(SYS_KEY_SSL_TRUSTSTORE_PASSWORD, trustStorePassword);
			}
 
    	logger.exiting(CLASS_NAME, methodName);
    }    
    
    
    
    /**
     * @param ldapPrvider
     * @param ldapUrl
     * @param securityLevel
     * @param user 
     * @param password
     */
    private Hashtable setEnvironment(final String ldapPrvider, final String ldapUrl, final String securityLevel, final String user, final String password)
    {
    	// A new table is built on each call, so envRoot and envUser never share entries.
    	Hashtable environment;
	    //Instantiate the Hashtable with the proper size
	    environment = new Hashtable(ENV_SIZE);
	    
	    //Populate the Hashtable with connection parameters  
	    environment.put(Context.INITIAL_CONTEXT_FACTORY, ldapPrvider);
	    
	    environment.put(Context.PROVIDER_URL, ldapUrl);
	    
	    //Set authentication creds:
	    environment.put(Context.SECURITY_AUTHENTICATION, securityLevel);
	    // Principal and credentials are added only when non-empty, which lets envUser start
	    // without them.
	    if (!isEmpty(user))
	    {
		    environment.put(Context.SECURITY_PRINCIPAL, user);
	    }
	    	
	    if (!isEmpty(password))
	    {
		    environment.put(Context.SECURITY_CREDENTIALS, password);
	    }
	    
	    return environment;
    }
    
    /**
     * private method
     * We have one search filter, so we perform just ONE search
     * @param username
     * @param password
     * @throws LoginException
     */
    private boolean checkUser(final String username, final String password) throws LoginException
    {
    	// Phase one binds as admin and searches for the user's entry; phase two binds as that
    	// entry with the given password. Returns true, or throws on any failure.
    	final String methodName = "checkUser";
    	// The password is masked in the trace.
    	logger.entering(CLASS_NAME, methodName, concatString("username: ", username, " password: ", "*****"));

    	// The escaped user name is put into the template, so characters such as "*" or ")" in the
    	// name cannot change the filter's structure.
    	constructedSearchFilter = getSearchFilter(username);

    	String distName = null;
    	DirContext srchContext = null;
    	NamingEnumeration sre = null;
    	
	    try
	    {
	    	debug(CONFIG_STATE_STR, SEARCH_FILTER_STR, constructedSearchFilter);
            debug(LOGIN_STATE_STRING, MAKING_CONNECTION_STR);
            
	        // Creating the context binds as root right away, so a wrong admin password or an
	        // unreachable host shows up here as a NamingException.
	        srchContext = new  InitialDirContext(envRoot);

	        debug(LOGIN_STATE_STRING, CONNECTION_ESTABLISHED_STR);

	        /*
	         * Optional method used to set the return attributes of a SearchControls 
	         * object. 
	         */
	        SearchControls srchControls = new SearchControls();
	        // Only the DN attribute is returned, and SUBTREE_SCOPE searches the base entry and
	        // everything below it.
	        srchControls.setReturningAttributes(requestedAttributes);
	        srchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	        
	        debug(AUTH_STATE_STRING, PERFORMING_USER_SEARCH_STR);
	        
	        //Obtain search results running the constructed search filter
	        sre = 
	                    srchContext.search(rootBase, constructedSearchFilter, srchControls);
	        
	        // No match raises UserInvalidLoginException; it is not a NamingException, so it skips
	        // the catch below, while the finally still closes both objects.
	        if (! sre.hasMoreElements())
	        {
	        	UserInvalidLoginException uile = new UserInvalidLoginException(SecurityUtils.getMessage(ERR_USER_NOT_FOUND));
	        	
	        	logger.throwing(CLASS_NAME, methodName, uile);
	        	
				throw uile;
			}
	        
	        
	        // Only the first match is used; any further entries matching the filter are ignored.
	        SearchResult res = (SearchResult) sre.next();

	        // getName is relative to the search base, so the base is appended: result "uid=u1"
	        // under base "dc=corp" gives "uid=u1,dc=corp".
	        distName = concatString(res.getName(), STR_COMMA, rootBase);

	        debug(AUTH_STATE_STRING, USER_FOUND_STR, distName);
	    }
	    catch (NamingException namEx)
	    {
	    	//Fail if there is one exception for the admin connection
	    	debug(namEx);
	    	// Any naming error while connecting or searching becomes the same connection message;
	    	// the original exception is printed only when debug is on.
	    	LoginException exp = new LoginException(SecurityUtils.getMessage(ERR_CONNECTION));
	    	logger.throwing(CLASS_NAME, methodName, exp);
	    	
	    	throw exp;
	    }
	    finally
	    {
	    	// The admin connection is closed whether the user was found or not.
	    	try
	    	{
	    		// Close failures are only printed in debug mode and never thrown, so they cannot
	    		// hide the login outcome.
	    		if (sre != null)
	    		{
	    			sre.close();
	    		}
	    		if (srchContext != null)
	    		{
	    			srchContext.close();
	    		}
	    	}
	    	catch (NamingException e)
	    	{
	    		debug(e);
	    	}
	    }
	    
	    // envUser is an instance field reused across logins; these puts replace the previous
	    // call's DN and password.
	    envUser.put(Context.SECURITY_PRINCIPAL, distName);
        envUser.put(Context.SECURITY_CREDENTIALS, password);
        
        try
        {
        	debug(AUTH_STATE_STRING, AUTHENTICATING_USER_STR);

        	// Constructing the context performs the simple bind as distName; success means the
        	// server accepted the DN and password.
        	DirContext authContext = new InitialDirContext(envUser);
        	//The authentication was successful!
        	
        	if (debugFlag)
        	{
        		printDebugMsg(AUTH_STATE_STRING, AUTHENTICATION_SUCCEED_STR);
			}
        	
        	// No operation is run as the user; the context is closed right after the bind.
        	authContext.close();
        }
        catch(NamingException e)
        {
        	// Any bind failure, whether a wrong password or a network error, becomes
        	// FailedLoginException with the authentication message.
        	FailedLoginException exp = new FailedLoginException(SecurityUtils.getMessage(ERR_AUTHENTICATION));
        	logger.throwing(CLASS_NAME, methodName, exp);
        	debug(e);

        	throw exp;
        }
	  
        logger.exiting(CLASS_NAME, methodName, Boolean.TRUE);

	                  
        // Reached only after both the search and the user bind succeed.
        return true;
    }
    
    /**
     * 
     * @throws InvalidNameException 
     * @throws PatternSyntaxException 
     */
    private void initSearchFiltersParameters() throws InvalidNameException, PatternSyntaxException 
    {
    	// Loads searchFilterConf and makes sure it holds the %v placeholder.
    	final String methodName = "initSearchFiltersParameters";
    	logger.entering(CLASS_NAME, methodName);
      
    	// For example "(uid=%v)" passes, while "(uid=*)" fails the check below.
    	searchFilterConf = getSystemProperty(KEY_SEARCH_FILTER, ERR_EMPTY_SEARCHFILTER_PROPERTY);
        //the legal regexp for the filter would be "regular string" & "%v" string & "regular string",
        //where %v is mandatory
        //the regular string before %v could be also optional
        //example: name=%v
	    boolean containPattern = false;
	    
	    try
	    {
	    	containPattern = searchFilterConf.matches(USERNAME_PLACE_STR_REGULAR);
	    }
	    catch(PatternSyntaxException pse)
	    {
	    	// Logs at SEVERE with the pattern as the message argument and rethrows the same
	    	// exception.
	    	logger.logp(Level.SEVERE, CLASS_NAME, methodName, SecurityUtils.getMessage(ERR_INVALID_PATERN, USERNAME_PLACE_STR_REGULAR)); 
	    	
        	throw pse;
	    }

	    
        //check if pattern contains %v
        if (! containPattern )
        {
        	// initParams wraps this checked exception in a RuntimeException.
        	InvalidNameException iexp = new InvalidNameException(SecurityUtils.getMessage(ERR_INVALID_FILTER)); 
        	logger.throwing(CLASS_NAME, methodName, iexp);
        	
        	throw iexp;
        }

        logger.exiting(CLASS_NAME, methodName);
    }//end initSearchFiltersParameters()
    
    /**
     * private method
     * Builds the search filter by putting the user name in place of "%v"
     * @param username
     * @return
     */
    private String getSearchFilter(final String username)
    {
    	final String methodName = "getSearchFilter";
    	logger.entering(CLASS_NAME, methodName, username);
    	
        // Only the first %v is replaced, and later ones stay literal. quoteReplacement is needed
        // because replaceFirst treats backslash and dollar in the replacement specially and would
        // consume the escapes' backslashes. For example, template "(uid=%v)" and name "a*(b" give
        // "a\2a\28b" and the filter "(uid=a\2a\28b)".
        String constructedSearchFilter;

     	//search name filter replace  "%v" with the user name 
     	constructedSearchFilter = searchFilterConf.replaceFirst(USERNAME_PLACE_STR, Matcher.quoteReplacement(escapeFilterValue(username))); 

     	logger.exiting(CLASS_NAME, methodName, constructedSearchFilter);
		
     	return constructedSearchFilter;
    }//end getSearchFilter(..)

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value
     * @param value
     * @return
     */
    private static final String escapeFilterValue(final String value)
    {
    	// Each backslash, "*", "(", ")" and NUL becomes a backslash and two hex digits of its
    	// code; all other characters, including non-ASCII ones, are copied as they are. An empty
    	// value returns an empty string, and null would throw, but login rejects empty names
    	// first.
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < value.length(); i++)
    	{
    		char ch = value.charAt(i);
    		switch (ch)
    		{
    			case '\\':
    				buf.append("\\5c");
    				break;
    			case '*':
    				buf.append("\\2a");
    				break;
    			case '(':
    				buf.append("\\28");
    				break;
    			case ')':
    				buf.append("\\29");
    				break;
    			case '\0':
    				buf.append("\\00");
    				break;
    			default:
    				buf.append(ch);
    		}
    	}
    	return buf.toString();
    }

    /**
     * @param key
     * @param message
     * @return
     */
    private String getSystemProperty(final String key, final String message)
    {
    	final String methodName = "getSystemProperty";
    	logger.entering(CLASS_NAME, methodName, concatString("key: ", key, " message: ", message));
    	
		String propertyValue;
    	// An empty value counts as missing, just like an unset property.
    	propertyValue = System.getProperty(key);
    	
    	if (isEmpty(propertyValue))
    	{
    		RuntimeException exp = new RuntimeException(SecurityUtils.getMessage(message, key));
    		logger.throwing(CLASS_NAME, methodName, exp);
    		
    		throw exp;
    	}
    	// the value is not traced, it may be a password
    	logger.exiting(CLASS_NAME, methodName);
		return propertyValue;
	} 
  
    /**
     * @param encripted
     * @return
     */
    private String decriptPassword(final String encripted)
    {
    	  String toReturn = null;
          try
          {
        	  // The two decode failures map to different messages and are made unchecked, so
        	  // initParams needs no throws clause and initialize stops.
        	  toReturn = PasswordUtil.decode(encripted);
          }
          catch (InvalidPasswordDecodingException e)
          {
        	  RuntimeException exp = new RuntimeException(SecurityUtils.getMessage(ERR_UNSUPPORTED_ENCRYPTION));
        	  
        	  logger.throwing(CLASS_NAME, "decriptPassword", exp);

        	  throw exp;
          }
          catch (UnsupportedCryptoAlgorithmException e)
          {
        	  RuntimeException exp = new RuntimeException(SecurityUtils.getMessage(ERR_UNSUPPORTED_CRYPTO_ALG));
        	  
        	  logger.throwing(CLASS_NAME, "decriptPassword", exp);

        	  throw exp;
          }
          return toReturn;
     }
    
 
  private static final boolean getBooleanProperty(final String key, final String errorMessage)
  {//access the corresponding property by its key
	  
	  // Unset or empty gives false, "True" gives true, and "yes" throws
	  // UnsupportedOperationException naming the key and value.
	  String stringBoolean = System.getProperty(key);
	  
	  if (!isEmpty(stringBoolean))
	  {//property is set
		  
		  if (isTrueString(stringBoolean))
		  {
	         return true;
	      }
		  else
		  {
			  if (isFalseString(stringBoolean))
			  {
	               return false;
	          }
			  else
			  { //the property of interest is set by neither "true" nor  "false" 
			     UnsupportedOperationException uoe = new UnsupportedOperationException(SecurityUtils.getMessage(errorMessage, key, stringBoolean));
			     
			     logger.throwing(CLASS_NAME, "getBooleanProperty", uoe);
			     
			     throw uoe;
			  }
		  }
	  }
	  else
	  {// property is not set here	 
	      return false;
	  }
   }//end getBooleanProperty(String)


    public static final boolean isTrueString(final String str)
    {
        // equalsIgnoreCase returns false for null, so a null argument gives false.
        return STR_TRUE.equalsIgnoreCase(str);
    }


    public static final boolean isFalseString(final String str)
    {
        return STR_FALSE.equalsIgnoreCase(str);
    }


    /**
     * Cheks if a string is null or empty
     * @param str The string
     * @return Returns "true" if string is "null" or empty
     */
    public static final boolean isEmpty(final String str)
    {
    	// Null-safe, so property values and callback results can be checked without a separate
    	// null test.
    	return ((str == null) || (str.length() == 0));
    }

    /**
     * Cheks if an array is null or empty
     * @param arr The array
     * @return Returns "true" if array is "null" or empty
     */
    public static final boolean isEmpty(final char arr[])
    {
    	// Used for the char array that PasswordCallback returns, which is null when no password
    	// was set.
    	return ((arr == null) || (arr.length == 0));
    }

    /**
     * StringBuffer.append writes a null argument as the text "null", so these helpers never throw
     * on null parts.
     */
    private static final String concatString(final String str1, final String str2, final String str3)
    {
    	StringBuffer buf = new StringBuffer();
    	buf.append(str1);
    	buf.append(str2);
    	buf.append(str3);
    	
    	return buf.toString();
    }
    
    private static final String concatString(final String str1, final String str2, final String str3, final String str4)
    {
    	StringBuffer buf = new StringBuffer();
    	buf.append(str1);
    	buf.append(str2);
    	buf.append(str3);
    	buf.append(str4);
    	
    	return buf.toString(); 
    }
    
    private static final String concatString(final String str1, final String str2, final String str3, final String str4, final String str5)
    {
    	StringBuffer buf = new StringBuffer();
    	buf.append(str1);
    	buf.append(str2);
    	buf.append(str3);
    	buf.append(str4);
    	buf.append(str5);
    	
    	return buf.toString(); 
    }

	/**
	 * Checks debugFlag first, because printDebugMsg itself always prints.
	 */
	private void debug(final String state, final String msg)
	{ 
		if (debugFlag)
		{
			printDebugMsg(state, msg);
		}
	}

	/**
	 * Same guard as above, with one parameter after the message.
	 */
	private void debug(final String state, final String msg, final String param)
	{ 
		if (debugFlag)
		{
			printDebugMsg(state, msg, param);
		}
	}

	/**
	 * Static and unconditional, so callers such as initParams and checkUser test debugFlag before
	 * calling.
	 */
	private static final void printDebugMsg(final String state, final String msg)
	{
		System.out.println(concatString(DEBUG_MESS_PREFIX, state, msg));
	}

	private static final void printDebugMsg(final String state, final String msg, final String param)
	{
		// Output looks like the prefix, the state, the message, " : " and the parameter, e.g.
		// "[JAAS_2_LDAP_DBG] config: search filter : (uid=a)".
		System.out.println(concatString(DEBUG_MESS_PREFIX, state, msg, SPACED_COLON, param));
	}

	/**
	 * Prints debug messages for the given LDAP exception
	 * in case of the debug flag "debug" is turned on
	 * @param exp
	 */
	private void debug(final Exception exp)
	{
		// The message goes to standard output, but printStackTrace writes the trace to standard
		// error, so the two parts may appear in different streams.
		if (debugFlag && exp != null)
		{
			System.out.println(DEBUG_MESS_PREFIX+" : " );
			System.out.println("[message] " + exp.getMessage());
			System.out.println("[stack trace] ");
			exp.printStackTrace();
		}
	}
    
}
