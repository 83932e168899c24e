/*
 * Turns a Quick Settings tile into an on/off switch for the shared FileServer singleton. A tap
 * initializes and configures the server on first use, then stops it or starts it. Once started,
 * the server reports its address through the notification listener, which posts a notification and
 * puts the service in the foreground. A receiver for "server_state_stopped" and onStartListening
 * keep the tile state matching the server when it changes elsewhere.
 */
package app.eleven.com.fastfiletransfer.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import app.eleven.com.fastfiletransfer.ContainerActivity
import app.eleven.com.fastfiletransfer.pro.R
import config.ServerConfig
import database.DatabaseHelper
import server.FileServer

class QuickOpenServerTileService : TileService() {
    /**
     * Satisfies the Callback that DatabaseHelper.init requires; both hooks do nothing.
     */
    class QuickOpenDatabaseCallback : DatabaseHelper.Callback {

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // ignore...
        }

        override fun onCreate(db: SQLiteDatabase) {
            // ignore...
        }
    }

    companion object {
        private val TAG: String = QuickOpenServerTileService::class.java.simpleName
    }

    /**
     * When the server reports that it stopped, this leaves the foreground, removes its
     * notification and marks the tile inactive.
     */
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if ("server_state_stopped" == intent?.action) {
                stopForeground(true)
                qsTile.state = Tile.STATE_INACTIVE
                qsTile.updateTile()
                Log.d(TAG, "stopForeground")
            }
        }
    }

    /**
     * Posts the address notification under id 1000 and reuses the same notification for
     * startForeground, so a later stopForeground(true) removes it.
     */
    private fun showForegroundNotification(address: String) {
        val channelId = TAG

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(channelId, "文件闪传", NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(false)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(this, channelId)
                .d(false)
                .i(true)
                .j(4)
                .setSmallIcon(R.drawable.ic_notification)
                .g(getString(R.string.server_started))
                .setContentText(address)

        val intent = Intent(this, ContainerActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this).apply {
            addParentStack(ContainerActivity::class.java)
            d(intent)
        }

        // FLAG_IMMUTABLE is mandatory on Android 12 and later; request code 0 with
        // FLAG_UPDATE_CURRENT refreshes one shared PendingIntent on each call.
        builder.e(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

        val notification = builder.build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = 1000
        notificationManager.notify(notificationId, notification)
        startForeground(notificationId, notification)
    }

    /**
     * Copies stored settings into FileServer. The port defaults to 2334 if usesAlternatePort is
     * true, else 2333. The stored "resolution" int indexes ServerConfig.RESOLUTIONS, so the
     * default 0 picks the first entry.
     */
    protected fun applyPreferences() {
        val sharedPreferences : SharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val port = sharedPreferences.getInt("port", if (ServerConfig.usesAlternatePort(this)) 2334 else 2333)
        val biometricEnabled = sharedPreferences.getBoolean("use_auth", false)
        val sharedKey = sharedPreferences.getString("password", "123456")
        val resolution = sharedPreferences.getInt("resolution", 0)

        FileServer.getInstance().setPort(port)
        FileServer.getInstance().setUseAuth(biometricEnabled)
        FileServer.getInstance().setPassword(sharedKey)
        FileServer.getInstance().setResolution(ServerConfig.RESOLUTIONS[resolution])

        DatabaseHelper.init(this, QuickOpenDatabaseCallback())
    }

    override fun onClick() {
        super.onClick()

        // Settings are applied only on first initialization, so later taps reuse them.
        if (!FileServer.isInitialized()) {
            FileServer.getInstance().init(applicationContext)
            applyPreferences()
        }
        if (FileServer.getInstance().isRunning()) {
            // Detaches the listener before stopping, so no further address callbacks reach this
            // service.
            FileServer.getInstance().setShowNotificationListener(null)
            FileServer.getInstance().stop()
            stopForeground(true)
            qsTile.state = Tile.STATE_INACTIVE
            Log.d(TAG, "stop server")
        } else {
            // Foreground starts only when FileServer calls back with an address; the tile is
            // marked active right after start() either way.
            FileServer.getInstance().setShowNotificationListener {
                Log.d(TAG, "start server setShowNotificationListener")
                showForegroundNotification(it)
            }
            FileServer.getInstance().start()

            qsTile.state = Tile.STATE_ACTIVE
            Log.d(TAG, "start server")
        }

        // Without updateTile the new state is not shown in the panel.
        qsTile.updateTile()
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter().apply {
            addAction("server_state_stopped")
        }
        registerReceiver(stopReceiver, filter)
        Log.d(TAG, "onCreate ${FileServer.getInstance().isRunning()}")
    }

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        super.onDestroy()
    }

    /**
     * Re-syncs the tile when it is shown, since ServerHolderService shares the same FileServer and
     * may have started or stopped it.
     */
    override fun onStartListening() {
        super.onStartListening()
        Log.d(TAG, "onStartListening ${FileServer.getInstance().isRunning()}")
        if (FileServer.getInstance().isRunning()) {
            qsTile.state = Tile.STATE_ACTIVE
        } else {
            qsTile.state = Tile.STATE_INACTIVE
        }
        qsTile.updateTile()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        Log.d(TAG, "onTileAdded ${FileServer.getInstance().isRunning()}")
    }
}
