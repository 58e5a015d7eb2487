package com.ibm.lwi.security.nativeproviders;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles loading of the liblwisecurity AKA the "native library".
 */
public class LwiNativeLoader
{
	private static final String ARCH = "lwiarch.";
	private static final String OS_TYPE = "lwiostype.";
	private static final String WIN = "Win";
	private static final String HP_UX = "HP-UX";
	private static final String DOT = ".";
	private static final String COMMA = ",";
	private static final String COMMA_SPACE = ", ";
	private static final String DLL = "dll";
	private static final String SO = "so";
	private static final String SL = "sl";
	private static final String OSARCH = "os.arch";
	private static final String OSNAME = "os.name";
	private static final String NATIVE_PREFIX = "liblwisecurity.";
	private static final String NATIVE_PATH = "../../native";
	private static final String LOAD_NATIVE_LIB = "ALR1200I_LwiNativeLoader_LOAD_NATIVE_LIB";
	private static final String LOAD_SUCCESS_NATIVE_LIB = "ALR1201I_LwiNativeLoader_LOAD_SUCCESS_NATIVE_LIB";
	private static final String LOAD_FAIL_NATIVE_LIB = "ALR1202I_LwiNativeLoader_LOAD_FAIL_NATIVE_LIB";
	private static final String NO_LIBS_FOUND = "ALR1204E_LwiNativeLoader_NO_LIBS_FOUND";
	
	private static final String CLASS_NAME = LwiNativeLoader.class.getName();

	/**
	 * A list of platforms that are Unix, generally.
	 */
	private static Vector _unixPlatforms = new Vector();
	
	/**
	 * Whether or not the OS is Unix.
	 */
	private static boolean _isUnix = false;


	/**
	 * These names are compared by exact equality, against both the normalized and the raw os.name,
	 * so a value such as "Linux" matches but a longer variant does not.
	 */
	static
	{
		_unixPlatforms.addElement("AIX");
		_unixPlatforms.addElement("HP-UX");
		_unixPlatforms.addElement("Linux");
		_unixPlatforms.addElement("SunOS");
	}
	
	/**
	 * The method checks the system properties for all Java properties specified constants. This
	 * allows a user to override defaults when necessary.
	 * 
	 * @param archMap a map of JVM values to normalized constants 
	 * @param osMap a map of Operating System values to normalized constants
	 */
	private static void checkConfigProps(Map archMap, Map osMap)
	{
		// Logging failures are swallowed here and throughout the loader, so a missing or broken
		// logger can never stop the library from loading.
		try{ Log.logger.entering(CLASS_NAME, "checkConfigPropes"); }catch(Throwable e){}

		Properties configProps = System.getProperties();
		Set keySet = configProps.keySet();
		
		for(Iterator keyIterator = keySet.iterator(); keyIterator.hasNext();)
		{
			String key = (String)keyIterator.next();

			// Skip any map values that don't have our prefixes
			if(!key.startsWith(ARCH) && !key.startsWith(OS_TYPE))
			{
				continue;
			}
			
			// The prefix chooses the map: "lwiarch." entries feed archMap and "lwiostype." entries
			// feed osMap.
			Map map = key.startsWith(ARCH) ? archMap : osMap;
			
			String value = configProps.getProperty(key);
			if(value != null && value.length() > 0)
			{
				// Takes everything after the prefix's dot, so "lwiostype.Linux" gives "Linux".
				String cleanKey = key.substring(key.indexOf(DOT) + 1);

				// Each comma-separated raw value becomes a key. Empty pieces such as the middle of
				// "a,,b" are skipped below. Spaces are kept, so "Linux, ZOS" stores " ZOS".
				String[] values = value.split(COMMA);
				int nLim = (values != null ? values.length : 0);
				for(int nInd = 0; nInd < nLim; nInd++)
				{
					String val = values[nInd];
					if(val.length() > 0)
					{
						// Maps raw value to normalized name. If two properties list the same raw
						// value, the later one overwrites the earlier. Hashtable order is
						// undefined, so which one wins is not defined.
						map.put(val,cleanKey);
					}
				}
			}
		}
		
		try{ Log.logger.exiting(CLASS_NAME, "checkConfigPropes"); }catch(Throwable e){}
	}
	
