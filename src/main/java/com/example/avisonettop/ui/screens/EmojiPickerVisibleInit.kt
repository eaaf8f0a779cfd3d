package com.example.avisonettop.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 表情选择器是否可见的初始状态（默认隐藏）。
 */
internal object EmojiPickerVisibleInit : Function0<MutableState<Boolean>> {
  /**
   * Starts hidden; each call returns a new, independent state holder.
   */
  override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
