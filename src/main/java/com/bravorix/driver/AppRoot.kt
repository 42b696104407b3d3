package com.bravorix.driver

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER
@Composable
fun AppRoot() {
    Text("Set up the app")
}
