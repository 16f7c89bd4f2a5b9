package com.jalroza.stream4.state

import androidx.compose.runtime.Immutable
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.toPersistentList

/** An item with a lasting id. */
interface UniqueItem {
    val uuid: Uuid
}

enum class LogLevel {
    Debug,
    Info,
    Warning,
    Error,
}

/** Orders values by the name [transform] gives each. */
fun interface SortByName<Value> : Comparator<Value> {
    fun name(value: Value): String

    override fun compare(a: Value, b: Value): Int = name(a).compareTo(name(b), ignoreCase = true)
}

/**
 * Every value by its id ([data]), what is derived from all of them ([derived]), and the ids of
 * those that pass [filter] in the order of [sort] ([keys]).
 */
@Immutable
class SearchableDataState<Derived : DerivedState<Derived, Value>, Value : Any> private constructor(
    val derived: Derived,
    val data: PersistentMap<Uuid, Value>,
    val sort: SortByName<Value>,
    internal val filter: FilterByQuery<Value>?,
    val keys: PersistentList<Uuid>,
) {
    /** With [value] added under [key], or replacing the one there. */
    fun putting(key: Uuid, value: Value): SearchableDataState<Derived, Value> =
        from(data[key]?.let { derived.removing(it) }?.adding(value) ?: derived.adding(value), data.put(key, value), sort, filter)

    internal fun filtering(filter: FilterByQuery<Value>?): SearchableDataState<Derived, Value> = from(derived, data, sort, filter)

    companion object {
        internal fun <Derived : DerivedState<Derived, Value>, Value : Any> from(
            derived: Derived,
            data: PersistentMap<Uuid, Value>,
            sort: SortByName<Value>,
            filter: FilterByQuery<Value>?,
        ) = SearchableDataState(
            derived, data, sort, filter,
            data.entries.filter { filter?.invoke(it.value) ?: true }.sortedWith { a, b -> sort.compare(a.value, b.value) }
                .map { it.key }.toPersistentList(),
        )
    }
}

/** The map with [value] under [key]. */
fun <K, V> PersistentMap<K, V>.putting(key: K, value: V): PersistentMap<K, V> = put(key, value)
