/*
 * Type that is both a flow and a collector, adding setValue, which is not suspending.
 */
package app.flow

interface MutableFlow<T> : Flow<T>, FlowCollector<T> {
    fun setValue(value: T)
}
