/*
 * Turns a per-item key function into a per-index one; an index outside the list throws.
 */
package com.jalroza.stream.ui.settings.testing

private class TestContentKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
