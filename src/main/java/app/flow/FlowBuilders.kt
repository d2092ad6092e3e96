/*
 * Wraps a builder block in SafeFlow, which reruns that block on each collect call.
 */
package app.flow

object FlowBuilders {
    fun <T> createFlow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> =
        SafeFlow(block)
}
