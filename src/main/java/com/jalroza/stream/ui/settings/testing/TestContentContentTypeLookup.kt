/*
 * Turns a per-item content-type function into a per-index one by reading the item at that index.
 */
package com.jalroza.stream.ui.settings.testing

private class TestContentContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
