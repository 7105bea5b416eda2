package app.daldeno.engine

// A failure with a kind the caller can key on.
class YtError(message: String, val kind: Kind = Kind.OTHER) : Exception(message) {
    /**
     * Kind is OTHER when the thrower passes none.
     */
    enum class Kind { UNAVAILABLE, AGE, LOGIN, NETWORK, OTHER }
}
