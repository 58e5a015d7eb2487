/*
 * Identifies an authenticated user by name alone: equality, hashing and the text form all come
 * from the one name, so principals built from the same string match in sets.
 */
package com.ibm.security.jaas2pam;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user that Jaas2PamLoginModule authenticated; principals with the same name are equal.
 */
public class Jaas2PamPrincipal implements Principal, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _name;

	public Jaas2PamPrincipal(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public boolean equals(Object other)
	{
		// Compares only the name, and only against this class or its subclasses, so another
		// Principal type with the same name is never equal.
		return other instanceof Jaas2PamPrincipal && _name.equals(((Jaas2PamPrincipal) other)._name);
	}

	public int hashCode()
	{
		return _name.hashCode();
	}

	public String toString()
	{
		return "Jaas2PamPrincipal: " + _name;
	}
}
