package app.core

import ie.b_2

import kotlin.random.Random

import xd.i_2

open class ThrowableHelper {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Does nothing when the lookup below found no matching method.
        ReflectionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun random(): Random = b_2()

    // Looked up by reflection so that platforms without these methods still work
    object ReflectionMethods {
        // Null when Throwable has no public addSuppressed that passes this check.
        val addSuppressedMethod = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && i_2.n(it.parameterTypes) == Throwable::class.java
        }
        val getSuppressedMethod = Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
