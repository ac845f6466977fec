/*
 * Adapts a per-product content-type function into an index lookup over a fixed list; out-of-range
 * indexes throw.
 */
package zw.co.ambassador.pos

import zw.co.ambassador.pos.data.LocalProduct

internal class PickStepContentType(
    private val contentType: (LocalProduct) -> Any?,
    private val items: List<LocalProduct>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
