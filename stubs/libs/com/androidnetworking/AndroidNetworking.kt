// Stand-in for Fast Android Networking's AndroidNetworking (com.amitshekhar.android:android-networking),
// which no registry serves: real HTTP through OkHttp on a background executor, answers on the main thread.
package com.androidnetworking

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.androidnetworking.common.ANRequest
import okhttp3.OkHttpClient
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object AndroidNetworking {

    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    internal val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "AndroidNetworking").apply { isDaemon = true }
    }

    /** Requests sent and not yet answered, so that cancelAll can reach them. */
    internal val pending: MutableSet<ANRequest> = Collections.synchronizedSet(HashSet())

    internal fun postToMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }

    /** Nothing to set up: the shared OkHttp client is made on first use. */
    @JvmStatic
    fun initialize(context: Context) {
    }

    @JvmStatic
    fun get(url: String) = ANRequest.GetRequestBuilder(url)

    @JvmStatic
    fun post(url: String) = ANRequest.PostRequestBuilder(url, "POST")

    @JvmStatic
    fun delete(url: String) = ANRequest.PostRequestBuilder(url, "DELETE")

    @JvmStatic
    fun upload(url: String) = ANRequest.MultiPartBuilder(url)

    @JvmStatic
    fun download(url: String, dirPath: String, fileName: String) = ANRequest.DownloadBuilder(url, dirPath, fileName)

    /**
     * Cancels every unanswered request, whoever sent it. Each one still gets onError, with
     * errorCode 0 and errorDetail "requestCancelledError", as the library does.
     */
    @JvmStatic
    fun cancelAll() {
        val requests = synchronized(pending) { pending.toList() }
        requests.forEach { it.cancel() }
    }
}
