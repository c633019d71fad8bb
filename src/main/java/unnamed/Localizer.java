package unnamed;

import java.util.Hashtable;

import multime.MultiME;

public class Localizer {
	public static String[] languages;
	private static String currentLanguage;
	private static Hashtable instanceCache;
	// per-instance string table for this language
	public Hashtable strings = new Hashtable();

	static {
		MultiME.classLoaded("ao");
		// Codes must match the lang.Lang_ class suffixes that instantiate loads.
		languages = new String[] {"EN", "RU", "DE", "PR", "FI"};
		currentLanguage = languages[0];
		instanceCache = new Hashtable();
	}

	/**
	 * Unknown codes are ignored and the current language is kept.
	 */
	public static void setLanguage(String lang) {
		for (int i = 0; i < languages.length; i++) {
			if (languages[i].equals(lang)) {
				currentLanguage = lang;
				return;
			}
		}
	}

	/**
	 * Holds both the class lock and the cache lock so that two threads do not create the same
	 * language instance twice.
	 */
	public static synchronized String getString(String key) {
		Localizer localizer;
		// cache localizer instances by language name
		synchronized (instanceCache) {
			if ((localizer = (Localizer) instanceCache.get(currentLanguage)) == null) {
				localizer = instantiate(currentLanguage);
			}
		}
		// look up key with fallback enabled
		return localizer.translate(key, true);
	}

	public static String lookup(String key, boolean allowFallback) {
		Localizer localizer;
		synchronized (instanceCache) {
			if ((localizer = (Localizer) instanceCache.get(currentLanguage)) == null) {
				localizer = instantiate(currentLanguage);
			}
		}
		return localizer.translate(key, allowFallback);
	}

	// loads the language-specific localizer class via reflection
	public static Localizer instantiate(String langCode) {
		Localizer localizer = null;
		try {
			// language classes are named lang.Lang_<code>
			Class langClass = Class.forName(new StringBuffer()
					.append("lang.Lang_").append(langCode).toString());
			localizer = (Localizer) langClass.newInstance();
		} catch (Exception ex) {
		}
		// a language without its class falls back to English
		if (localizer == null && !langCode.equals(languages[0])) {
			localizer = instantiate(languages[0]);
		}
		instanceCache.put(langCode, localizer);
		return localizer;
	}

	// looks up a key in this instance's string table
	public final String translate(String key, boolean allowFallback) {
		String translation;
		if ((translation = (String) strings.get(key)) != null) {
			return translation;
		}
		// a key this language lacks is looked up in English
		if (allowFallback) {
			Localizer english = (Localizer) instanceCache.get(languages[0]);
			return (english != null ? english : instantiate(languages[0])).translate(key, false);
		}
		return key;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ao");
		languages = new String[] {"EN", "RU", "DE", "PR", "FI"};
		currentLanguage = languages[0];
		instanceCache = new Hashtable();
	}

	public static void staticSuperCleaningRoutine() {
		languages = null;
		currentLanguage = null;
		instanceCache = null;
	}
}
