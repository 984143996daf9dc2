/*
 * The properties load once, when the object is first used, and get looks texts up by key.
 */
package localization

import java.util.Properties

/**
 * Texts by key, read from translations.properties beside this class.
 */
object Translations {

    private val texts = Properties().apply {
        Translations::class.java.getResourceAsStream("translations.properties")!!.bufferedReader().use { load(it) }
    }

    /**
     * getProperty gives null for an unknown key, which the non-null String return turns into a
     * NullPointerException.
     */
    operator fun get(key: String): String = texts.getProperty(key)
}
