/*
 * Builds two Retrofit clients and exposes RxJava calls over them. setup() reads base URLs from the
 * engine's remote config. It then creates the main client, with timeouts, debug-only logging and
 * TLS 1.2 on API 16 to 19, and a second client that signs route-geometry requests with HTTP digest
 * auth. setup() must run before any service is touched: both Retrofit instances and
 * routePathService are lateinit, and tellaliaService is created lazily from retrofit.
 */
package uk.org.tellalia.walkreg.engine.comms.retrofit

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator

import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.schedulers.Schedulers

import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutesResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkProperties

class ServiceManager(val context: Context) {

    /**
     * Assigned only in setup(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var retrofit: Retrofit
    /**
     * Created on first access from whatever retrofit holds at that moment, then kept. A later
     * setup() builds a new retrofit, but this service stays bound to the first one.
     */
    val tellaliaService: TellaliaService by lazy {
        retrofit.create(TellaliaService::class.java)
    }

    lateinit var routePathService: TellaliaService
    lateinit var routesPathRetrofit: Retrofit

    fun setup() {
        // log full request and response bodies in debuggable builds only, keeping credential
        // headers out of the log
        val interceptor = HttpLoggingInterceptor()
        // BODY logs full request and response bodies. As a network interceptor it logs headers as
        // actually sent, with these two masked. Release builds log nothing.
        interceptor.level = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        interceptor.redactHeader("Authorization")
        interceptor.redactHeader("x-api-key")

        var httpClient = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(interceptor)

        // API 16 to 19 can speak TLS 1.2 but do not enable it by default, so only those builds get
        // the patched socket factory; enableTls12OnPreLollipop repeats the same range check.
        httpClient = if(Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT && Build.VERSION_CODES.KITKAT >= Build.VERSION.SDK_INT) {
            enableTls12OnPreLollipop(httpClient)
        } else {
            httpClient
        }

        val engine = Engine.getInstance()
        val remoteDataController = engine.remoteDataController
        val apiUrlParameter = remoteDataController.getRemoteConfigParameter("api_base_url")
        retrofit = Retrofit.Builder()
                .baseUrl(apiUrlParameter)
                .client(httpClient.build())
                // Android's default, named so that callbacks reach the main thread also where
                // Retrofit can't tell it runs on Android (a plain JVM under Robolectric).
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()


        // Setup digest auth for route path
        val authenticator = DigestAuthenticator(Credentials("YOUR_USERNAME", "YOUR_PASSWORD"))

        // Shared by the decorator and the interceptor. Once a digest challenge has been answered
        // for a host, the interceptor reuses the cached authenticator to sign later requests up
        // front instead of waiting for another 401.
        val authCache = ConcurrentHashMap<String, CachingAuthenticator>()

        // This client has none of the main client's logging, 60-second timeouts or TLS 1.2 patch,
        // so OkHttp defaults apply to route-path requests.
        val builderWithDigestAuth = OkHttpClient.Builder()
                .authenticator(CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(AuthenticationCacheInterceptor(authCache))

        // Retrofit rejects a base URL whose path lacks a trailing slash, and the slash lets the
        // relative "{routeId}.geojson" append to it: a value ending in /routes with route 42
        // resolves to .../routes/42.geojson.
        val routeDetailsBaseUrl = remoteDataController.getRemoteConfigParameter("route_details_url") + "/"

        routesPathRetrofit = Retrofit.Builder()
                .baseUrl(routeDetailsBaseUrl)
                .client(builderWithDigestAuth.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()

        routePathService = routesPathRetrofit.create(TellaliaService::class.java)
    }

    /**
     * Returns the same builder it was given. The builder is changed only when the SDK is in range
     * and the platform yields exactly one X509 trust manager; any exception is logged through
     * logCrash instead of being thrown.
     */
    private fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.KITKAT) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                sc.init(null, null, null)

                val trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore loads the system's default trusted CAs; OkHttp needs this X509
                // trust manager alongside the socket factory.
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers = trustManagerFactory.trustManagers
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                    Log.d(TAG, "Unexpected default trust managers:" + Arrays.toString(trustManagers))
                } else {
                    val trustManager = trustManagers[0] as X509TrustManager
                    client.sslSocketFactory(TLSSocketFactory(sc.socketFactory), trustManager)

                    // Specs are tried in list order: MODERN_TLS narrowed to TLS 1.2, then
                    // COMPATIBLE_TLS, then CLEARTEXT so plain http URLs stay allowed.
                    val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build()

                    val specs = ArrayList<ConnectionSpec>()
                    specs.add(cs)
                    specs.add(ConnectionSpec.COMPATIBLE_TLS)
                    specs.add(ConnectionSpec.CLEARTEXT)

                    client.connectionSpecs(specs)
                }
            } catch (exc: Exception) {
                WalkLeadersApplication.logCrash(TAG, "enableTls12OnPreLollipop: Error while setting TLS 1.2; Stack Trace -> ${Log.getStackTraceString(exc)}")
            }

        }
        return client
    }

    /**
     * subscribeOn starts a new thread for every subscription, and each subscription makes its own
     * request. Results arrive on that thread unless the caller adds observeOn.
     */
    fun getWalks(area_code: String, group_code: String, api_token: String): Observable<List<WalkProperties>> {
        return tellaliaService.getWalks(area_code, group_code, api_token).subscribeOn(Schedulers.newThread())
    }

    fun getRoutes(): Observable<RoutesResponse> {
        return tellaliaService.getRoutes().subscribeOn(Schedulers.newThread())
    }

    /**
     * Goes through the digest-auth client built in setup(), not the main one.
     */
    fun getPathRoute(routeId: String): Observable<RoutePathResponse> {
        return routePathService.getRoutePathDetails(routeId).subscribeOn(Schedulers.newThread())
    }

    /**
     * Fully qualified class name, used as the tag for log and crash messages.
     */
    private val TAG = ServiceManager::class.java.name
}
