/*
 * The list has a single entry, so every locale resolves to that one language.
 */
package com.dalratra.dalratra

/**
 * Languages the app has texts for; the first one is the fallback for any other locale.
 */
object SupportedLanguages {
    val supportedLanguages: List<String> = listOf("en")
}
