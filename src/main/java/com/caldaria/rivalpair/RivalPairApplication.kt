/*
 * Runs migration recovery at startup and stores any failure message instead of crashing, with
 * default text when none is given.
 */
package com.caldaria.rivalpair

import android.app.Application

class RivalPairApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            MigrationManager.recover(this)
        } catch (e: Exception) {
            MigrationManager.recoveryError = e.message ?: "Migration recovery needs storage access"
        }
    }
}
