/*
 * Holds the driver info screen's fixed composable pieces as top-level lambdas, so each is built
 * once when the file's properties initialise and is then reused. Each one resolves its string
 * resource at composition time.
 */
package com.bravorix.driver

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The auto-mirrored arrow flips horizontally in right-to-left layouts, so "back" keeps pointing
 * toward the leading edge.
 */
internal val driverInfoBackIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.driver_info_back)) }
/**
 * The tint is fixed white whatever the theme, and the icon is held at 22dp instead of the default
 * icon size.
 */
internal val driverInfoRefreshIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Refresh, contentDescription = stringResource(R.string.driver_info_refresh), modifier = Modifier.size(22.dp), tint = Color.White) }
internal val driverInfoTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.driver_info_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
