/*
 * Lists the responses available for a mobile network change.
 */
package com.zalrelor.an.service

enum class MobileNetworkAction {
    NONE,
    REBIND_DNS,
    RESTART_CORE
}
