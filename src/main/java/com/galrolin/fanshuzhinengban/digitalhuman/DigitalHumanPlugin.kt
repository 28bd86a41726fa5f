/*
 * Wires the digital-human SDK into a Flutter engine. SDK setup and the playback-only network
 * install run once per process, while the view factory is registered on each engine passed in.
 */
package com.galrolin.fanshuzhinengban.digitalhuman

import android.content.Context
import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.entry.HBXDigitalHumanEntry
import com.baidu.rtc.BaiduRtcRoom
import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.atomic.AtomicBoolean

internal object DigitalHumanPlugin {
  private const val VIEW_TYPE = "fanshu/digital_human_view"

  private val initialized = AtomicBoolean(false)

  fun registerWith(flutterEngine: FlutterEngine, context: Context) {
    // compareAndSet lets only the first caller, even across threads, run the setup.
    if (initialized.compareAndSet(false, true)) {
      DigitalRuntime.isDebugMode = false
      BaiduRtcRoom.setVerbose(false)
      HBXDigitalHumanEntry.initSdk()
      DigitalHumanPlaybackNetwork.install()
    }

    flutterEngine.platformViewsController.registry.registerViewFactory(
      VIEW_TYPE,
      DigitalHumanViewFactory(
        context.applicationContext,
        flutterEngine.dartExecutor.binaryMessenger,
      ),
    )
  }
}
