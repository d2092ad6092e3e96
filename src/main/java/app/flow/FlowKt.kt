/*
 * Top-level shorthand that forwards straight to FlowBuilders.createFlow, so it yields the same
 * SafeFlow.
 */
package app.flow

fun <T> flow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> =
    FlowBuilders.createFlow(block)
