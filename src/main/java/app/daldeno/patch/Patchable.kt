package app.daldeno.patch

/**
 * Marks a function as a patch target.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class Patchable
