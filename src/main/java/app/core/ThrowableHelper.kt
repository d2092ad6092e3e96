/*
 * Provides overridable helpers: attaching a suppressed exception through a Throwable.addSuppressed
 * method found by reflection, and a Kotlin Random backed by the current thread's
 * ThreadLocalRandom.
 */
package app.core

import java.util.concurrent.ThreadLocalRandom

import kotlin.random.Random
import kotlin.random.asKotlinRandom

open class ThrowableHelper {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching method was found, nothing is attached.
        ReflectionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun random(): Random = ThreadLocalRandom.current().asKotlinRandom()

    // Looked up by reflection so that platforms without these methods still work
    object ReflectionMethods {
        val addSuppressedMethod = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }
        val getSuppressedMethod = Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
