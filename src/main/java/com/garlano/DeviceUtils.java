package com.garlano;

import java.util.Locale;

/**
 *  Class responsible for extracting device-specific utils such as language
 */
public class DeviceUtils
{
	/**
	 * Current Default Language Code
	 *
	 * @return - The System's current language code
	 */
	public static String NativeGetLanguageCode()
	{
		// Returns the language code of the JVM default locale at call time, so it can change
		// between calls if the default locale changes.
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Current Default country code
	 *
	 * @return - Country code of the default locale
	 */
	public static String NativeGetCountryCode()
	{
		return Locale.getDefault().getCountry();
	}
}
