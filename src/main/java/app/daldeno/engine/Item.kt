/*
 * Declares the Item contract, requiring each implementation to expose a String id.
 */
package app.daldeno.engine

interface Item {
    val id: String
}
