package com.ibm.lwi.security.nativeproviders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Unix side of the user and group lookups, read from the system's user and group databases
 * on every call. A user's groups are its primary group and the groups that list it as a member.
 * Unix has no nested groups, group descriptions, icons or e-mail addresses, so those lookups give
 * an empty list or null.
 */
class PasswdTable
{
	private static final String PASSWD = "/etc/passwd";
	private static final String GROUP = "/etc/group";

	// Fields of /etc/passwd: name:password:uid:gid:gecos:home:shell
	private static final int NAME = 0;
	private static final int UID = 2;
	private static final int GID = 3;
	private static final int GECOS = 4;
	// Fields of /etc/group: name:password:gid:members
	private static final int GROUP_GID = 2;
	private static final int MEMBERS = 3;

	private static final String[] NONE = new String[0];

	/**
	 * Returns the colon-separated fields of each entry of a database, skipping comments and lines
	 * too short to be an entry.
	 */
	private static List<String[]> read(String database, int minFields) throws IOException
	{
		List<String[]> entries = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(database)))
		{
			String[] fields = line.split(":", -1);
			if (!line.startsWith("#") && fields.length >= minFields)
			{
				entries.add(fields);
			}
		}
		return entries;
	}

	private static List<String[]> users() throws IOException
	{
		return read(PASSWD, 7);
	}

	private static List<String[]> groups() throws IOException
	{
		return read(GROUP, 4);
	}

	private static String[] find(List<String[]> entries, String name)
	{
		for (String[] entry : entries)
		{
			if (entry[NAME].equals(name))
			{
				return entry;
			}
		}
		return null;
	}

	private static String[] names(List<String[]> entries)
	{
		String[] names = new String[entries.size()];
		for (int index = 0; index < names.length; index++)
		{
			names[index] = entries.get(index)[NAME];
		}
		return names;
	}

	private static List<String> members(String[] group)
	{
		return group[MEMBERS].length() == 0 ? new ArrayList<String>() : Arrays.asList(group[MEMBERS].split(","));
	}

	static String[] getUsers() throws IOException
	{
		return names(users());
	}

	static String[] getGroups() throws IOException
	{
		return names(groups());
	}

	/**
	 * Returns the users whose primary group this is, then the users the group lists, or null for
	 * an unknown group.
	 */
	static String[] getUsersByGroup(String groupName) throws IOException
	{
		String[] group = find(groups(), groupName);
		if (group == null)
		{
			return null;
		}
		Set<String> users = new LinkedHashSet<String>();
		for (String[] user : users())
		{
			if (user[GID].equals(group[GROUP_GID]))
			{
				users.add(user[NAME]);
			}
		}
		users.addAll(members(group));
		return users.toArray(NONE);
	}

	static String[] getGroupsByGroup(String groupName)
	{
		return NONE;
	}

	/**
	 * Returns the user's primary group and the groups that list the user, or null for an unknown
	 * user.
	 */
	static String[] getGroupsByUser(String userName) throws IOException
	{
		String[] user = find(users(), userName);
		if (user == null)
		{
			return null;
		}
		Set<String> groups = new LinkedHashSet<String>();
		for (String[] group : groups())
		{
			if (group[GROUP_GID].equals(user[GID]) || members(group).contains(userName))
			{
				groups.add(group[NAME]);
			}
		}
		return groups.toArray(NONE);
	}

	static String getUserRegisteredName(String userName) throws IOException
	{
		String[] user = find(users(), userName);
		return user == null ? null : user[NAME];
	}

	/**
	 * Returns the whole comment (GECOS) field of the account.
	 */
	static String getUserDescription(String userName) throws IOException
	{
		String[] user = find(users(), userName);
		return user == null ? null : user[GECOS];
	}

	/**
	 * Returns the first comma-separated part of the comment field, which holds the full name.
	 */
	static String getUserFullName(String userName) throws IOException
	{
		String description = getUserDescription(userName);
		return description == null ? null : description.split(",", -1)[0];
	}

	static String getGroupDescription(String groupName)
	{
		return null;
	}

	static byte[] getUserIcon(String userName)
	{
		return null;
	}

	static String getUserEmail(String userName)
	{
		return null;
	}

	static boolean isUserAdministrator(String userName) throws IOException
	{
		String[] user = find(users(), userName);
		return user != null && "0".equals(user[UID]);
	}
}
