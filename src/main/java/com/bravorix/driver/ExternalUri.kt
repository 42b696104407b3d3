package com.bravorix.driver

import android.content.Context
import android.net.Uri

// PLACEHOLDER
fun Context.openExternalUri(uri: Uri): Boolean = false
