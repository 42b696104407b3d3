/*
 * Every row gets a null content type; out-of-range indexes throw.
 */
package com.bravorix.driver.setup

internal class ItemContentTypeLambda(private val items: List<SetupItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
