/*
 * Picks one of three app languages and pushes it into AppCompat's application locales, the JVM
 * default Locale and resource configurations. resolve prefers a stored explicit choice, then a
 * stored detected hint, then a chain of device checks that ends at English. select and
 * rememberCountry write SharedPreferences with commit before calling applyLocales, which sets
 * AppCompat locales and then ensureApplied on the application context. wrap returns a new
 * configuration context rather than changing the one passed in.
 */
package com.elrinix.linkapi.api

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import java.util.Locale
import java.util.TimeZone

/**
 * Application language subsystem.
 *
 * Resolution order:
 * 1. The language the user explicitly selected via [select].
 * 2. A detected hint stored by [rememberCountry].
 * 3. Device properties, telephony data, system locales and the time zone,
 *    falling back to English.
 */
object GoxApiLanguage {
    const val ENGLISH = "en"
    const val RUSSIAN = "ru"
    const val PERSIAN = "fa"
    /**
     * Also acts as a filter: select rejects other tags, and both stored values are ignored on read
     * unless listed here.
     */
    val supported = listOf(ENGLISH, RUSSIAN, PERSIAN)

    private const val PREFS = "gox_language"
    /**
     * The hint and the explicit selection use separate keys, so a hint stays stored alongside a
     * selection while resolve keeps preferring the selection.
     */
    private const val KEY_HINT = "detected"
    private const val KEY_SELECTED = "selected"

    /** Time zones that map to Russian. */
    private val russianTimeZones = setOf(
        "Europe/Kaliningrad",
        "Europe/Moscow", "Europe/Simferopol", "Europe/Kirov",
        "Europe/Volgograd", "Europe/Saratov", "Europe/Ulyanovsk", "Europe/Astrakhan",
        "Europe/Samara",
        "Asia/Yekaterinburg", "Asia/Omsk", "Asia/Novosibirsk", "Asia/Barnaul",
        "Asia/Tomsk", "Asia/Novokuznetsk", "Asia/Krasnoyarsk", "Asia/Irkutsk",
        "Asia/Chita", "Asia/Yakutsk", "Asia/Khandyga", "Asia/Vladivostok",
        "Asia/Ust-Nera", "Asia/Magadan", "Asia/Sakhalin", "Asia/Srednekolymsk",
        "Asia/Kamchatka", "Asia/Anadyr",
    )

    /** The language this device should use. **/
    fun resolve(context: Context): String = selectedTag(context) ?: fromDevice(context)

