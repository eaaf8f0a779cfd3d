/*
 * Declares the Retrofit contract for every HTTP call the app makes to its backend, and Retrofit
 * builds the implementation from the annotations. Each path is relative, so it resolves against
 * the base URL of whichever Retrofit instance creates this interface. Each method is a suspend
 * function, so it must be called from a coroutine. Requests take four shapes: query parameters,
 * @Body objects serialized by the registered converter, form-urlencoded fields, and multipart
 * parts for file uploads. Responses are converted into the model types, except search results,
 * which come back as a raw body.
 */
package com.example.avisonettop.data.api

import com.example.avisonettop.data.model.Ad
import com.example.avisonettop.data.model.AdImagesResponse
import com.example.avisonettop.data.model.AdVideosResponse
import com.example.avisonettop.data.model.AppPresenceRequest
import com.example.avisonettop.data.model.AppUpdateInfoResponse
import com.example.avisonettop.data.model.BlockedUsersResponse
import com.example.avisonettop.data.model.BlogCommentRequest
import com.example.avisonettop.data.model.BlogDetailResponse
import com.example.avisonettop.data.model.BlogListResponse
import com.example.avisonettop.data.model.BlogSaveResponse
import com.example.avisonettop.data.model.Category
import com.example.avisonettop.data.model.ChatMessage
import com.example.avisonettop.data.model.ChatMessagesResponse
import com.example.avisonettop.data.model.ChatThread
import com.example.avisonettop.data.model.ChatThreadMetaResponse
import com.example.avisonettop.data.model.CreatePromotionOrderRequest
import com.example.avisonettop.data.model.CreatePromotionOrderResponse
import com.example.avisonettop.data.model.DeleteAccountRequest
import com.example.avisonettop.data.model.FavoriteAd
import com.example.avisonettop.data.model.GatewayCheckoutRequest
import com.example.avisonettop.data.model.GatewayCheckoutResponse
import com.example.avisonettop.data.model.GenericResponse
import com.example.avisonettop.data.model.GoogleAuthConfigResponse
import com.example.avisonettop.data.model.GoogleLoginRequest
import com.example.avisonettop.data.model.GuestMessageRequest
import com.example.avisonettop.data.model.GuestMessageSendResponse
import com.example.avisonettop.data.model.GuestMessageThreadSummary
import com.example.avisonettop.data.model.GuestReplyRequest
import com.example.avisonettop.data.model.GuestThreadLookupRequest
import com.example.avisonettop.data.model.GuestThreadLookupResponse
import com.example.avisonettop.data.model.HomeAdsResponse
import com.example.avisonettop.data.model.LocationResponse
import com.example.avisonettop.data.model.LoginRequest
import com.example.avisonettop.data.model.LoginResponse
import com.example.avisonettop.data.model.ProfileResponse
import com.example.avisonettop.data.model.ProfileUpdateResponse
import com.example.avisonettop.data.model.ReviewCreateRequest
import com.example.avisonettop.data.model.SafetyReportRequest
import com.example.avisonettop.data.model.SecuritySettingsResponse
import com.example.avisonettop.data.model.SecuritySettingsUpdateRequest
import com.example.avisonettop.data.model.SendMessageRequest
import com.example.avisonettop.data.model.ServicesResponse
import com.example.avisonettop.data.model.StartChatResponse
import com.example.avisonettop.data.model.ToggleBlockRequest
import com.example.avisonettop.data.model.ToggleBlockResponse
import com.example.avisonettop.data.model.ToggleLikeResponse
import com.example.avisonettop.data.model.UserAd
import com.example.avisonettop.data.model.Verify2FARequest

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/**
 * Obtain an instance with Retrofit.create; the interface has no state of its own, so one instance
 * can serve every caller.
 */
interface ApiService {

    @GET("api/categories/list.php")
    suspend fun getCategories(): List<Category>

    @GET("api/public/app/update.php")
    suspend fun getAppUpdateInfo(): AppUpdateInfoResponse

