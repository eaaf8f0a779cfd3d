package com.example.avisonettop

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun visitorStartsOnBrowseWithTheStandInAds() {
        launch()
        waitFor("Bicicleta de montana")
        waitFor("Avisos")
    }
}
