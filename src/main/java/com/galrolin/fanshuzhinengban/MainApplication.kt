/*
 * Application class that inherits everything from FlutterApplication unchanged.
 */
package com.galrolin.fanshuzhinengban

import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication()