    /**
     * Retrofit leaves out a query parameter whose value is null, so a call with only level and
     * countryId sends just level and id_country.
     */
    @GET("api/locations/options.php")
    suspend fun getLocationOptions(
        @Query("level") level: String,
        @Query("id_country") countryId: Int? = null,
        @Query("id_region") regionId: Int? = null,
        @Query("id_city") cityId: Int? = null
    ): LocationResponse

    /**
     * Reads an ad through the public path with an id parameter, while getOwnAd reads through the
     * user path with id_ad; both parse into the same Ad model.
     */
    @GET("api/public/ads/get.php")
    suspend fun getAdDetail(@Query("id") adId: String): Ad

    @GET("api/user/ads/images.php")
    suspend fun getAdImages(@Query("id_ad") adId: String): AdImagesResponse

    @GET("api/user/ads/videos.php")
    suspend fun getAdVideos(@Query("id_ad") adId: String): AdVideosResponse

    /**
     * The Kotlin default is filled in before Retrofit sees the call, so limit=20 is always sent
     * unless the caller passes another value.
     */
    @GET("api/public/blog/list.php")
    suspend fun getBlogPosts(@Query("limit") limit: Int = 20): BlogListResponse

    /**
     * Both parameters are optional; if both are null, the request goes out with no query string,
     * so the caller should supply a slug or an id.
     */
    @GET("api/public/blog/get.php")
    suspend fun getBlogPost(
        @Query("slug") slug: String? = null,
        @Query("id_post") idPost: Int? = null
    ): BlogDetailResponse

    @POST("api/reviews/create.php")
    suspend fun createReview(
        @Body request: ReviewCreateRequest
    ): GenericResponse

    @GET("api/public/ads/home.php")
    suspend fun getHomeAds(): HomeAdsResponse

    /**
     * Returns the unparsed body, so the caller must read and parse it itself and close it;
     * string() both reads and closes it.
     */
    @GET("api/public/ads/search.php")
    suspend fun searchAds(
        @Query("q") query: String
    ): ResponseBody

    /**
     * Sends an empty POST with no parameters, so the request carries only what the HTTP client
     * itself attaches.
     */
    @POST("api/auth/auto_login.php")
    suspend fun autoLogin(): LoginResponse

    @POST("api/auth/login.php")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @GET("api/public/auth/google_config.php")
    suspend fun getGoogleAuthConfig(): GoogleAuthConfigResponse

    @POST("api/auth/google_mobile_login.php")
    suspend fun loginWithGoogle(@Body request: GoogleLoginRequest): LoginResponse

    /**
     * Returns the same LoginResponse as login, so callers can handle a completed second factor the
     * same way as a direct login.
     */
    @POST("api/auth/verify_2fa.php")
    suspend fun verify2FA(@Body request: Verify2FARequest): LoginResponse

    /**
     * Sent form-urlencoded as a single email field rather than as a JSON body.
     */
    @FormUrlEncoded
    @POST("api/auth/forgot_password.php")
    suspend fun forgotPassword(@Field("email") email: String): GenericResponse

    @POST("api/auth/logout.php")
    suspend fun logout(): GenericResponse

    @GET("api/users/get.php")
    suspend fun getProfile(): ProfileResponse

    @GET("api/user/guest_messages/list.php")
    suspend fun getGuestMessageThreads(): List<GuestMessageThreadSummary>

    /**
     * Loads a thread by numeric id, while lookupGuestMessageThread finds one from a request body;
     * both return GuestThreadLookupResponse.
     */
    @GET("api/user/guest_messages/thread.php")
    suspend fun getGuestMessageThread(@Query("thread_id") threadId: Int): GuestThreadLookupResponse

    @POST("api/user/guest_messages/lookup.php")
    suspend fun lookupGuestMessageThread(@Body request: GuestThreadLookupRequest): GuestThreadLookupResponse

    @POST("api/user/guest_messages/send.php")
    suspend fun sendGuestMessage(@Body request: GuestMessageRequest): GuestMessageSendResponse

