// Part of the Google Places stand-in: the Task the SDK's calls return (com.google.android.gms.tasks.Task in
// the real SDK), cut down to the two listeners the app adds. Listeners run on the main thread.
package com.google.android.libraries.places.api.net

import android.os.Handler
import android.os.Looper

class PlacesTask<T : Any> internal constructor(private val result: T?, private val exception: Exception?) {

    fun addOnSuccessListener(listener: (T) -> Unit): PlacesTask<T> {
        result?.let { value -> Handler(Looper.getMainLooper()).post { listener(value) } }
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): PlacesTask<T> {
        exception?.let { error -> Handler(Looper.getMainLooper()).post { listener(error) } }
        return this
    }
}
