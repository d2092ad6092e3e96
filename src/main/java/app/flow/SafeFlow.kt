package app.flow

import kotlinx.coroutines.flow.AbstractFlow

// Runs the builder block with each collector as its receiver.
class SafeFlow<T>(private val block: suspend FlowCollector<T>.() -> Unit) : AbstractFlow<T>() {
    /**
     * AbstractFlow calls this from collect, wrapping the collector to check emission context.
     */
    override suspend fun collectSafely(collector: FlowCollector<T>) {
        collector.block()
    }
}
