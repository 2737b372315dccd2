/*
 * Immutable pairing of a region code with its display name.
 */
package com.dalratra.dalratra.model.response

data class LocalRegion(val code: String, val name: String)
