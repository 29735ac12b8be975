/*
 * Wraps a BooleanArray in an inline value class that exposes nothing.
 */
package cam.camy.noise

@JvmInline
value class Loopie(private val a: BooleanArray)
