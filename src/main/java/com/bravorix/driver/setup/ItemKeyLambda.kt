/*
 * Maps a row index to key(index, items[index]) for the lazy list.
 */
package com.bravorix.driver.setup

internal class ItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<SetupItem>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
