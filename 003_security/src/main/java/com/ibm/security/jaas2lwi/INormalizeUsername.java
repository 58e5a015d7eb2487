package com.ibm.security.jaas2lwi;

import java.util.Map;

/**
 * 
 *  This interface is used by classes that map a username to a normalized form 
 * (e.g. lower case)
 * 
 */

public interface INormalizeUsername {

    public void init (Map options);
    
    /**
     * A null return marks the name invalid to FailedLoginHandler.
     */
    public String getNormalizedName (String username);
}
