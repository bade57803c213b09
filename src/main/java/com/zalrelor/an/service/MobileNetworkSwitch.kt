/*
 * Holds, under this object's lock, the mobile network snapshot last applied and the one last
 * observed. observe hands out a generation token only for a changed snapshot, and isCurrent checks
 * that no later seed, observe or cancel has happened. action then chooses between a core restart
 * and a DNS rebind, and didApply records what was used.
 */
package com.zalrelor.an.service

class MobileNetworkSwitch<N> {
    var applied: MobileNetworkSnapshot<N>? = null
        private set
    var observed: MobileNetworkSnapshot<N>? = null
        private set
    var generation: Long = 0
        private set

    @Synchronized
    fun seed(snapshot: MobileNetworkSnapshot<N>) {
        applied = snapshot
        observed = snapshot
        generation += 1
    }

    fun observe(snapshot: MobileNetworkSnapshot<N>): Long? {
        synchronized(this) {
            // An equal snapshot leaves generation unchanged, so a token handed out earlier stays
            // valid.
            if (observed == snapshot) return null
            observed = snapshot
            generation += 1
            return generation
        }
    }

    @Synchronized
    fun isCurrent(token: Long): Boolean = generation == token && observed != null

    @Synchronized
    fun action(
        snapshot: MobileNetworkSnapshot<N>,
        coreRunning: Boolean,
    ): MobileNetworkAction {
        // A stopped core or any config difference, including a null applied, forces a restart;
        // e.g. same network with new dns also restarts.
        if (!coreRunning || applied?.config != snapshot.config) return MobileNetworkAction.RESTART_CORE
        return if (applied?.network != snapshot.network) MobileNetworkAction.REBIND_DNS else MobileNetworkAction.NONE
    }

    @Synchronized
    fun didApply(snapshot: MobileNetworkSnapshot<N>) {
        applied = snapshot
    }

    @Synchronized
    fun cancel() {
        observed = null
        generation += 1
    }
}
