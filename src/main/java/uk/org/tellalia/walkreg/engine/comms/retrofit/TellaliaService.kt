/*
 * Declares the HTTP endpoints that Retrofit implements from annotations. Paths beginning with "/"
 * resolve against the host root of the base URL, dropping any path it has, while the route-path
 * template is relative. Methods returning Call are run by the caller; Observable ones run through
 * the RxJava adapter.
 */
package uk.org.tellalia.walkreg.engine.comms.retrofit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

import rx.Observable

import uk.org.tellalia.walkreg.engine.comms.model.register.WalkRegister
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutesResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkGroup
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkProperties
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.Walkers

interface TellaliaService {

    @GET("/services/GroupArea")
    @Headers("Content-Type: application/json")
    fun getGroups(): Call<List<WalkGroup>>

    /**
     * Each path value is URL-encoded into its segment; the body is a JSON array of Walkers
     * envelopes.
     */
    @GET("/services/GetWalkRegister_v2/{group_code}/{druuiid}/{token}/{api_token}")
    @Headers("Content-Type: application/json")
    fun getWalkers(@Path("group_code") group_code: String, @Path("druuiid") druuiid: String,
                   @Path("token") token: String, @Path("api_token") api_token: String): Call<List<Walkers>>

    @GET("/services/walkDetails_v4/{area_code}/{group_code}/{api_token}")
    @Headers("Content-Type: application/json")
    fun getWalks(@Path("area_code") area_code: String, @Path("group_code") group_code: String,
                 @Path("api_token") api_token: String): Observable<List<WalkProperties>>

    @GET("/services/RouteSummary")
    @Headers("Content-Type: application/json")
    fun getRoutes(): Observable<RoutesResponse>

    /**
     * No leading slash, so the id is appended to the route-details base path and suffixed with
     * .geojson.
     */
    @GET("{routeId}.geojson")
    fun getRoutePathDetails(@Path("routeId") routeId: String): Observable<RoutePathResponse>

    @Headers("Content-Type: application/json")
    @POST
    fun uploadWalk(@Url url: String, @Header("Authorization") token: String, @Header("x-api-key") apiKey: String, @Body walkRegister: WalkRegister): Call<Void>

    /**
     * The literal 1 segments are fixed parts of the path; only the bracketed values vary.
     */
    @POST("/services/usage_log/session/{api_token}/1/{userId}/{date}")
    fun logOnlineMapSession(@Path("api_token") token: String, @Path("userId") userId: String, @Path("date") date: String): Call<Void>

    @POST("/services/usage_log/download/{api_token}/1/{userId}/1/{routeId}/{date}")
    fun logRouteDownloaded(@Path("api_token") token: String, @Path("userId") userId: String, @Path("routeId") routeId: String, @Path("date") date: String): Call<Void>
}
