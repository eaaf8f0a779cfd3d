/*
 * Each call returns a new MutableState holding false, so the emoji picker starts hidden.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * The emoji picker's starting visibility: hidden.
 */
internal object EmojiPickerVisibleInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
