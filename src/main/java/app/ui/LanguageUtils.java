/*
 * Saves the user's chosen UI language in the default shared preferences and applies it by building
 * a locale-specific context. The three public arrays are parallel. The code, name and flag at one
 * index describe one language, so an entry must be added to all three at the same position. The
 * preference key "app_language" is shared by the save and read methods.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public abstract class LanguageUtils {

    /**
     * Each code is passed to new Locale() in applyLanguage. Index i matches LANGUAGE_NAMES[i] and
     * LANGUAGE_FLAGS[i].
     */
    public static final String[] LANGUAGE_CODES = {
            "en",  // English
            "de",  // Deutsch (German)
            "fr",  // Français (French)
            "ru",  // Русский (Russian)
            "zh",  // 中文 (Chinese)
            "ar",  // العربية (Arabic)
            "fa",  // فارسی (Persian)
            "sq",  // Shqip (Albanian)
            "tr",  // Türkçe (Turkish)
            "ja",  // 日本語 (Japanese)
            "ko",  // 한국어 (Korean)
            "it",  // Italiano (Italian)
            "es",  // Español (Spanish)
            "nb",  // Norsk (Norwegian)
            "sv",  // Svenska (Swedish)
            "fi",  // Suomi (Finnish)
            "el"   // Ελληνικά (Greek)
    };

    public static final String[] LANGUAGE_NAMES = {
            "English",
            "Deutsch",
            "Français",
            "Русский",
            "中文",
            "العربية",
            "فارسی",
            "Shqip",
            "Türkçe",
            "日本語",
            "한국어",
            "Italiano",
            "Español",
            "Norsk",
            "Svenska",
            "Suomi",
            "Ελληνικά"
    };

    public static final String[] LANGUAGE_FLAGS = {
            "🇬🇧",  // English
            "🇩🇪",  // German
            "🇫🇷",  // French
            "🇷🇺",  // Russian
            "🇨🇳",  // Chinese
            "🇸🇦",  // Arabic
            "🇮🇷",  // Persian
            "🇦🇱",  // Albanian
            "🇹🇷",  // Turkish
            "🇯🇵",  // Japanese
            "🇰🇷",  // Korean
            "🇮🇹",  // Italian
            "🇪🇸",  // Spanish
            "🇳🇴",  // Norwegian
            "🇸🇪",  // Swedish
            "🇫🇮",  // Finnish
            "🇬🇷"   // Greek
    };

    /**
     * Returns an empty string when nothing has been saved, and applyLanguage takes that to mean
     * keep the system locale.
     */
    public static String getSavedLanguage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("app_language", "");
    }

    public static void saveLanguage(Context context, String langCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a read straight after sees the new code.
        prefs.edit().putString("app_language", langCode).apply();
    }

    /**
     * Returns the input context unchanged when no language is saved. Otherwise it copies the
     * current configuration, sets the saved locale, and returns a new context whose resources
     * resolve in that language. It also sets the JVM default locale, which affects
     * locale-sensitive formatting process-wide.
     */
    public static Context applyLanguage(Context context) {
        String langCode = getSavedLanguage(context);
        if (langCode == null || langCode.isEmpty()) {
            return context;
        }
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * Linear search over the codes. An unknown, null or empty code falls back to index 0. For
     * example, "pt" is not in the list and yields the English flag.
     */
    public static String getFlagForCode(String langCode) {
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i].equals(langCode)) {
                return LANGUAGE_FLAGS[i];
            }
        }
        return LANGUAGE_FLAGS[0];
    }
}
