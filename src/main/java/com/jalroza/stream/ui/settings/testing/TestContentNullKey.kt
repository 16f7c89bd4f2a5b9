/*
 * Key function that ignores its item and always returns null.
 */
package com.jalroza.stream.ui.settings.testing

private object TestContentNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