    /** The user's explicitly selected language. */
    fun selectedTag(context: Context): String? = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_SELECTED, null)
        ?.takeIf { it in supported }

    /** Wraps a base context so the app renders with the resolved language. */
    fun wrap(base: Context): Context = contextWithLocale(base, resolve(base))

    /**
     * Persists the user's explicit choice and reapplies the active locale.
     * Returns true when the language actually changed.
     */
    fun select(context: Context, languageTag: String): Boolean {
        // Only compares with the explicit selection, so selecting "en" with nothing stored still
        // writes and returns true even if the device already resolved to English; selecting "ru"
        // twice writes once.
        if (languageTag !in supported || selectedTag(context) == languageTag) return false
        // commit is synchronous, so the resolve inside ensureApplied already reads the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SELECTED, languageTag).commit()
        applyLocales(context, languageTag)
        return true
    }

    /** Mirrors the persisted preference into AppCompat and the app configuration. */
    fun syncStoredLocale(context: Context) {
        applyLocales(context, resolve(context))
    }

    /**
     * Stores a detected language hint from a country or time zone.
     * Automatic hints do not override a selected or already detected language
     * and are skipped while the VPN is CONNECTING/CONNECTED.
     */
    fun rememberCountry(context: Context, country: String?, timezone: String? = null) {
        // Detection is one-shot: once a hint exists, later calls return early and never replace
        // it. If the VPN status query throws, isVpnActive yields false and detection proceeds.
        if (selectedTag(context) != null || hintedTag(context) != null || isVpnActive()) return
        // Country wins over time zone, e.g. country "DE" with "Asia/Tehran" gives fa; if neither
        // maps, nothing is stored.
        val tag = matchRegion(country) ?: matchTimezone(timezone) ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_HINT, tag).commit()
        // With no selection stored, ensureApplied's resolve returns this hint first, so both steps
        // agree on the tag.
        applyLocales(context, tag)
    }

    /**
     * Applies the resolved language to [context]'s configuration in place.
     * If the configuration already reports the resolved tag and layout
     * direction, the configuration is left untouched.
     */
    fun ensureApplied(context: Context) {
        val tag = resolve(context)
        val targetLocale = Locale.forLanguageTag(tag)

        // The default Locale is set even when the early return below skips the configuration
        // update.
        Locale.setDefault(targetLocale)

        // Works on a copy so the live configuration changes only through updateConfiguration.
        val config = Configuration(context.resources.configuration)
        // Only the language part is compared, so a configuration reporting "ru-KZ" counts as
        // already applied for "ru".
        val current = config.locales[0]?.language
        val desiredDir = TextUtils.getLayoutDirectionFromLocale(targetLocale)
        if (current == tag && config.layoutDirection == desiredDir) return

        config.setLocales(LocaleList(targetLocale))
        config.setLayoutDirection(targetLocale)

        // Mutates the context's resources in place, which is why this runs on the application
        // context from applyLocales.
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    private fun applyLocales(context: Context, languageTag: String) {
        val locales = LocaleListCompat.forLanguageTags(languageTag)
        val current = AppCompatDelegate.getApplicationLocales()
        // Comparing tag strings avoids calling setApplicationLocales when the list is unchanged.
        if (current.toLanguageTags() != locales.toLanguageTags()) {
            AppCompatDelegate.setApplicationLocales(locales)
        }
        // Falls back to the given context when applicationContext returns null.
        ensureApplied(context.applicationContext ?: context)
    }

    /**
     * Unlike applyLocales this does not touch AppCompat, though it still changes the default
     * Locale.
     */
    private fun contextWithLocale(base: Context, languageTag: String): Context {
        val locale = Locale.forLanguageTag(languageTag)
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList(locale))
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }

    /**
     * Every matcher returns only ru or fa, so English is reached only when all checks fail; the
     * first non-null result ends the chain.
     */
    private fun fromDevice(context: Context): String {
        hintedTag(context)?.let { return it }
        matchLanguage(systemProperty("ro.product.locale.language"))?.let { return it }
        matchRegion(systemProperty("ro.product.locale.region"))?.let { return it }
        matchLocaleTag(systemProperty("ro.product.locale"))?.let { return it }
        matchRegion(systemProperty("ro.miui.region"))?.let { return it }
        matchRegion(systemProperty("ro.csc.countryiso_code"))?.let { return it }
        matchRegion(deviceCountry(context))?.let { return it }
        matchOperator(context)?.let { return it }
        val locales = Resources.getSystem().configuration.locales
        // All system locale languages are checked before any region, e.g. [en-RU, ru-US] gives ru
        // on the second entry, while [en-IR, de-RU] finds no language and then gives fa from IR.
        for (i in 0 until locales.size()) {
            matchLanguage(locales[i])?.let { return it }
        }
        for (i in 0 until locales.size()) {
            matchRegion(locales[i]?.country)?.let { return it }
        }
        // The time zone is the last signal before the English fallback.
        matchTimezone(TimeZone.getDefault().id)?.let { return it }
        return ENGLISH
    }

    private fun isVpnActive(): Boolean = runCatching {
        GoxBoxVpnSdk.getCurrentConnectionStatus().let {
            it == GoxBoxVpnSdk.ConnectionState.CONNECTING ||
                it == GoxBoxVpnSdk.ConnectionState.CONNECTED
        }
    }.getOrDefault(false)

    private fun hintedTag(context: Context): String? = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_HINT, null)
        ?.takeIf { it in supported }

    private fun matchLanguage(locale: Locale?): String? = matchLanguage(locale?.language)

    /**
     * Accepts two- and three-letter codes case-insensitively; null or blank becomes an empty
     * string and maps to null.
     */
    private fun matchLanguage(language: String?): String? = when (language?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
        "ru", "rus" -> RUSSIAN
        "fa", "fas", "pes" -> PERSIAN
        else -> null
    }

    /**
     * For example "ru_RU" becomes "ru-RU" and matches by language; "en-IR" fails on "en" and then
     * matches region "IR" as fa.
     */
    private fun matchLocaleTag(tag: String?): String? {
        val value = tag?.trim().orEmpty()
        if (value.isEmpty()) return null
        val normalized = value.replace('_', '-')
        matchLanguage(normalized.substringBefore('-'))?.let { return it }
        // With no '-' the region is empty, so a bare "en" returns null.
        return matchRegion(normalized.substringAfter('-', ""))
    }

    /**
     * Only these exact spellings match after trimming and upper-casing; null falls to the else
     * branch.
     */
    private fun matchRegion(country: String?): String? = when (country?.trim()?.uppercase(Locale.ROOT)) {
        "RU", "RUS", "RUSSIA", "RUSSIAN FEDERATION" -> RUSSIAN
        "IR", "IRN", "IRAN" -> PERSIAN
        else -> null
    }

    private fun matchTimezone(timezone: String?): String? {
        val value = timezone?.trim().orEmpty()
        return when {
            value.isEmpty() -> null
            // The prefix check also accepts ids that begin with "Europe/Moscow" but carry a
            // suffix.
            value in russianTimeZones || value.startsWith("Europe/Moscow") -> RUSSIAN
            value == "Asia/Tehran" -> PERSIAN
            else -> null
        }
    }

    /**
     * The first operator id whose country code maps wins, e.g. simOperator "25001" gives "250" and
     * thus ru; any exception yields null.
     */
    private fun matchOperator(context: Context): String? {
        return runCatching {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            listOf(
                tm?.simOperator,
                tm?.networkOperator,
                systemProperty("gsm.sim.operator.numeric"),
                systemProperty("gsm.operator.numeric"),
            ).firstNotNullOfOrNull { mccLanguage(it) }
        }.getOrNull()
    }

    /** Maps the mobile country code (first three digits of an operator id) to a language. */
    private fun mccLanguage(operator: String?): String? = when (operator?.trim()?.take(3).orEmpty()) {
        "250" -> RUSSIAN
        "432" -> PERSIAN
        else -> null
    }

    /**
     * Returns the first non-blank ISO code upper-cased, or "" on failure, which matchRegion maps
     * to null.
     */
    private fun deviceCountry(context: Context): String = runCatching {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        listOf(
            tm?.simCountryIso,
            tm?.networkCountryIso,
            systemProperty("gsm.sim.operator.iso-country"),
            systemProperty("gsm.operator.iso-country"),
        ).firstOrNull { !it.isNullOrBlank() }?.trim()?.uppercase(Locale.ROOT).orEmpty()
    }.getOrDefault("")

    /**
     * Reads system properties by reflection; any failure, or a non-string result, yields "", so
     * callers never see null.
     */
    private fun systemProperty(key: String): String = runCatching {
        val value = Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key)
        (value as? String)?.trim().orEmpty()
    }.getOrDefault("")
}
