/*
 * Keeps FileServer running for as long as this started service lives: onCreate initializes and
 * starts the server if needed, and onDestroy stops it. The server's address arrives through the
 * notification listener, is cached in serverAddress and is shown in a low-importance foreground
 * notification. A receiver stops the service when the server reports it stopped. On
 * "ServerHolderService.update_notification" it re-posts the notification with the cached address.
 */
package app.eleven.com.fastfiletransfer.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import app.eleven.com.fastfiletransfer.ContainerActivity
import app.eleven.com.fastfiletransfer.pro.R
import config.ServerConfig
import database.DatabaseHelper
import server.FileServer

class ServerHolderService : Service() {

    /**
     * Empty Callback needed by DatabaseHelper.init; no create or upgrade work runs here.
     */
    class ServerHolderDatabaseCallback : DatabaseHelper.Callback {
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // ignore...
        }

        override fun onCreate(db: SQLiteDatabase) {
            // ignore...
        }

    }

    companion object {
        /**
         * Uses FileServer's class name, which also becomes the notification channel id.
         */
        private val TAG: String = FileServer::class.java.simpleName
    }

    /**
     * Last address reported by FileServer; it stays empty until the listener fires, which
     * showNotificationIfRunning checks.
     */
    private var serverAddress : String = ""

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "server_state_stopped" -> {
                    // stopSelf leads to onDestroy, which unregisters this receiver and stops the
                    // server if it is still running.
                    stopSelf()
                    Log.d(TAG, "stopSelf")
                }
                "ServerHolderService.update_notification" -> {
                    showNotificationIfRunning()
                    Log.d(TAG, "updateNotification")
                }
            }
        }
    }

    /**
     * Returns null, so clients cannot bind to this service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun applyPreferences() {
        val sharedPreferences : SharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // The port defaults to 2334 when usesAlternatePort is true, else 2333; the "resolution"
        // int indexes ServerConfig.RESOLUTIONS.
        val port = sharedPreferences.getInt("port", if (ServerConfig.usesAlternatePort(this)) 2334 else 2333)
        val biometricEnabled = sharedPreferences.getBoolean("use_auth", false)
        val sharedKey = sharedPreferences.getString("password", "123456")
        val resolution = sharedPreferences.getInt("resolution", 0)

        FileServer.getInstance().setPort(port)
        FileServer.getInstance().setUseAuth(biometricEnabled)
        FileServer.getInstance().setPassword(sharedKey)
        FileServer.getInstance().setResolution(ServerConfig.RESOLUTIONS[resolution])

        DatabaseHelper.init(this, ServerHolderDatabaseCallback())
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter().apply {
            addAction("server_state_stopped")
            addAction("ServerHolderService.update_notification")
        }
        registerReceiver(receiver, filter)

        // Settings load only on first initialization; an already initialized server keeps its
        // settings.
        if (!FileServer.isInitialized()) {
            FileServer.getInstance().init(applicationContext)
            applyPreferences()
        }

        // Only a stopped server is started and given the listener that caches its address.
        if (!FileServer.getInstance().isRunning()) {
            FileServer.getInstance().setShowNotificationListener {
                serverAddress = it
                showForegroundNotification(it)
            }
            FileServer.getInstance().start()

            Log.d(TAG, "onCreate start server.")
        }
    }

    private fun showNotificationIfRunning() {
        // Both checks matter: an empty address means no callback has arrived yet, and a stopped
        // server should not regain a foreground notification.
        if (TextUtils.isEmpty(serverAddress) || !FileServer.getInstance().isRunning()) {
            return
        }
        showForegroundNotification(serverAddress)
    }

    private fun showForegroundNotification(address: String) {
        val channelId = TAG

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Uses IMPORTANCE_LOW, unlike the tile's HIGH channel, so the persistent notification
            // makes no sound.
            val channel = NotificationChannel(channelId, "文件闪传", NotificationManager.IMPORTANCE_LOW)
            channel.enableLights(false)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(this, channelId)
                .d(false)
                .i(true)
                .m(null)
                .j(-1)
                .setSmallIcon(R.drawable.ic_notification)
                .g(getString(R.string.server_started))
                .setContentText(address)

        val intent = Intent(this, ContainerActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this).apply {
            addParentStack(ContainerActivity::class.java)
            d(intent)
        }

        builder.e(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

        val notification = builder.build()
        // Id 100 differs from the tile service's 1000, so their notifications do not replace each
        // other.
        val notificationId = 100
        startForeground(notificationId, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)

        // Clearing the listener first keeps address callbacks from reaching this destroyed
        // service.
        FileServer.getInstance().setShowNotificationListener(null)
        if (FileServer.getInstance().isRunning()) {
            FileServer.getInstance().stop()

            Log.d(TAG, "onDestroy stop server.")
        }
    }
}
