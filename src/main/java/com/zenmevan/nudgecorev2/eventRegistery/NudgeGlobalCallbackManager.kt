package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Registers [NudgeGlobalCallback] listeners and dispatches SDK callback events to them.
 */
object NudgeGlobalCallbackManager {
    private val listeners = mutableListOf<NudgeGlobalCallback>()

    // Check listener type based only on the class type
    private fun isListenerTypeRegisteredUnsafe(listener: NudgeGlobalCallback): Boolean {
        return if (listeners.isNotEmpty()){
            listeners.any { existingListener ->
                val existingClass = existingListener::class.java
                val listenerClass = listener::class.java
                existingClass == listenerClass
            }
        }else{
            false
        }
    }

    /**
     * Dispatches an event to all registered listeners.
     *
     * @param event Event payload.
     */
    fun dispatchEvent(event: NudgeCallback) {
        // Listeners run on a copy taken under the lock, so they may register or unregister without
        // changing the list being iterated.
        val snapshot = synchronized(this) { listeners.toList() }
        snapshot.forEach { it.onEvent(event) }
    }

    /**
     * Registers a listener if the same listener type has not been added already.
     * Thread-safe for concurrent calls from different threads.
     *
     * @param listener Listener instance.
     */
    fun registerListener(listener: NudgeGlobalCallback) {
        synchronized(this) {
            // A second instance of an already registered class is silently ignored.
            if(isListenerTypeRegisteredUnsafe(listener).not()) {
                listeners.add(listener)
            }
        }
    }

    /**
     * Unregisters a previously registered listener.
     * Thread-safe for concurrent calls from different threads.
     *
     * @param listener Listener instance.
     */
    fun unregisterListener(listener: NudgeGlobalCallback) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }
}
