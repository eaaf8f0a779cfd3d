/*
 * Fills a lazy list with one RelatedAdItem for each entry in ad.related, looked up by position.
 * Tapping an item with a non-null id loads that ad's detail through the view model and scrolls the
 * page back to the top. A null id makes the tap do nothing.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import com.example.avisonettop.data.model.Ad
import com.example.avisonettop.ui.viewmodel.AdDetailViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RelatedAdsListContent(
    private val ad: Ad,
    private val viewModel: AdDetailViewModel,
    private val scope: CoroutineScope,
    private val scrollState: ScrollState
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        listScope.items(
            count = ad.related.size,
            key = null,
            contentType = { null }
        ) {
            RelatedAdItem(
                ad = ad.related[it],
                onClick = {
                    val adId = ad.related[it].id
                    if (adId != null) {
                        viewModel.getAdDetail(adId)
                        // animateScrollTo suspends, so it is launched in scope instead of being
                        // called directly from the click handler.
                        scope.launch {
                            scrollState.animateScrollTo(0)
                        }
                    }
                }
            )
        }
    }
}
