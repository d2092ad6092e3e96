/*
 * Stream contract: collect suspends while the flow pushes its values into the given collector.
 */
package app.flow

interface Flow<T> {
    suspend fun collect(collector: FlowCollector<T>)
}