	/**
	 * Loads the liblwisecurity Native library, based on the platform. This is a simple
	 * one-layer search for the library.
	 *
	 * <p>Notes:</p>
	 * <ul>
	 * <li>Expected module name format: <tt>liblwisecurity.simplified-os.arch.ext</tt></li>
	 * <li><tt>os.arch</tt>: The <tt>os.arch</tt> property of the JVM; for example, <tt>ppc</tt>, <tt>x86</tt>, etc.</li>
	 * <li><tt>simplified-os</tt>: A normalized form of the <tt>os.name</tt> property of the JVM. In most cases, this
	 * is a simple short form of the JVM property. For example, if JVM returns <tt>SunOS</tt> here, we'd use that. And for
	 * Windows, we'd use <tt>Windows</tt>. You may manually override this via a JVM property. For
	 * example, if the <tt>os.name</tt> is <tt>Windows XP</tt>, and you do this</li>
	 * <pre>-Dlwiostype.<b>simplified-os</b>=Windows XP</pre>
	 * <p>.. then you will get an <tt>simplified-os</tt> value of <tt>Windows</tt>. To use multiple
	 * <tt>os.name</tt> elements that should all map to the same simplified os, comma-delimit them. For
	 * example, for <tt>liblwisecurity.Linux.s390.so</tt> you can use the following:</p>
	 * <pre>-Dlwiostype.Linux=Linux<b>,ZOS</b></pre>
	 * <li>You may map specific JVM <tt>os.arch</tt> values to a normalized case as well. For example,
	 * you might want a certain mode of operation for x86_64 bit architecture. Perhaps you desire the
	 * <tt>x86</tt> behavior in this case. You may use code like this to obtain that behavior:</li>
	 * <pre>-Dlwiarch.x86=i386,x86_64</pre>
	 * </ul>
	 */
	public static void loadNativeLibrary()
	{
		String sourceMethod = "loadNativeLibrary";

		try{ Log.logger.entering(CLASS_NAME, sourceMethod); }catch(Throwable e){}

		// Normalized names for JVM os.arch (Architecture) and os.name (OS name)
		// The names must be kept in sync with how the native module is/was built
		Map archMap = new Hashtable();
		Map osMap = new Hashtable();
		// The maps are rebuilt from the current system properties on every call.
		checkConfigProps(archMap, osMap);

		String osArch = System.getProperty(OSARCH);
		String osName = System.getProperty(OSNAME);

		String configOsArch = normalizePlatformValue(osArch, archMap);
		String configOsName = normalizePlatformValue(osName, osMap);
		
		/*
		 * Determine whether or not the OS is Unix.
		 */
		if(null != configOsName && true == _unixPlatforms.contains(configOsName))
		{
			_isUnix = true;
		}
		else if(null != osName && true == _unixPlatforms.contains(osName))
		{
			_isUnix = true;
		}
		
		// Platform-specific extension (dll, so, sl, etc.)
		String extension = null;
		// The extension comes from the raw os.name, so an lwiostype mapping cannot change it.
		if(osName.startsWith(WIN))
		{
			extension = DOT + DLL;
		}
		else if(osName.startsWith(HP_UX))
		{
			extension = DOT + SL;
		}
		else
		{
			extension = DOT + SO;
		}
		
		// liblwisecurity.osName.osArch.extension
		// liblwisecurity.osName.configOsArch.extension
		// liblwisecurity.configOsName.osArch.extension
		// liblwisecurity.configOsName.configOsArch.extension (may match one of those immediately above)

		String[] nativeModuleNames =
		{
			NATIVE_PREFIX + osName + DOT + osArch + extension,
			NATIVE_PREFIX + osName + DOT + configOsArch + extension,
			NATIVE_PREFIX + configOsName + DOT + osArch + extension,
			NATIVE_PREFIX + configOsName + DOT + configOsArch + extension
		};
		
		StringBuffer allModuleNames = new StringBuffer();

		File nativeModuleFile = null;
		// The order of nativeModuleNames matters because the first file that exists wins, and raw
		// names are tried before mapped ones. For example, with os.name Linux, os.arch amd64 and
		// -Dlwiarch.x86_64=amd64, the loader tries Linux.amd64.so and then Linux.x86_64.so.
		// Without mappings, all four candidates are the same.
		for(int index = 0; index < nativeModuleNames.length; index++)
		{
			if(index > 0)
			{
				allModuleNames.append(COMMA_SPACE);
			}
			// NATIVE_PATH is relative, so it resolves against the process working directory, not
			// against this class's location.
			nativeModuleFile =
				new File(NATIVE_PATH,nativeModuleNames[index]);
			// Every path tried is recorded, and the list is used only in the "not found" message.
			allModuleNames.append(nativeModuleFile.getAbsolutePath());
			
			// First one we find that exists, we'll just load
			if(nativeModuleFile.exists())
			{
				break;
			}
			
			// Reset so that a null after the loop means that no candidate exists.
			nativeModuleFile = null;
		}
		
		if(nativeModuleFile == null)
		{
			String msg = Msg.formatter.getString(NO_LIBS_FOUND,allModuleNames.toString());
			RuntimeException exception = new RuntimeException(msg);
			try{ Log.logger.logp(Level.SEVERE,CLASS_NAME,sourceMethod,msg); }catch(Throwable e){}
			throw exception;
		}

		String msg = Msg.formatter.getString(LOAD_NATIVE_LIB,nativeModuleFile.getAbsolutePath());
		
		try
		{
			try{ Log.logger.logp(Level.INFO,CLASS_NAME,sourceMethod,msg); }catch(Throwable e){}
			
			// System.load requires an absolute path.
			System.load(nativeModuleFile.getAbsolutePath());
			msg = Msg.formatter.getString(LOAD_SUCCESS_NATIVE_LIB,nativeModuleFile.getAbsolutePath());
		}
		catch(Throwable e)
		{
			msg = Msg.formatter.getString(LOAD_FAIL_NATIVE_LIB,nativeModuleFile.getAbsolutePath());
			
			try{ Log.logger.logp(Level.SEVERE,CLASS_NAME,sourceMethod,msg,e); }catch(Throwable e2){}

			// Non-runtime failures such as UnsatisfiedLinkError are wrapped. Because
			// LwiNativeProvider calls this from its static initializer, any throw here leaves that
			// class unusable.
			if(e instanceof RuntimeException)
			{
				throw (RuntimeException)e;
			}
			throw new RuntimeException(e.getMessage(), e);
		}

		try
		{
			// At this point msg holds the success message.
			Log.logger.logp(Level.INFO,CLASS_NAME,sourceMethod,msg);
			Log.logger.exiting(CLASS_NAME, sourceMethod);
		}
		catch(Throwable e)
		{
		}
	}
	
