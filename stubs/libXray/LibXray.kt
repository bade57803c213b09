// Stand-in for libXray, the proxy core (a Go library that no registry here serves). It answers the
// methods that the project sends, JSON in and JSON out, but proxies no traffic: runXray checks and
// keeps the config it is given, stopXray lets it go.
package libXray

import java.io.File
import org.json.JSONObject

object LibXray {
  private const val VERSION = "0.0.0-stand-in"
  private var running = false

  @JvmStatic
  @Synchronized
  fun invoke(request: String): String = try {
    val call = JSONObject(request)
    val data: Any? = when (val method = call.getString("method")) {
      "xrayVersion" -> JSONObject().put("version", VERSION)
      "runXray" -> {
        check(!running) { "Xray is already running" }
        JSONObject(File(call.getString("configPath")).readText())
        running = true
        null
      }
      "stopXray" -> {
        running = false
        null
      }
      else -> throw IllegalArgumentException("Unknown method: $method")
    }
    JSONObject().put("success", true).putOpt("data", data).toString()
  } catch (e: Exception) {
    JSONObject().put("success", false).put("error", e.message ?: e.toString()).toString()
  }
}
