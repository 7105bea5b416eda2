/*
 * Declares a single shared object with no members or state, so it carries only its own identity.
 */
package app.daldeno.patch

object NotPatched
