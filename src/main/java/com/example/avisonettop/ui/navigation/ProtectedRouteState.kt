package com.example.avisonettop.ui.navigation

/** Where a protected route stands while and after its session check runs. */
internal enum class ProtectedRouteState { Checking, Allowed, Denied }
