/*
 * Wraps HttpRequest.Builder in a DSL: the constructor block sets uri, method and timeout, whose
 * setters update the builder at once, while headers wait in a map until build() copies them on.
 */
package fenrelor.talaria.common.http

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.time.Duration

class TalariaRequest(func: TalariaRequest.() -> Unit = {}) {
    companion object {

        val httpClient = HttpClient.newBuilder()
            .build()
    }

    enum class Method {
        GET,
        POST
    }

    private val headers = hashMapOf<String, String>()
    private var httpRequestBuilder = HttpRequest.newBuilder()

    var uri = ""
        set(value) {
            field = value
            println(value)
            httpRequestBuilder = httpRequestBuilder.uri(URI.create(value))
        }
    var method = Method.GET
        set(value) {
            field = value
            // Every method is set with an empty body, so a POST configured here carries no
            // payload.
            httpRequestBuilder = httpRequestBuilder.method(field.name, HttpRequest.BodyPublishers.noBody())
        }
    var timeout: Duration = Duration.ofSeconds(10)
        set(value) {
            field = value
            httpRequestBuilder = httpRequestBuilder.timeout(value)
        }

    // Runs after the property initializers, so the setters already have a builder to update.
    init {
        func.invoke(this)
    }

    fun addHeader(key: String, value: String) = headers.put(key, value)

    fun addHeader(header: Pair<String, String>) = headers.put(header.first, header.second)

    fun build(): HttpRequest {
        headers.forEach { (key, value) -> httpRequestBuilder = httpRequestBuilder.header(key, value) }

        return httpRequestBuilder.build()
    }
}