    @POST("api/user/guest_messages/reply.php")
    suspend fun sendGuestMessageReply(@Body request: GuestReplyRequest): GuestMessageSendResponse

    /**
     * Both passwords travel as form fields in the POST body, not in the URL.
     */
    @FormUrlEncoded
    @POST("api/user/security/change_password.php")
    suspend fun changePassword(
        @Field("current_password") currentPassword: String,
        @Field("new_password") newPassword: String
    ): GenericResponse

    @GET("api/user/security/get.php")
    suspend fun getSecuritySettings(): SecuritySettingsResponse

    @POST("api/user/security/update.php")
    suspend fun updateSecuritySettings(@Body request: SecuritySettingsUpdateRequest): SecuritySettingsResponse

    @POST("api/user/safety/report.php")
    suspend fun submitSafetyReport(@Body request: SafetyReportRequest): GenericResponse

    @GET("api/user/safety/list_blocks.php")
    suspend fun getBlockedUsers(): BlockedUsersResponse

    @POST("api/user/safety/block_user.php")
    suspend fun toggleUserBlock(@Body request: ToggleBlockRequest): ToggleBlockResponse

    /**
     * Start and stop take the same request type, so a caller can build one AppPresenceRequest and
     * send it to both endpoints.
     */
    @POST("api/user/activity/start.php")
    suspend fun startAppPresence(@Body request: AppPresenceRequest): GenericResponse

    @POST("api/user/activity/stop.php")
    suspend fun stopAppPresence(@Body request: AppPresenceRequest): GenericResponse

    @Multipart
    @POST("api/users/update.php")
    suspend fun updateProfile(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part avatar: MultipartBody.Part? = null
    ): ProfileUpdateResponse

    /**
     * Each map entry becomes one form field; the String value type rules out null values.
     */
    @FormUrlEncoded
    @POST("api/auth/register.php")
    suspend fun register(@FieldMap fields: Map<String, String>): GenericResponse

    @GET("api/user/ads/list.php")
    suspend fun getMyAds(): List<UserAd>

    @GET("api/user/ads/get.php")
    suspend fun getOwnAd(@Query("id_ad") adId: String): Ad

    /**
     * Sends the ad id as a form field; the response type names the call a toggle, so a repeat call
     * on the same ad goes to the same endpoint.
     */
    @FormUrlEncoded
    @POST("api/ads/toggle_like.php")
    suspend fun toggleLike(@Field("id_ad") adId: String): ToggleLikeResponse

    @GET("api/user/ads/liked.php")
    suspend fun getLikedAds(): List<FavoriteAd>

    @GET("api/user/blog/list.php")
    suspend fun getMyBlogPosts(): BlogListResponse

    @GET("api/user/blog/get.php")
    suspend fun getMyBlogPost(@Query("id_post") idPost: Int): BlogDetailResponse

    /**
     * With the default empty list no image parts are added, so a post can be saved with text
     * fields alone.
     */
    @Multipart
    @POST("api/user/blog/save.php")
    suspend fun saveBlogPost(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part images: List<MultipartBody.Part> = emptyList()
    ): BlogSaveResponse

    @POST("api/user/blog/comment.php")
    suspend fun saveBlogComment(
        @Body request: BlogCommentRequest
    ): GenericResponse

    /**
     * The map is serialized as a JSON object, so the caller picks the key that names the post.
     */
    @POST("api/user/blog/delete.php")
    suspend fun deleteBlogPost(
        @Body request: Map<String, Int>
    ): GenericResponse

    @GET("api/admin/services/list.php")
    suspend fun getPromotionServices(): ServicesResponse

    @POST("api/admin/orders/activate.php")
    suspend fun createPromotionOrder(
        @Body request: CreatePromotionOrderRequest
    ): CreatePromotionOrderResponse

    @GET("api/chat/list_threads.php")
    suspend fun getChatThreads(): List<ChatThread>

    @GET("api/chat/thread_meta.php")
    suspend fun getChatThreadMeta(@Query("thread") threadId: Int): ChatThreadMetaResponse

