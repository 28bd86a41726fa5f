/*
 * Creates a DigitalHumanPlatformView for each Flutter view id, using the application context and
 * messenger held by the factory rather than the context passed to create; creation args are
 * ignored.
 */
package com.galrolin.fanshuzhinengban.digitalhuman

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class DigitalHumanViewFactory(
  private val context: Context,
  private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
  override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
    return DigitalHumanPlatformView(this.context, messenger, viewId)
  }
}
