/*
 * Registers app-wide Koin singletons: a private SharedPreferences file, the preference and
 * Firebase helpers, and the Picasso instance.
 */
package com.bravolin.app.di

import android.content.Context
import android.content.SharedPreferences
import com.bravolin.app.data.firebase.FirebaseHelper
import com.bravolin.app.data.firebase.FirebaseHelperImp
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.data.preference.PreferenceHelperImp
import com.squareup.picasso.Picasso
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    single<SharedPreferences>{ androidContext().getSharedPreferences("shared_preferences",Context.MODE_PRIVATE)}
    // PreferenceHelperImp injects the SharedPreferences bound above, so every field it stores
    // lands in that one file.
    single<PreferenceHelper> { PreferenceHelperImp() }
    single<FirebaseHelper> { FirebaseHelperImp() }
    single { Picasso.get() }
}
