/*
 * Sets up app-wide state at startup: enables vector drawables from resources, points Realm at a
 * named default database, and loads extra dex files before onCreate runs.
 */
package ru.fenviro.mortgagecalc.application

import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex

import io.realm.Realm
import io.realm.RealmConfiguration

class BaseApplication: Application() {
    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Realm.init(this)
        // A schema change that needs a migration deletes the stored database and all saved data.
        val config = RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .name("SlyMortgageCalc")
                .build()
        Realm.setDefaultConfiguration(config)
        Realm.init(this)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
