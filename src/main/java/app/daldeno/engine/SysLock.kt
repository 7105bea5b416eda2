package app.daldeno.engine

// Runs a block while holding this object's monitor.
class SysLock {
    /**
     * Locks on the instance itself, so outside code synchronizing on it shares this lock.
     */
    fun <T> run(block: () -> T): T = synchronized(this) { block() }
}
