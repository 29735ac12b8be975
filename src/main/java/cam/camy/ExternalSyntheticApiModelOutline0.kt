/*
 * Declares an empty class in this package with no members or behavior.
 */
package cam.camy

class ExternalSyntheticApiModelOutline0
