// Stand-in for Fast Android Networking's ANRequest and its request builders, which no registry serves.
package com.androidnetworking.common

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.UploadProgressListener
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.URLConnection

/**
 * Only answers as a JSON object and downloads to a file are offered here. The library's ANRequest
 * also gives answers as strings, JSON arrays, OkHttp responses or parsed objects, and its builders
 * also take a tag, a priority and path parameters, which these builders lack.
 */
class ANRequest private constructor(
    private val method: String,
    private val url: String,
    private val headers: Map<String, String>,
    private val query: List<Pair<String, String>>,
    private val body: RequestBody?,
    private val target: File?
) {

    private var uploadListener: UploadProgressListener? = null
    @Volatile private var call: Call? = null
    @Volatile private var cancelled = false
    private var delivered = false

    /** Builder members that every kind of request has; B is the concrete builder, for chaining. */
    abstract class Builder<B : Builder<B>> internal constructor(internal val url: String) {
        internal val headers = LinkedHashMap<String, String>()
        internal val query = ArrayList<Pair<String, String>>()

        @Suppress("UNCHECKED_CAST")
        private fun self() = this as B

        fun addHeaders(key: String, value: String?): B {
            if (value != null) headers[key] = value
            return self()
        }

        fun addQueryParameter(key: String, value: String?): B {
            if (value != null) query.add(key to value)
            return self()
        }

        abstract fun build(): ANRequest
    }

    class GetRequestBuilder internal constructor(url: String) : Builder<GetRequestBuilder>(url) {
        override fun build() = ANRequest("GET", url, headers, query, null, null)
    }

    /** POST (and DELETE): a JSON body if one is given, otherwise a form of the body parameters. */
    class PostRequestBuilder internal constructor(url: String, private val method: String) :
        Builder<PostRequestBuilder>(url) {
        private var json: JSONObject? = null
        private val form = ArrayList<Pair<String, String>>()

        fun addJSONObjectBody(jsonObject: JSONObject?): PostRequestBuilder {
            json = jsonObject
            return this
        }

        fun addBodyParameter(key: String, value: String?): PostRequestBuilder {
            if (value != null) form.add(key to value)
            return this
        }

        override fun build(): ANRequest {
            val body = json?.let { RequestBody.create(JSON, it.toString()) }
                ?: FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
            return ANRequest(method, url, headers, query, body, null)
        }
    }

    /** A multipart/form-data POST, for uploads. */
    class MultiPartBuilder internal constructor(url: String) : Builder<MultiPartBuilder>(url) {
        private val parts = MultipartBody.Builder().setType(MultipartBody.FORM)

        fun addMultipartFile(key: String, file: File): MultiPartBuilder {
            val type = MediaType.parse(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            parts.addFormDataPart(key, file.name, RequestBody.create(type, file))
            return this
        }

        fun addMultipartParameter(key: String, value: String?): MultiPartBuilder {
            if (value != null) parts.addFormDataPart(key, value)
            return this
        }

        override fun build() = ANRequest("POST", url, headers, query, parts.build(), null)
    }

    /** A GET whose answer is written, as raw bytes, to dirPath/fileName. */
    class DownloadBuilder internal constructor(url: String, private val dirPath: String, private val fileName: String) :
        Builder<DownloadBuilder>(url) {
        override fun build() = ANRequest("GET", url, headers, query, null, File(dirPath, fileName))
    }

    fun setUploadProgressListener(listener: UploadProgressListener): ANRequest {
        uploadListener = listener
        return this
    }

    /**
     * HTTP 400 and above -> onError(errorCode = status, errorBody = text, "responseFromServerError");
     * an answer that is not a JSON object -> onError(0, text, "parseError"); no answer ->
     * onError(0, null, "connectionError").
     */
    fun getAsJSONObject(listener: JSONObjectRequestListener) {
        send({ response ->
            val text = response.body()?.string().orEmpty()
            try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw ANError(0, text, "parseError")
            }
        }, { listener.onResponse(it) }, { listener.onError(it) })
    }

    fun startDownload(listener: DownloadListener) {
        send({ response ->
            val file = target!!
            file.parentFile?.mkdirs()
            val sink = Okio.buffer(Okio.sink(file))
            sink.use { out -> response.body()?.let { out.writeAll(it.source()) } }
            file
        }, { listener.onDownloadComplete() }, { listener.onError(it) })
    }

    internal fun cancel() {
        cancelled = true
        call?.cancel()
    }

    /** Runs the call on the executor; read runs there too, and exactly one of the callbacks runs on the main thread. */
    private fun <T : Any> send(read: (Response) -> T, onResult: (T) -> Unit, onError: (ANError) -> Unit) {
        AndroidNetworking.pending.add(this)
        AndroidNetworking.executor.execute {
            var result: T? = null
            var error: ANError? = null
            try {
                val httpUrl = HttpUrl.get(url).newBuilder().apply { query.forEach { addQueryParameter(it.first, it.second) } }.build()
                val request = Request.Builder().url(httpUrl).method(method, body?.let { withProgress(it) })
                headers.forEach { (key, value) -> request.header(key, value) }
                val newCall = AndroidNetworking.client.newCall(request.build())
                call = newCall
                if (cancelled) newCall.cancel()
                newCall.execute().use { response ->
                    if (response.code() >= 400) {
                        error = ANError(response.code(), response.body()?.string(), "responseFromServerError")
                    } else {
                        result = read(response)
                    }
                }
            } catch (e: ANError) {
                error = e
            } catch (e: Exception) {
                error = ANError(0, null, "connectionError")
            }
            AndroidNetworking.postToMain {
                AndroidNetworking.pending.remove(this)
                if (!delivered) {
                    delivered = true
                    val value = result
                    when {
                        cancelled -> onError(ANError(0, null, "requestCancelledError"))
                        value != null -> onResult(value)
                        else -> onError(error ?: ANError(0, null, "connectionError"))
                    }
                }
            }
        }
    }

    /** Wraps the body so that the upload listener, if any, hears of every chunk written. */
    private fun withProgress(body: RequestBody): RequestBody {
        val listener = uploadListener ?: return body
        return object : RequestBody() {
            override fun contentType() = body.contentType()

            override fun contentLength() = body.contentLength()

            override fun writeTo(sink: BufferedSink) {
                val total = contentLength()
                var written = 0L
                val counting = Okio.buffer(object : ForwardingSink(sink) {
                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        written += byteCount
                        val done = written
                        AndroidNetworking.postToMain { listener.onProgress(done, total) }
                    }
                })
                body.writeTo(counting)
                counting.flush()
            }
        }
    }

    companion object {
        private val JSON = MediaType.parse("application/json; charset=utf-8")
    }
}
