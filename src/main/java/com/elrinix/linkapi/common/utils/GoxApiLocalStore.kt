/*
 * Holds a Context in a lazily created, synchronized singleton and offers PrefDelegate, a property
 * delegate that reads and writes Long, String, Int or Boolean values in one private
 * SharedPreferences file opened through that Context.
 */
package com.elrinix.linkapi.common.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class GoxApiLocalStore private constructor() {
    private lateinit var context: Context

    /**
     * Must run before any delegated property is first read or written; otherwise reading the
     * lateinit context throws UninitializedPropertyAccessException.
     */
    fun start(context: Context) {
        this.context = context
    }

    companion object {
        @get:JvmName("lazyInstance")
        private val instance: GoxApiLocalStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED)
        {
            GoxApiLocalStore()
        }

        @JvmStatic
        fun getInstance(): GoxApiLocalStore = instance
    }

    class PrefDelegate<T>(
        private val name: String,
        private val default: T
    ): ReadWriteProperty<Any?, T>{

        /**
         * Opened on first use and kept for the life of this delegate.
         */
        private val prefs: SharedPreferences by lazy { getInstance().context.getSharedPreferences("mechav", Context.MODE_PRIVATE) }

        override fun getValue(
            thisRef: Any?,
            property: KProperty<*>
        ): T = findPreference(name, default)

        @Suppress("UNCHECKED_CAST")
        private fun findPreference(name: String, t: T):T = with(prefs){
            // The default's runtime type picks the getter, so a null default or any other type
            // ends in the else branch and throws.
            val ret: Any? = when(t) {
                is Long -> getLong(name, t)
                is String -> getString(name, t)
                is Int -> getInt(name, t)
                is Boolean -> getBoolean(name, t)
                else -> throw IllegalArgumentException("This type can be saved into Preferences")
            }
            ret!! as T
        }

        override fun setValue(
            thisRef: Any?,
            property: KProperty<*>,
            value: T
        ) = putPreference(name, value)

        /**
         * The runtime type of the value picks the setter, and apply writes the change to disk
         * asynchronously.
         */
        private fun putPreference(name: String, value: T) = with(prefs.edit()){
            when(value) {
                is Long -> putLong(name, value)
                is String -> putString(name, value)
                is Int -> putInt(name, value)
                is Boolean -> putBoolean(name, value)
                else -> throw IllegalArgumentException("This type can be saved into Preference")
            }.apply()
        }
    }
}
