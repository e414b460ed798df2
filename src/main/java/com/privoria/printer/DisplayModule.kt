package com.privoria.printer

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.view.Display
import android.webkit.WebView
import android.webkit.WebViewClient
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

/**
 * File-private, so only code in this file can use this name.
 */
private const val CHANNEL = "acme-customer-display"

/**
 * Drives the customer-facing second screen:
 *  - `available()`: true if a presentation display is attached
 *  - `show(url)`: present a CustomerScreen for the url on the display
 *  - `hide()`: dismiss
 *  - `post(json)`: cache a payload and deliver it to the open screen
 */
class DisplayModule : Module() {
  private var screen: CustomerScreen? = null
  // The most recent post(json) value, handed to a newly-opened screen.
  private var last: String? = null

  override fun definition() = ModuleDefinition {
    Name("PrivoRiaDisplay")

    Function("available") {
      secondDisplay() != null
    }

    AsyncFunction("show") { url: String ->
      appContext.currentActivity?.let { activity ->
        val display = secondDisplay() ?: return@let false
        // Keep the current screen if it already shows this url on this display.
        if (screen?.isShowing == true && screen?.display?.displayId == display.displayId && screen?.url == url) {
          return@let true
        }
        // Without this the old screen stays up with nothing left to close it.
        screen?.dismiss()
        // The lambda reads last when called, so the screen gets the newest post() payload, not one
        // fixed here.
        screen = CustomerScreen(activity, display, url) { last }.also { it.show() }
        true
      } ?: false
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("hide") {
      screen?.dismiss()
      screen = null
    }.runOnQueue(Queues.MAIN)

    // Called from JS to push a payload to the connected screen. The value is
    // also cached so it can be handed to a screen opened later.
    AsyncFunction("post") { json: String ->
      last = json
      // With no open screen the payload is only cached.
      screen?.deliver(json)
    }.runOnQueue(Queues.MAIN)

    // The screen was created from this activity, so close it along with it.
    OnActivityDestroys {
      screen?.dismiss()
      screen = null
    }
  }

  private fun secondDisplay(): Display? {
    val mgr = appContext.reactContext?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
    // Null with no presentation display, so available() and show() give false.
    return mgr.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
  }
}

/**
 * The page at url on the customer's display. Once it has loaded it gets last(), if there is one;
 * deliver(json) hands a payload to it as a window event named CHANNEL.
 */
class CustomerScreen(activity: Activity, display: Display, val url: String, private val last: () -> String?) :
  Presentation(activity, display) {
  private lateinit var web: WebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    web = WebView(context)
    web.settings.javaScriptEnabled = true
    web.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String?) {
        last()?.let { deliver(it) }
      }
    }
    setContentView(web)
    web.loadUrl(url)
  }

  fun deliver(json: String) {
    web.evaluateJavascript(
      "window.dispatchEvent(new MessageEvent(${JSONObject.quote(CHANNEL)}, {data: ${JSONObject.quote(json)}}))", null
    )
  }
}
