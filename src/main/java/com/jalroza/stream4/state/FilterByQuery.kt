/*
 * Filters values by fuzzy match: each value's transformed text, lowercased with Locale.ROOT when
 * ignoreCase is set, is scored against the query with Levenshtein.ratio and passes only above the
 * ratio threshold.
 */
package com.jalroza.stream4.state

import androidx.compose.runtime.Stable
import com.jalroza.stream.utils.Levenshtein
import java.util.Locale

@Stable
internal data class FilterByQuery<Value : Any>(
    val query: String,
    private val ratio: Int = 50,
    private val onEmpty: Boolean = true,
    val ignoreCase: Boolean = true,
    private val transform: (Value) -> String,
) : (Value) -> Boolean {
    override fun invoke(value: Value): Boolean {
        // An empty query skips scoring and returns onEmpty; with the default ratio, a score of
        // exactly 50 fails because the comparison is strict.
        return if (query.isEmpty()) onEmpty else Levenshtein.ratio(query, transform(value).let { if (ignoreCase) it.lowercase(Locale.ROOT) else it }) > ratio
    }
    
    // Equality ignores onEmpty and ignoreCase.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        val query = other as? FilterByQuery<*> ?: return false
        return this.query == query.query && ratio == query.ratio && transform == query.transform
    }
    
    override fun hashCode(): Int {
        return (ratio * 31 + query.hashCode()) * 31 + transform.hashCode()
    }
    
    
    fun update(newQuery: String): FilterByQuery<Value> {
        // Only here is the query lowercased; invoke lowercases just the transformed value. An
        // unchanged query returns this same instance.
        val newQuery = if (ignoreCase) newQuery.lowercase() else newQuery
        return if (newQuery == query) this else copy(query = newQuery)
    }
}
