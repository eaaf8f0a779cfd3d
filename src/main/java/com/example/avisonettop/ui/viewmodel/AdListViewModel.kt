/*
 * Holds the ad screens' lists as Compose state and fills each one through
 * FormViewModel.launchForm. Each call shows Loading and then ends in Idle, or in an Error built
 * from the fallback text. A refusal from the server is thrown as ServerError, so the server's own
 * words reach the screen. loadHome and search both write ads, and whichever finishes last decides
 * what is shown. deleteAd and promote set Success themselves, and launchForm keeps it because it
 * only resets a state still at Loading.
 */
package com.example.avisonettop.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.Ad
import com.example.avisonettop.data.model.CreatePromotionOrderRequest
import com.example.avisonettop.data.model.FavoriteAd
import com.example.avisonettop.data.model.GatewayCheckoutRequest
import com.example.avisonettop.data.model.HomeAdsResponse
import com.example.avisonettop.data.model.PromotionService
import com.example.avisonettop.data.model.UserAd
import com.google.gson.Gson

/** The ad lists: browse and search, favorites, and the user's own ads with their promotion. */
class AdListViewModel : FormViewModel() {
    var ads by mutableStateOf<List<Ad>>(emptyList())
        private set
    var favorites by mutableStateOf<List<FavoriteAd>>(emptyList())
        private set
    var myAds by mutableStateOf<List<UserAd>>(emptyList())
        private set
    var services by mutableStateOf<List<PromotionService>>(emptyList())
        private set
    /**
     * The screen writes query directly, and search reads it at call time. It is sent trimmed, so "
     * sofa " is searched as "sofa".
     */
    var query by mutableStateOf("")

    fun loadHome() = launchForm("No fue posible cargar los avisos") { ads = RetrofitClient.instance.getHomeAds().ads }

    /** A blank query shows the home ads again. The raw body is parsed here and closed. */
    fun search() {
        if (query.isBlank()) return loadHome()
        launchForm("No fue posible buscar") {
            // searchAds returns a raw body instead of a parsed response. The use block closes it
            // even when Gson throws, and any read or parse failure lands in launchForm's catch
            // with the fallback text.
            ads = RetrofitClient.instance.searchAds(query.trim()).use { body ->
                Gson().fromJson(body.charStream(), HomeAdsResponse::class.java).ads
            }
        }
    }

    fun loadFavorites() = launchForm("No fue posible cargar tus favoritos") { favorites = RetrofitClient.instance.getLikedAds() }

    fun loadMyAds() = launchForm("No fue posible cargar tus avisos") { myAds = RetrofitClient.instance.getMyAds() }

    fun deleteAd(idAd: Int) = launchForm("No fue posible eliminar el aviso") {
        // The id is sent as a string form field under id_ad.
        val response = RetrofitClient.instance.deleteOwnAd(mapOf("id_ad" to idAd.toString()))
        if (!response.success) throw ServerError(response.error)
        // The list is fetched again only after a confirmed delete, so a refused delete leaves
        // myAds as it was.
        myAds = RetrofitClient.instance.getMyAds()
        // Set after the reload; launchForm sees a state other than Loading and keeps this message.
        uiState = FormUiState.Success(response.message ?: "Aviso eliminado")
    }

    fun loadServices() = launchForm("No fue posible cargar los servicios") { services = RetrofitClient.instance.getPromotionServices().services }

    /** Orders the service for the ad, then opens the gateway's checkout page. */
    fun promote(context: Context, idAd: Int, idService: Int, gateway: String) = launchForm("No fue posible iniciar el pago") {
        val order = RetrofitClient.instance.createPromotionOrder(CreatePromotionOrderRequest(idAd, idService))
        val idOrder = order.idOrder
        // idOrder is copied into a local so the null check can smart-cast it. A success flag with
        // no order id counts as a refusal.
        if (!order.success || idOrder == null) throw ServerError(order.error)
        val request = GatewayCheckoutRequest(idOrder)
        // Any gateway value other than exactly "paypal" goes to the Flow checkout.
        val checkout = if (gateway == "paypal") RetrofitClient.instance.createPaypalCheckout(request) else RetrofitClient.instance.createFlowCheckout(request)
        val url = checkout.checkoutUrl
        if (!checkout.success || url.isNullOrBlank()) throw ServerError(checkout.error)
        // FLAG_ACTIVITY_NEW_TASK allows the start from a Context that may not be an Activity. The
        // Success text only prompts the user to finish the payment on the opened page.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        uiState = FormUiState.Success("Completa el pago en la ventana abierta")
    }
}
