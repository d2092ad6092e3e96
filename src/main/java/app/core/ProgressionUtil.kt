/*
 * Computes the last value that a progression from start toward end actually reaches with the given
 * step, using remainders made non-negative; a zero step throws.
 */
package app.core

fun getProgressionLastElement(start: Int, end: Int, step: Int): Int =
    when {
        // Example: start 1, end 9, step 3 gives differenceModulo(9, 1, 3) = modulo(0 - 1, 3) = 2,
        // so the last element is 7.
        step > 0 -> if (start >= end) end else end - differenceModulo(
            end,
            start,
            step
        )

        step < 0 -> if (start <= end) end else end + differenceModulo(
            start,
            end,
            -step
        )

        else -> throw IllegalArgumentException("Step is zero.")
    }

fun getProgressionLastElementLong(start: Long, end: Long, step: Long): Long =
    when {
        step > 0 -> if (start >= end) end else end - differenceModuloLong(
            end,
            start,
            step
        )

        step < 0 -> if (start <= end) end else end + differenceModuloLong(
            start,
            end,
            -step
        )

        else -> throw IllegalArgumentException("Step is zero.")
    }

fun differenceModulo(a: Int, b: Int, c: Int) = modulo(modulo(a, c) - modulo(b, c), c)
fun differenceModuloLong(a: Long, b: Long, c: Long) =
    moduloLong(moduloLong(a, c) - moduloLong(b, c), c)

/**
 * Moves a negative remainder into [0, b) for positive b, e.g. modulo(-1, 3) is 2.
 */
fun modulo(a: Int, b: Int) = (a % b).let { if (it >= 0) it else it + b }
fun moduloLong(a: Long, b: Long) = (a % b).let { if (it >= 0) it else it + b }
