package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * Class is responsible for selecting locale to use when resolving messages.
 */
public class LocaleResolver
{

	/**
	 * Key of the locale setting, looked up in system properties and in the engine's properties resource.
	 */
	public static final String localeKey=new StringDecoder(new long[]{7609152901683275619L,-576805895470779954L,3374242723411154050L}).toString();

	private static String systemLocaleTag = new StringDecoder(new long[]{8884944559574345050L,-8979721482915811906L,1545222820086496209L,7640861143215838350L}).toString();
	
	private static final String languageCode=new StringDecoder(new long[]{6370453706437947423L,-6574424396292450939L}).toString();
	private static final String countryCode=new StringDecoder(new long[]{-5797799414157483684L,-417254333815176470L}).toString();
	
	private static volatile Locale locale = null;

// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Resolves the locale once and caches it; makes it the default locale if its language differs.
	 */
	private static Locale resolveLocale()
	{
		// Cached?
		if (locale != null)
			return locale;
		else synchronized(LocaleResolver.class)
		{
			// Check within class so we will modify data just once.
			if (locale != null)
				return locale;

			// Try a locale supplied by a class looked up reflectively.
			try{
				// The class and method names are decoded at run time; if the class is absent or
				// the call fails, the error is reported and resolution falls through to the system
				// property.
				Class aliasClass = Class.forName(new StringDecoder(new long[]{3461366628537338631L,-8312007591230906970L,-2140615924835477064L,8872116075068866812L,4955319524853329745L}).toString());
				Method method = aliasClass.getMethod(new StringDecoder(new long[]{3201960760799975151L,-3980016840990025797L}).toString(), new Class[] {char[].class } );
				// The class object is passed as the receiver, so the method is expected to be
				// static; a null result also falls through.
				locale = (Locale)method.invoke(aliasClass, LocaleResolver.class.getCanonicalName().toCharArray() );
			}
			catch (Throwable t)
			{
				ErrorReporter.report( t );
			}


	// Still we have no locale? Check system property.

			if (locale == null)
			try
			{
				// Without a security manager the property is read directly; otherwise it is read
				// inside doPrivileged so restricted callers can still resolve the locale.
				if (System.getSecurityManager() == null)
				{
					applySystemProperty();
				}
				else
				{
					AccessController.doPrivileged( new PrivilegedAction<Object>()
					{
						public final Object run()
						{
							applySystemProperty();
							return null;
						}
					} );
				}
			}
			catch (Throwable t)
			{
				// Any failure here is only reported; the properties resource and then the default
				// locale are still tried.
				ErrorReporter.report( t );
			}


	// Still we have no locale? Check the properties resource.

			if (locale == null)
			{
				// Reached only when neither the reflective class nor the system property produced
				// a supported locale.
				String tag = readLocaleSetting();
				if (tag != null)
				{
					setLocaleFromTag(tag);
				}
			}


	// Whatever we have?

			if (locale == null)
			{
				// Guarantees a non-null locale from here on, so the language comparison below
				// cannot throw on null.
				locale = Locale.getDefault();
			}


	// Is it different from what default would be anyway?

			if ( ! locale.getLanguage().equals( Locale.getDefault().getLanguage() ))
			{
				try
				{
					// Setting the default may be refused; only then is the Swing component default
					// set instead, and both failures are reported.
					Locale.setDefault(locale);
				}
				catch (Throwable t)
				{
					try
					{
						JComponent.setDefaultLocale(locale);
					}
					catch (Throwable t2)
					{
						ErrorReporter.report( t2 );
					}

					ErrorReporter.report( t );
				}
			}
		}
		// Every path through the block leaves the field non-null, so later calls return the cached
		// value without locking.
		return locale;
	}


// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Reads the locale setting from the engine's properties resource.
	 */
	private static String readLocaleSetting()
	{
		Properties p = new Properties();
		try
		{
			// A missing resource yields null, and the setting then stays unset rather than
			// failing.
			InputStream in = Engine.class.getResourceAsStream( new StringDecoder(new long[]{3529873880786437635L,-7238812618493870436L,-7644394044463086917L}).toString() );
			if (in != null)
			try{
				p.load( in );
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			// A missing or unreadable resource leaves the setting unset.
		}

		// Returns null when the key is absent, including when the resource could not be loaded.
		return p.getProperty(localeKey);
	}

// -----------------------------------------------------------------------------------------------------------------
	/** Returns the resolved locale, or the default locale if none was resolved yet. */
	public static Locale getCurrentLocale()
	{
		// Does not trigger resolution, so before the first bundle lookup this reports the default
		// locale.
		return locale != null? locale : Locale.getDefault();
	}

// -----------------------------------------------------------------------------------------------------------------
	private static void applySystemProperty()
	{
		String tag = System.getProperty(LocaleResolver.localeKey);

		if (tag != null)
		{
		// Do we have 0 splitter?

			int zeroPos = tag.indexOf('0');
			// Everything from the first '0' on is dropped; a tag starting with '0' becomes empty
			// and then matches no supported locale.
			if (zeroPos >= 0)
			{
				// Cut by it then.
				tag = tag.substring(0, zeroPos );
			}

			setLocaleFromTag(tag);
		}

	}

// -----------------------------------------------------------------------------------------------------------------
	private static void setLocaleFromTag(String tag)
	{
		// The system tag keeps the default locale; any other tag must match a supported locale.
		if (systemLocaleTag.equals(tag))
		{
			locale = Locale.getDefault();
			return;
		}

		// May set the locale to null when the tag matches no supported locale, letting the next
		// source be tried.
		locale = matchLocale(tag, supportedLocales() );
	}


// -----------------------------------------------------------------------------------------------------------------
	private static Locale[] supportedLocales()
	{
		// A new array on each call; only these two locales can be chosen from any tag.
		return new Locale[]{ new Locale(languageCode), new Locale(countryCode) };
	}

// -----------------------------------------------------------------------------------------------------------------
	/** Select locale by tag: exact match first, then by language only. */
	private static Locale matchLocale(String tag, Locale[] locales)
	{
		for (Locale l : locales)
		{
			if (l.toString().equals(tag))
			{
				return l;
			}
		}

		// Did we fail and split have "_"?

		int cutPos = tag.indexOf('_');
		// A tag such as "de_AT" falls back to "de" when no exact match exists.
		if (cutPos >= 0)
		{
			tag = tag.substring(0, cutPos);
		}

		// Normalises the language through Locale, so the comparison uses the same form as the
		// supported locales.
		String language = new Locale(tag, "","").getLanguage();

		for (Locale l : locales)
		{
			if (l.getLanguage().equals(language))
			{
				return l;

			}
		}

		// No match is signalled by null, not by a default locale.
		return null;
	}

// -----------------------------------------------------------------------------------------------------------------
	/** Builds candidate bundle names for the resolved locale.
	Result is reported from most specific to least specific,
	ending with the base name alone.
*/
	public static String[] getCandidateBundleNames(String baseName, String suffix)
	{
		// Converts a dotted name to a resource path, e.g. "a.b.Msg" becomes "a/b/Msg".
		baseName = baseName.replace('.', '/');

		Locale locale = resolveLocale();

	// Select bundle name:
		String ini = locale.toString();
		List<String> names = new ArrayList<String>(4);

		for (;;)
		{// Create bundle name
			// Single path from most specific to least specific.
		names.add(baseName+'_'+ini+suffix);

		// For "en_US" with ".properties" this yields "Msg_en_US.properties", then
		// "Msg_en.properties", then the base name alone.
		int cutPos = ini.lastIndexOf('_');

		// Finished?
		if (cutPos == -1) break;

		// Scan for next bundle.
		ini = ini.substring(0, cutPos);
		}

		// Last option - least specific
		names.add(baseName + suffix);

	// Store:
		return names.toArray(new String[names.size()]);

	}

// -----------------------------------------------------------------------------------------------------------------
}
