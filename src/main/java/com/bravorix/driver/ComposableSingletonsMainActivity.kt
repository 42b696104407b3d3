/*
 * Holds the main activity's fixed composable pieces as top-level lambdas. These are dialog texts
 * for disabled location and an inactive account, the themed app root, the driver panel, and the
 * info button face. Each lambda is created once when the file initialises, and text is looked up
 * from resources only when the lambda is composed.
 */
package com.bravorix.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bravorix.driver.ui.theme.BravoRixCoTheme

internal val locationDisabledTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.location_disabled_title)) }
internal val locationDisabledStartMessage: @Composable () -> Unit = { Text(text = stringResource(R.string.location_disabled_start_message)) }
/**
 * The RowScope receiver lets this and the next three labels be passed straight to slots whose
 * content lambda runs inside a Row, such as button content.
 */
internal val locationDisabledDismissLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.location_disabled_dismiss)) }
internal val locationDisabledOpenSettingsLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.location_disabled_open_settings)) }
internal val accountInactiveLogoutLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.account_inactive_logout)) }
internal val accountInactiveRetryLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.account_inactive_retry)) }
/**
 * The lambda reads appRootContent only when it is composed, not when this property is initialised.
 * Declaring appRootContent on the next line is therefore not a problem for initialisation order.
 */
internal val themedAppContent: @Composable () -> Unit = { BravoRixCoTheme(content = appRootContent) }
internal val appRootContent: @Composable () -> Unit = { AppRoot() }
internal val driverPanelContent: @Composable () -> Unit = { DriverPanelContent() }
/**
 * Stacks an icon over a label, centred in whatever space the caller gives it. Both use
 * onPrimaryContainer, the theme's content colour for primaryContainer surfaces.
 */
internal val driverInfoButtonContent: @Composable () -> Unit = { Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
  Icon(imageVector = Icons.Filled.Info, contentDescription = stringResource(R.string.driver_info_open), modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
  // Keeps a 2dp gap between the 24dp icon and the label text.
  Spacer(Modifier.height(2.dp))
  Text(text = stringResource(R.string.trip_control_info_label), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
} }
