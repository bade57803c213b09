/*
 * Checks and repairs what a long-running proxy service needs to keep working in the background: a
 * quiet notification channel, notification permission, an exemption from battery optimization, and
 * vendor autostart permission. getStatus collects these checks into a map with fixed keys.
 * openSettings maps a target string to a settings Intent and falls back to the app-details screen
 * when no specific Intent applies. Autostart support is found by building vendor component Intents
 * from the device brand and keeping the first one that resolves. The object holds no state beyond
 * its constants.
 */
package com.zalvavia.network

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.zalrelor.an.service.TProxyService

object BackgroundProtectionManager {
    /**
     * Public so notifications posted elsewhere can use the channel created here. Changing the id
     * would make Android create a second channel rather than update this one.
     */
    const val KEEP_ALIVE_CHANNEL_ID = "1001"
    private const val KEEP_ALIVE_CHANNEL_NAME = "ZalvaviaNetwork"

    /**
     * Only creates the channel; it starts no service.
     */
    fun ensureKeepAlive(context: Context) {
        ensureNotificationChannel(context)
    }

    fun getStatus(context: Context): Map<String, Any?> {
        // keepAliveRunning and vpnRunning come from the same check, so they always match.
        // autoStartManagementSupported is true only when a brand-specific activity resolves.
        return mapOf(
            "brand" to (Build.BRAND.orEmpty()),
            "keepAliveRunning" to isVpnRunning(context),
            "vpnRunning" to isVpnRunning(context),
            "notificationEnabled" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
            "batteryOptimizationIgnored" to isBatteryOptimizationIgnored(context),
            "autoStartManagementSupported" to (findAutoStartSettingsIntent(context) != null)
        )
    }

    fun openSettings(context: Context, target: String): Boolean {
        // A null result falls back to app details. For example, "autoStart" on a brand with no
        // resolvable entry gives null and opens app details, as does any unknown target.
        val intent = when (target) {
            "notification" -> buildNotificationSettingsIntent(context)
            "battery" -> buildBatteryOptimizationIntent(context)
            "autoStart" -> findAutoStartSettingsIntent(context)
            else -> null
        } ?: buildApplicationDetailsIntent(context)

        // NEW_TASK is needed because the context may not be an Activity. Any exception from
        // startActivity becomes false.
        return runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
    }

    private fun ensureNotificationChannel(context: Context): NotificationChannel? {
        // Channels only exist from API 26, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is returned unchanged, so the settings below only take effect the
        // first time the channel is created on a device.
        manager.getNotificationChannel(KEEP_ALIVE_CHANNEL_ID)?.let { return it }

        val channel = NotificationChannel(
            KEEP_ALIVE_CHANNEL_ID,
            KEEP_ALIVE_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Ensure the normal operation of the application"
            // Together with IMPORTANCE_LOW, no badge, sound or vibration keeps the persistent
            // notification silent.
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        manager.createNotificationChannel(channel)
        return channel
    }

    private fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun isVpnRunning(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val target = TProxyService::class.java.name
        // On newer Android versions this lists only the caller's own services, which is enough
        // because TProxyService is matched by class name.
        return activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == target }
    }

    private fun buildNotificationSettingsIntent(context: Context): Intent {
        return Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            // The package and uid are also sent under extra keys other than EXTRA_APP_PACKAGE, in
            // case a settings screen reads those names.
            putExtra("app_package", context.packageName)
            putExtra("app_uid", context.applicationInfo.uid)
        }
    }

    private fun buildBatteryOptimizationIntent(context: Context): Intent {
        return Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The package: URI names which app the exemption request is for.
            data = Uri.parse("package:${context.packageName}")
        }
    }

    private fun buildApplicationDetailsIntent(context: Context): Intent {
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
        }
    }

    private fun findAutoStartSettingsIntent(context: Context): Intent? {
        val packageManager = context.packageManager
        // List order sets priority. On a OnePlus device, for example, the oplus entry is tried
        // first, then coloros, then oppo; if none resolves, the result is null.
        return buildAutoStartSettingsIntents(context).firstOrNull { intent ->
            intent.resolveActivity(packageManager) != null
        }
    }

    private fun buildAutoStartSettingsIntents(context: Context): List<Intent> {
        // Matching is by substring on the lowercased brand, so "Redmi" matches the first branch.
        // An unknown brand gives an empty list.
        val brand = Build.BRAND.orEmpty().lowercase()
        val packageName = context.packageName
        val intents = mutableListOf<Intent>()

        when {
            "xiaomi" in brand || "redmi" in brand || "poco" in brand -> {
                intents += componentIntent(packageName, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            }
            "huawei" in brand -> {
                intents += componentIntent(packageName, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            }
            "honor" in brand -> {
                intents += componentIntent(packageName, "com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity")
            }
            "oppo" in brand || "oneplus" in brand || "realme" in brand -> {
                intents += componentIntent(packageName, "com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity")
                intents += componentIntent(packageName, "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                intents += componentIntent(packageName, "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
            }
            "vivo" in brand || "iqoo" in brand -> {
                intents += componentIntent(packageName, "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
                intents += componentIntent(packageName, "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
            }
            "meizu" in brand -> {
                intents += componentIntent(packageName, "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity")
            }
        }

        return intents
    }

    /**
     * Builds an explicit component Intent and passes the caller's package under three extra keys.
     */
    private fun componentIntent(packageName: String, targetPackage: String, className: String): Intent {
        return Intent().apply {
            component = ComponentName(targetPackage, className)
            putExtra("package_name", packageName)
            putExtra("packageName", packageName)
            putExtra("pkgname", packageName)
        }
    }
}
