package com.bravolin.app

import android.app.Application
import android.content.Context
import com.bravolin.app.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class BravoLinApplication : Application() {

    /**
     * Koin starts as soon as the base context is attached, not in onCreate: the manifest's
     * receiver injects at construction, and a host may build it before onCreate runs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        startKoin {
            androidContext(this@BravoLinApplication)
            modules(appModule)
        }
    }
}
