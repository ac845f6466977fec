package zw.co.ambassador.pos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

// Emits an array holding the latest value of every upstream flow whenever any of them emits.
internal class MainViewModelCombineFlow(
    private val flows: Array<Flow<*>>,
) : Flow<Array<Any?>> {
    override suspend fun collect(collector: FlowCollector<Array<Any?>>) {
        // Nothing is emitted until every flow has emitted at least once. Each emission then
        // carries the latest values, in array order.
        combine<Any?, Array<Any?>>(flows.asIterable()) { it }.collect(collector)
    }
}
