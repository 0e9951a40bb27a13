// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), members the app calls only.
// Fetched values come from a JSON data file of this stand-in: the path in the system property
// gox.remoteconfig, else stubs/data/remote-config.json. Each top-level key is a parameter; a string
// value is served as is, any other JSON value as its JSON text.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)

    fun onError(error: FirebaseRemoteConfigException)
}

class FirebaseRemoteConfigException(message: String, val code: Code) : Exception(message) {
    enum class Code { UNKNOWN, CONFIG_UPDATE_STREAM_ERROR, CONFIG_UPDATE_NOT_FETCHED }
}

class FirebaseRemoteConfig private constructor() {
    companion object {
        val instance by lazy { FirebaseRemoteConfig() }
    }

    var settings = FirebaseRemoteConfigSettings(12 * 60 * 60L)
        private set
    private var fetched: Map<String, String>? = null
    @Volatile
    private var active: Map<String, String> = emptyMap()
    private val updateListeners = CopyOnWriteArrayList<ConfigUpdateListener>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult<Void?>(null)
    }

    /** Kept for real-time updates; the data file is read on fetch only, so none arrive. */
    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {
        updateListeners.add(listener)
    }

    /** Reads the data file into the fetched values. */
    private fun fetch(): Task<Void?> = try {
        val path = System.getProperty("gox.remoteconfig") ?: "stubs/data/remote-config.json"
        fetched = JsonParser.parseString(File(path).readText()).asJsonObject.entrySet()
            .associate { (key, value) -> key to if (value.isJsonPrimitive) value.asString else value.toString() }
        Tasks.forResult<Void?>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** True when the fetched values replaced different active ones. */
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        val changed = values != active
        active = values
        return Tasks.forResult(changed)
    }

    fun fetchAndActivate(): Task<Boolean> {
        // Every call rereads the data file and ignores minimumFetchIntervalInSeconds, and the Task
        // is already complete; Remote Config serves cached values until that interval has passed.
        val fetchTask = fetch()
        return if (fetchTask.isSuccessful) activate() else Tasks.forException(fetchTask.exception!!)
    }

    fun getString(key: String): String = active[key].orEmpty()
}
