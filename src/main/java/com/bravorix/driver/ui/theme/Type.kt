/*
 * Builds the app Typography by taking each Material 3 default text style and replacing only its
 * font family with IranSans, so sizes, weights and spacing stay unchanged. Five font weights are
 * mapped onto two font files.
 */
package com.bravorix.driver.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.bravorix.driver.R

/**
 * Normal and Medium both load the regular file, while SemiBold, Bold and ExtraBold load the bold
 * file. A style asking for Medium therefore gets the regular face, and one asking for ExtraBold
 * gets the bold face.
 */
val IranSans = FontFamily(
    Font(R.font.iransans_regular, FontWeight.Normal),
    Font(R.font.iransans_regular, FontWeight.Medium),
    Font(R.font.iransans_bold, FontWeight.SemiBold),
    Font(R.font.iransans_bold, FontWeight.Bold),
    Font(R.font.iransans_bold, FontWeight.ExtraBold)
)

/**
 * These are the unmodified Material 3 defaults that supply the size, line height and spacing for
 * each style below.
 */
private val defaultTypography = Typography()

val Typography = Typography(
    displayLarge = defaultTypography.displayLarge.withIranSans(),
    displayMedium = defaultTypography.displayMedium.withIranSans(),
    displaySmall = defaultTypography.displaySmall.withIranSans(),
    headlineLarge = defaultTypography.headlineLarge.withIranSans(),
    headlineMedium = defaultTypography.headlineMedium.withIranSans(),
    headlineSmall = defaultTypography.headlineSmall.withIranSans(),
    titleLarge = defaultTypography.titleLarge.withIranSans(),
    titleMedium = defaultTypography.titleMedium.withIranSans(),
    titleSmall = defaultTypography.titleSmall.withIranSans(),
    bodyLarge = defaultTypography.bodyLarge.withIranSans(),
    bodyMedium = defaultTypography.bodyMedium.withIranSans(),
    bodySmall = defaultTypography.bodySmall.withIranSans(),
    labelLarge = defaultTypography.labelLarge.withIranSans(),
    labelMedium = defaultTypography.labelMedium.withIranSans(),
    labelSmall = defaultTypography.labelSmall.withIranSans()
)

/**
 * copy keeps every other property of the style, including its fontWeight, and that weight then
 * selects a face from IranSans.
 */
private fun TextStyle.withIranSans(): TextStyle = copy(fontFamily = IranSans)
