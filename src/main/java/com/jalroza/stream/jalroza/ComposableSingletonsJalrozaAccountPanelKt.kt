/*
 * Holds thirteen composable lambdas. Each one is built once as a property of this object and
 * reused wherever it is referenced, so the same instance comes back on every composition. Each
 * lambda draws a single Material 3 Text with a fixed English label. The eleven typed Function3
 * take a RowScope they ignore, so they fit row-content slots; the two typed Function2 take only
 * the composer and the change flags. Every body runs in the same order: record source information,
 * ask shouldExecute whether to run, draw the Text between optional trace events, and otherwise
 * skip to the end of the group.
 */
package com.jalroza.stream.jalroza

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * UNCHECKED_CAST silences the warning on the cast at the end of each property, where the result of
 * composableLambdaInstance is narrowed to a plain Function2 or Function3 type.
 */
@Suppress("ktlint", "UNCHECKED_CAST")
object `ComposableSingletons$JalrozaAccountPanelKt` {
  /**
   * The integer passed to composableLambdaInstance is the group key for this lambda, and
   * traceEventStart reuses it. The false argument is the tracked flag, so the instance is not set
   * up to follow later block replacements; this block is fixed and captures nothing.
   */
  internal val `lambda$851913782`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(851913782, false) { composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C639@31225L15:JalrozaAccountPanel.kt#ky0d3h")
      // With only the force bit and one flag pair to check, the mask is 0x3. If changed is 0x2,
      // the masked value equals 0x2, so the first argument is false and the composer may skip. If
      // changed is 0x0 or 0x3, the first argument is true; changed and 0x1 passes the force bit on
      // as the second argument.
      if (composer.shouldExecute(changed and 0x3 != 0x2,
          changed and 0x1)) {
        // Tracing calls cost something, so both the start and end events are guarded by the same
        // check. That keeps every start paired with an end within one run.
        if (isTraceInProgress()) {
          traceEventStart(851913782, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$851913782.<anonymous> (JalrozaAccountPanel.kt:639)")
        }
        // Text with only a text argument falls back to the current theme's style and color.
        Text(text="Devices")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        // On a skip, the composer moves past this group and keeps whatever the Text emitted last
        // time. Dropping this call would leave the group's slots unconsumed.
        composer.skipToGroupEnd()
      }
    } as Function2<Composer, Int, Unit>

  /**
   * The RowScope parameter is unnamed because the Text does not use any row modifiers. The lambda
   * has this shape only so it fits a slot typed as RowScope content.
   */
  internal val `lambda$-195904422`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-195904422, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C533@25170L15:JalrozaAccountPanel.kt#ky0d3h")
      // With the extra scope parameter the mask widens to 0x11. For example, changed 0x10 masks to
      // 0x10, so the first argument is false and skipping is allowed. Changed 0x11 masks to 0x11,
      // which is not 0x10, so the first argument is true and the force bit 0x1 is passed through.
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(-195904422, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$-195904422.<anonymous> (JalrozaAccountPanel.kt:533)")
        }
        // The Upgrade label follows the same skip and trace pattern as every other lambda here;
        // only the key and the text differ.
        Text(text="Upgrade")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-712685512`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-712685512, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C460@20866L15:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(-712685512, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$-712685512.<anonymous> (JalrozaAccountPanel.kt:460)")
        }
        // The Refresh label is a separate singleton with its own key, even though it shares the
        // body pattern.
        Text(text="Refresh")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1407295850`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1407295850, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C465@21159L25:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(-1407295850, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$-1407295850.<anonymous> (JalrozaAccountPanel.kt:465)")
        }
        // The Check for updates label uses the same 0x11 mask check as the other row-scoped
        // lambdas.
        Text(text="Check for updates")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1000046933`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1000046933, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C459@20744L25:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(-1000046933, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$-1000046933.<anonymous> (JalrozaAccountPanel.kt:459)")
        }
        // The Log in or sign up label.
        Text(text="Log in or sign up")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  /**
   * This is the second of the two lambdas without a RowScope, so it uses the narrower 0x3 mask
   * like the Devices lambda.
   */
  internal val `lambda$-150036377`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-150036377, false) { composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C203@8963L14:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x3 != 0x2,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(-150036377, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$-150036377.<anonymous> (JalrozaAccountPanel.kt:203)")
        }
        // The Badges label.
        Text(text="Badges")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function2<Composer, Int, Unit>

  /**
   * The first Done label. A second Done lambda further down has its own key, so the two are
   * separate instances and separate groups.
   */
  internal val `lambda$1863303200`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1863303200, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C245@11752L12:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(1863303200, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$1863303200.<anonymous> (JalrozaAccountPanel.kt:245)")
        }
        Text(text="Done")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-583099926`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-583099926, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C630@30987L11,630@30942L63:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(-583099926, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$-583099926.<anonymous> (JalrozaAccountPanel.kt:630)")
        }
        // The error color is read from MaterialTheme at the moment the lambda runs. It therefore
        // follows whatever color scheme is in effect where this content is placed, not a color
        // fixed when the object is built.
        Text(text="Delete account", color=MaterialTheme.colorScheme.error)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The first of two Cancel labels. Each has a distinct key, so they never share a composition
   * group, even when both appear on screen.
   */
  internal val `lambda$1627606071`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1627606071, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C355@15907L14:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(1627606071, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$1627606071.<anonymous> (JalrozaAccountPanel.kt:355)")
        }
        Text(text="Cancel")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The second Cancel label. It is identical in body to the one above; only its key and source
   * information differ.
   */
  internal val `lambda$1229543449`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1229543449, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C402@17638L14:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(1229543449, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$1229543449.<anonymous> (JalrozaAccountPanel.kt:402)")
        }
        Text(text="Cancel")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$407217813`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(407217813, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C626@30756L15:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(407217813, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$407217813.<anonymous> (JalrozaAccountPanel.kt:626)")
        }
        // The Log out label.
        Text(text="Log out")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1858321518`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1858321518, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C660@32464L14:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(1858321518, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$1858321518.<anonymous> (JalrozaAccountPanel.kt:660)")
        }
        // The Remove label.
        Text(text="Remove")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The second Done label, built the same way as the first, with its own key.
   */
  internal val `lambda$1594401437`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1594401437, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C665@32634L12:JalrozaAccountPanel.kt#ky0d3h")
      if (composer.shouldExecute(changed and 0x11 != 0x10,
          changed and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(1594401437, changed, -1,
              "com.jalroza.stream.jalroza.ComposableSingletons\$JalrozaAccountPanelKt.lambda$1594401437.<anonymous> (JalrozaAccountPanel.kt:665)")
        }
        Text(text="Done")
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
      else {
        // As in every lambda above, the skip branch leaves the previously composed Done text in
        // place.
        composer.skipToGroupEnd()
      }
    } as Function3<RowScope, Composer, Int, Unit>
}
