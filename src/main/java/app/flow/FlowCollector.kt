/*
 * Receiving side of a flow; in-variance lets a supertype collector accept subtype values.
 */
package app.flow

interface FlowCollector<in T> {
    suspend fun emit(value: T)
}
