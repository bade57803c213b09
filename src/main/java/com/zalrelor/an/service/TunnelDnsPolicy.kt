/*
 * Rewrites the system VPN settings and the core JSON config so DNS goes through ADDRESS, but only
 * when forwarder finds the managed DNS route. Both methods edit a deep copy made via toString and
 * return the input unchanged otherwise.
 */
package com.zalrelor.an.service

import org.json.JSONArray
import org.json.JSONObject

object TunnelDnsPolicy {
    const val ADDRESS = "198.18.0.2"

    private const val RULE_TAG = "zalvavia:managed:desktop-tun-dns"
    private const val DISCOVERY_DOMAIN = "domain:resolver.arpa"

    fun systemSettings(source: JSONObject, config: JSONObject): JSONObject {
        forwarder(config) ?: return source
        val settings = JSONObject(source.toString())
        settings.put("dnsServers", JSONArray(listOf(ADDRESS)))
        settings.put("ipv6DnsServers", JSONArray())
        // Adds a host route to ADDRESS; distinct keeps one entry when it already exists, as on a
        // second call.
        val routes = settings.optJSONArray("includedRoutes").strings().toMutableList()
        routes += "$ADDRESS/32"
        settings.put("includedRoutes", JSONArray(routes.distinct()))
        return settings
    }

    fun coreConfig(source: JSONObject): JSONObject {
        forwarder(source) ?: return source
        val config = JSONObject(source.toString())
        // The copy has the same content as source, so forwarder finds it again.
        val settings = requireNotNull(forwarder(config)).getJSONObject("settings")
        val rules = JSONArray()
        rules.put(
            JSONObject().apply {
                put("action", "return")
                put("domain", JSONArray(listOf(DISCOVERY_DOMAIN)))
                put("rCode", 0)
            },
        )
        settings.optJSONArray("rules").objects().forEach { rule ->
            val isDiscovery = rule.optString("action") == "return" &&
                !rule.has("qType") &&
                rule.optInt("rCode", -1) == 0 &&
                rule.optJSONArray("domain").strings() == listOf(DISCOVERY_DOMAIN)
            // Drops an existing copy of the leading discovery rule so that repeated runs keep only
            // one.
            if (isDiscovery) return@forEach
            // Hijack only A/AAAA queries; SVCB/HTTPS queries for the same domains get an empty reply.
            if (rule.optString("action") == "hijack" && !rule.has("qType")) {
                // A set qType marks the rule as handled, so a second run does not add another
                // return rule.
                rule.put("qType", "1,28")
                rules.put(rule)
                rules.put(
                    JSONObject().apply {
                        put("action", "return")
                        put("qType", "64,65")
                        // Without a domain list on the hijack rule, this return rule matches those
                        // types for every domain.
                        rule.optJSONArray("domain")?.let { put("domain", it) }
                        put("rCode", 0)
                    },
                )
                return@forEach
            }
            rules.put(rule)
        }
        settings.put("rules", rules)
        return config
    }

    @Suppress("ReturnCount")
    internal fun forwarder(config: JSONObject): JSONObject? {
        val rule = config.optJSONObject("routing")?.optJSONArray("rules").objects()
            .firstOrNull {
                it.optString("ruleTag") == RULE_TAG && it.optString("port") == "53"
            }
            ?: return null
        return config.optJSONArray("outbounds").objects()
            .firstOrNull {
                it.optString("tag") == rule.optString("outboundTag") &&
                    it.optString("protocol") == "dns" &&
                    !it.optJSONObject("settings")?.optString("rewriteAddress").isNullOrBlank()
            }
    }

    /**
     * A null array yields an empty list, and entries of the wrong type are skipped.
     */
    private fun JSONArray?.objects(): List<JSONObject> = List(this?.length() ?: 0) { index ->
        this?.optJSONObject(index)
    }.mapNotNull { it }

    private fun JSONArray?.strings(): List<String> = List(this?.length() ?: 0) { index ->
        this?.opt(index) as? String
    }.mapNotNull { it }
}
