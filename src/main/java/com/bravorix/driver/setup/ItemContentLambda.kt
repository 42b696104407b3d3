/*
 * Renders one row of a lazy list over items by index. It first decides whether the row can be
 * skipped. If not, it builds three click callbacks for that row's SetupStepCard, each cached in
 * the composer's remembered slots and rebuilt only when the inputs it is compared on change. The
 * info callback writes the item into infoItem, the action callback goes through
 * setupChecklistContentHandleAction, and the confirm callback goes through
 * setupChecklistContentHandleConfirm. Remembered slots are read by position, so the three remember
 * blocks must stay in the same order on every recomposition.
 */
package com.bravorix.driver.setup

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Content of one checklist row: remembers the row's callbacks and renders its SetupStepCard.
internal class ItemContentLambda(
    private val items: List<SetupItem>,
    private val currentStepId: SetupItemId?,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val infoItem: MutableState<SetupItem?>,
    private val requestStartedAt: MutableLongState,
    private val refreshKey: MutableIntState
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // dirty starts from the caller's flags and gains bits for any parameter whose change state
        // the caller left unknown.
        var dirty = changed
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // When the bits in mask 6 are clear, the composer compares scope itself and records 4 if
        // it changed or 2 if not; index follows the same pattern below with mask 48 and values 32
        // or 16.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // shouldExecute gets whether the masked flags differ from 146, plus the low flag bit; when
        // it declines, skipToGroupEnd keeps the row's previous output.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // index comes from the lazy list and must lie within items, or this read throws.
            val item = items[index]
            composer.startReplaceGroup(-1015449454)
            sourceInformation(composer, "CN(index,item)*302@12827L19,303@12879L22,304@12935L23,298@12643L334:SetupChecklistScreen.kt#ob1ojy")
            // Step numbers are one-based, so index 0 shows as step 1.
            val stepNumber = index + 1
            val isCurrent = item.id == currentStepId
            sourceInformationMarkerStart(composer, -1002582186, "CC(remember):SetupChecklistScreen.kt#9igjgp")
            // The info callback captures only item and infoItem, and only item is compared, so it
            // is rebuilt on a new item or when the slot is still empty.
            val infoChanged = composer.changed(item)
            var onInfo = composer.rememberedValue()
            if (infoChanged || onInfo === Composer.Empty) {
                onInfo = ShowInfoAction(item, infoItem)
                composer.updateRememberedValue(onInfo)
            }
            @Suppress("UNCHECKED_CAST")
            val onInfoClick = onInfo as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1002580519, "CC(remember):SetupChecklistScreen.kt#9igjgp")
            // The action callback is rebuilt when context, the launcher instance or the item
            // changes; the state holders are not compared, so the cached callback keeps the
            // holders it captured first.
            val actionChanged = composer.changedInstance(context) or composer.changedInstance(permissionLauncher) or (
                composer.changed(item)
            )
            var onAction = composer.rememberedValue()
            if (actionChanged || onAction === Composer.Empty) {
                onAction = PermissionRequestAction(item, permissionLauncher, context, requestStartedAt, refreshKey, infoItem)
                composer.updateRememberedValue(onAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onActionClick = onAction as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1002578726, "CC(remember):SetupChecklistScreen.kt#9igjgp")
            // Confirm is compared on context and item only, while refreshKey is captured as it was
            // when the callback was built.
            val confirmChanged = composer.changedInstance(context) or (
                composer.changed(item)
            )
            var onConfirm = composer.rememberedValue()
            if (confirmChanged || onConfirm === Composer.Empty) {
                onConfirm = ConfirmAction(item, context, refreshKey)
                composer.updateRememberedValue(onConfirm)
            }
            @Suppress("UNCHECKED_CAST")
            val onConfirmClick = onConfirm as () -> Unit
            sourceInformationMarkerEnd(composer)
            SetupStepCard(stepNumber, item, isCurrent, onInfoClick, onActionClick, onConfirmClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
