package app

import android.content.Context
import java.util.Locale

/** The app's locale: the panel's locale tag, saved as "panel_locale" in the settings. */
object LocaleManager {
    /** The canonical BCP 47 form of a tag ("pt_br" → "pt-BR"), or null when blank or unknown. */
    fun normalizeTag(tag: String?): String? {
        val trimmed = tag?.trim()?.replace('_', '-')
        if (trimmed.isNullOrEmpty()) return null
        return Locale.forLanguageTag(trimmed).toLanguageTag().takeUnless { it == "und" }
    }

    /** The locale tag the app applies, or null for the system's. */
    fun getAppliedTag(context: Context): String? =
        normalizeTag(SettingsPreferences(context).prefs.value.getString("panel_locale", null))
}

object LocaleTags {
    /**
     * Whether the system locale already is the applied one: same language, and same region when
     * the applied tag names one. No applied tag always matches.
     */
    fun tagsMatch(systemTag: String, appliedTag: String?): Boolean {
        val applied = LocaleManager.normalizeTag(appliedTag) ?: return true
        val system = Locale.forLanguageTag(systemTag.replace('_', '-'))
        val wanted = Locale.forLanguageTag(applied)
        if (!system.language.equals(wanted.language, ignoreCase = true)) return false
        return wanted.country.isEmpty() || system.country.equals(wanted.country, ignoreCase = true)
    }
}