    /**
     * When limit is not passed, 50 is sent.
     */
    @GET("api/chat/get_messages.php")
    suspend fun getChatMessages(
        @Query("thread") threadId: Int,
        @Query("limit") limit: Int = 50
    ): ChatMessagesResponse

    @POST("api/chat/send.php")
    suspend fun sendChatMessage(@Body request: SendMessageRequest): GenericResponse

    /**
     * The newest id the caller holds goes in the last parameter, and the reply is a bare list of
     * ChatMessage rather than the wrapper that getChatMessages returns.
     */
    @GET("api/chat/get_new_messages.php")
    suspend fun getNewChatMessages(
        @Query("thread") threadId: Int,
        @Query("last") afterId: Int
    ): List<ChatMessage>

    @Multipart
    @POST("api/chat/send_media.php")
    suspend fun sendChatMedia(
        @Part("thread_id") threadId: RequestBody,
        @Part media: MultipartBody.Part
    ): GenericResponse

    /**
     * Ad ids are Int here but String in most other ad calls, so callers convert before calling.
     */
    @FormUrlEncoded
    @POST("api/chat/start.php")
    suspend fun startChatByAd(@Field("id_ad") adId: Int): StartChatResponse

    @FormUrlEncoded
    @POST("api/chat/start_user.php")
    suspend fun startChatByUser(@Field("id_user") userId: Int): StartChatResponse

    @FormUrlEncoded
    @POST("api/user/ads/create.php")
    suspend fun createAd(
        @FieldMap fields: Map<String, String>,
        @Field("cf_caracteristicas[]") features: List<String>,
        @Field("cf_lugar_atencion[]") serviceLocations: List<String>
    ): GenericResponse

    /**
     * The ad id travels as its own part, so the ad must already have an id before images are
     * uploaded; videos follow the same rule.
     */
    @Multipart
    @POST("api/user/ads/upload_images.php")
    suspend fun uploadImages(
        @Part("id_ad") adId: RequestBody,
        @Part images: List<MultipartBody.Part>
    ): GenericResponse

    @Multipart
    @POST("api/user/ads/upload_videos.php")
    suspend fun uploadVideos(
        @Part("id_ad") adId: RequestBody,
        @Part videos: List<MultipartBody.Part>
    ): GenericResponse

    /**
     * Both payment gateways share one request and response type, so only the endpoint differs
     * between them.
     */
    @POST("api/payments/flow/create_checkout.php")
    suspend fun createFlowCheckout(
        @Body request: GatewayCheckoutRequest
    ): GatewayCheckoutResponse

    @POST("api/payments/paypal/create_checkout.php")
    suspend fun createPaypalCheckout(
        @Body request: GatewayCheckoutRequest
    ): GatewayCheckoutResponse

    /**
     * This call takes no separate id argument, so the fields map must carry whatever identifies
     * the ad being edited.
     */
    @FormUrlEncoded
    @POST("api/user/ads/update.php")
    suspend fun updateAd(
        @FieldMap fields: Map<String, String>,
        @Field("cf_caracteristicas[]") features: List<String>,
        @Field("cf_lugar_atencion[]") serviceLocations: List<String>
    ): GenericResponse

    /**
     * Ad, image and video deletion send a JSON object built from a string map, with keys chosen by
     * the caller.
     */
    @POST("api/user/ads/delete.php")
    suspend fun deleteOwnAd(@Body request: Map<String, String>): GenericResponse

    @POST("api/user/ads/delete_image.php")
    suspend fun deleteAdImage(@Body request: Map<String, String>): GenericResponse

    @POST("api/user/ads/delete_video.php")
    suspend fun deleteAdVideo(@Body request: Map<String, String>): GenericResponse

    @POST("api/users/delete_account.php")
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): GenericResponse

    /**
     * Sends a POST with no body; the only input the server gets is what the HTTP client attaches.
     */
    @POST("api/users/delete_profile_image.php")
    suspend fun deleteProfileImage(): GenericResponse
}
