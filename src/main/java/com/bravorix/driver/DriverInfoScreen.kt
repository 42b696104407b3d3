package com.bravorix.driver

import androidx.compose.runtime.Composable

// PLACEHOLDER
@Composable
fun DriverInfoScreen(onBack: () -> Unit) {
}
