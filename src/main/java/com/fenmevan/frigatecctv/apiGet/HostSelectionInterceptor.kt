/*
 * Rewrites every outgoing request to the scheme, host and port currently stored in MainApp.prefs
 * and adds an Authorization header. It also turns any exception thrown while building or sending
 * the request into a synthetic response instead of letting it propagate. Because prefs are read on
 * each request, changed server settings take effect on the next call without rebuilding the
 * client.
 */
package com.fenmevan.frigatecctv.apiGet

import com.fenmevan.frigatecctv.MainApp
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http2.ConnectionShutdownException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class HostSelectionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request: Request = chain.request()

        try {
            var credential = ""
            // When HTTP auth is off, the header below is still set, with an empty value.
            if (MainApp.prefs.httpAuth()) {
                //add basic auth
                credential = Credentials.basic(
                    MainApp.prefs.username(),
                    MainApp.prefs.password()
                )
            }
            // Only scheme, port and host are replaced, so the path and query built by Retrofit are
            // kept. A null port makes the !! throw, which lands in the catch and yields the 408
            // response.
            val newUrl = request.url.newBuilder().scheme(MainApp.prefs.scheme())
                .port(MainApp.prefs.port()!!)
                .host(MainApp.prefs.address()).build()

            request =
                request.newBuilder().url(newUrl).header(
                    "Authorization",
                    credential
                ).build()


            return chain.proceed(request)


        } catch (e: Exception) {


            var message = ""
            // The three network-specific cases must come before IOException because they are its
            // subclasses; placed after it they would never match.
            when (e) {
                is SocketTimeoutException -> message = "Socket Timeout"
                is UnknownHostException -> message =
                    "Unable to make a connection. Please check your internet"
                is ConnectionShutdownException -> message =
                    "Connection shutdown. Please check your internet"
                is IOException -> message = "Server is unreachable, please try again later."
                is IllegalStateException -> message = e.message.toString()
                else -> {
                    message = e.message.toString()
                }
            }


            // Every failure is reported as code 408, with the chosen message as status text and
            // the exception's toString as a plain-text body. Callers therefore see an ordinary
            // unsuccessful Response rather than an exception.
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(408)
                .message(message)
                .body(e.toString().toResponseBody("text/plain".toMediaType()))
                .build()
        }

    }
}