	/**
	 * Returns a normalized platform value, based on the platform value provide and
	 * the map of equivalents.
	 * 
	 * @param currentValue The platform value.
	 * @param equivilantValues The map of configured values.
	 * @return a normalized platform value, based on the platform value provide and
	 * the map of equivalents.
	 */
	private static String normalizePlatformValue(String currentValue, Map equivilantValues) 
	{
		// An exact match on the raw value is tried before any pattern match.
		String normalizedValue = (String)equivilantValues.get(currentValue);
		
		if(normalizedValue != null)
		{
			return normalizedValue;
		}
		
		Iterator keys = equivilantValues.keySet().iterator();
		String key = null;

		// Iterate the map, treating each key as a regular expression
		while(keys.hasNext())
		{
			key = (String)keys.next();
			// Each key is also used as a whole-string regular expression, so "x86_.*" covers
			// several architectures and an unescaped "." matches any character. An invalid pattern
			// throws PatternSyntaxException out of loadNativeLibrary. If several keys match, which
			// one is used is undefined.
			Pattern p = Pattern.compile('^' + key + '$');
			Matcher m = p.matcher(currentValue);
			if(m.matches())
			{
				normalizedValue = (String)equivilantValues.get(key);
				break;
			}
		}
		
		// If we didn't find one, use the default
		if(normalizedValue == null)
		{
			normalizedValue = currentValue;
		}
		
		return normalizedValue;
	}
	
	/**
	 * Returns false until loadNativeLibrary has run and found a Unix OS name.
	 */
	public static boolean isUnix()
	{
		return _isUnix;
	}
}
