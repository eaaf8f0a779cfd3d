/*
 * Location picker state shared by forms that extend this class. Each onXSelected sets its level
 * and clears every deeper selection and list at once. It then launches a fetch for the next level,
 * using the ids chosen above. restoreLocation rebuilds the cascade from stored ids, and
 * locationFields turns the current choices into form fields. A failed fetch yields an empty list,
 * not an error.
 */
package com.example.avisonettop.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.LocationOption
import kotlinx.coroutines.launch

/**
 * Country > region > city > district: each list is loaded once the level above it is chosen, and a
 * new choice clears the levels below it.
 */
abstract class LocationViewModel : ViewModel() {
    var countries by mutableStateOf<List<LocationOption>>(emptyList())
        protected set
    var regions by mutableStateOf<List<LocationOption>>(emptyList())
        protected set
    var cities by mutableStateOf<List<LocationOption>>(emptyList())
        protected set
    var districts by mutableStateOf<List<LocationOption>>(emptyList())
        protected set
    var selectedCountry by mutableStateOf<LocationOption?>(null)
        protected set
    var selectedRegion by mutableStateOf<LocationOption?>(null)
        protected set
    var selectedCity by mutableStateOf<LocationOption?>(null)
        protected set
    /**
     * No onDistrictSelected exists, so the screen sets this directly; no further list depends on
     * it.
     */
    var selectedDistrict by mutableStateOf<LocationOption?>(null)

    fun onCountrySelected(option: LocationOption) {
        selectedCountry = option
        selectedRegion = null
        selectedCity = null
        selectedDistrict = null
        regions = emptyList()
        cities = emptyList()
        districts = emptyList()
        // The lower lists are emptied before the fetch starts, so old regions never show while new
        // ones load. Two quick selections launch two fetches, and the last one to finish wins.
        viewModelScope.launch { regions = options("region", option.id) }
    }

    fun onRegionSelected(option: LocationOption) {
        selectedRegion = option
        selectedCity = null
        selectedDistrict = null
        cities = emptyList()
        districts = emptyList()
        // The country id comes from the current selection, so this expects onCountrySelected to
        // have run; if it has not, null is sent.
        viewModelScope.launch { cities = options("city", selectedCountry?.id, option.id) }
    }

    fun onCitySelected(option: LocationOption) {
        selectedCity = option
        selectedDistrict = null
        districts = emptyList()
        viewModelScope.launch { districts = options("district", selectedCountry?.id, selectedRegion?.id, option.id) }
    }

    /** Loads each list down to the stored choices; it stops at the first one that is not found. */
    protected suspend fun restoreLocation(countryId: Int?, regionId: Int?, cityId: Int?, districtId: Int?) {
        countries = options("country")
        // The elvis return leaves every deeper list and selection untouched when an id has no
        // match. For example, a null countryId stops right after countries is loaded.
        selectedCountry = countries.firstOrNull { it.id == countryId } ?: return
        regions = options("region", countryId)
        selectedRegion = regions.firstOrNull { it.id == regionId } ?: return
        cities = options("city", countryId, regionId)
        selectedCity = cities.firstOrNull { it.id == cityId } ?: return
        districts = options("district", countryId, regionId, cityId)
        // The last level has no return: an unmatched districtId just leaves selectedDistrict null.
        selectedDistrict = districts.firstOrNull { it.id == districtId }
    }

    /** The chosen levels as the form fields the server reads. */
    protected fun locationFields(): Map<String, String> = listOf(
        "id_country" to selectedCountry, "id_region" to selectedRegion, "id_city" to selectedCity, "id_district" to selectedDistrict
    ).mapNotNull { (key, option) -> option?.let { key to it.id.toString() } }.toMap()

    /**
     * Every level goes through this one request, with unused parent ids left null. Any exception
     * becomes an empty list, so the screen cannot tell a failure from a level with no options.
     */
    private suspend fun options(level: String, countryId: Int? = null, regionId: Int? = null, cityId: Int? = null) = try {
        RetrofitClient.instance.getLocationOptions(level, countryId, regionId, cityId).data
    } catch (_: Exception) {
        emptyList()
    }
}
