/*
 * Application subclass that calls FirebasePush.start when the process is created.
 */
package com.valvimex.mobile

import android.app.Application

class ValviMexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebasePush.start(this)
    }
}
