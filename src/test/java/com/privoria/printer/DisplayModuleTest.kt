/*
 * Tests the display module through its definition under Robolectric. A shadow display flagged as a
 * presentation display stands in for the customer's second screen, and the latest shown dialog is
 * taken as the customer screen. Its WebView is checked through Robolectric shadows for the loaded
 * URL and the evaluated script. JUnit builds a fresh instance per test, so each test gets its own
 * activity and module.
 */
package com.privoria.printer

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.ViewGroup
import android.webkit.WebView
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

// Attaches a presentation display, as a customer's second screen would be; the example uses it too.
fun attachPresentationDisplay(context: Context) = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL).also {
  // Looks up the display with the id that addDisplay returned and flags its shadow as a
  // presentation display; also returns that id, so a test can remove the display later.
  shadowOf(context.getSystemService(DisplayManager::class.java)!!.getDisplay(it)).setFlags(Display.FLAG_PRESENTATION)
}

@RunWith(RobolectricTestRunner::class)
class DisplayModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * The module's context carries both the application context and the activity; show depends on
   * the activity being present.
   */
  private val module = DisplayModule().apply { appContext = AppContext(activity.applicationContext, activity) }
  private val display = module.definition()

  private fun attach() = attachPresentationDisplay(activity)
  /**
   * Relies on the screen being a dialog of type CustomerScreen, and on it being the most recently
   * shown one.
   */
  private fun screen() = ShadowDialog.getLatestDialog() as CustomerScreen
  /**
   * The WebView is expected as the first child of the dialog's content view.
   */
  private fun page(screen: CustomerScreen) = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
  /**
   * Builds the exact script the module is expected to evaluate, with the JSON's quotes escaped so
   * it fits inside a JavaScript string; for example {"total":"9"} is embedded as
   * {\"total\":\"9\"}.
   */
  private fun event(json: String) =
    "window.dispatchEvent(new MessageEvent(\"acme-customer-display\", {data: \"${json.replace("\"", "\\\"")}\"}))"

  @Test fun availableWhileAPresentationDisplayIsAttached() {
    assertEquals(false, display.call("available"))
    val id = attach()
    assertEquals(true, display.call("available"))
    ShadowDisplayManager.removeDisplay(id)
    assertEquals(false, display.call("available"))
  }

  @Test fun showOpensKeepsAndReplacesTheScreen() {
    // With no presentation display attached, show returns false.
    assertEquals(false, display.call("show", "http://localhost/a"))
    val id = attach()
    assertEquals(true, display.call("show", "http://localhost/a"))
    val first = screen()
    assertTrue(first.isShowing)
    assertEquals(id, first.display.displayId)
    assertEquals("http://localhost/a", shadowOf(page(first)).lastLoadedUrl)
    assertTrue(page(first).settings.javaScriptEnabled)
    // Showing the same URL again keeps the open dialog; a different URL dismisses it and opens a
    // new one.
    assertEquals(true, display.call("show", "http://localhost/a"))
    assertSame(first, screen())
    assertEquals(true, display.call("show", "http://localhost/b"))
    assertNotSame(first, screen())
    assertFalse(first.isShowing)
    assertEquals("http://localhost/b", shadowOf(page(screen())).lastLoadedUrl)
    // Even with a display attached, show returns false once there is no current activity.
    module.appContext.currentActivity = null
    assertEquals(false, display.call("show", "http://localhost/c"))
  }

  @Test fun postReachesTheScreenOnceLoadedAndAtOnceAfter() {
    attach()
    // Both posts come before any screen exists; only the later one, 4.50, is expected to be
    // delivered.
    display.call("post", "{\"total\":\"1.00\"}")
    display.call("post", "{\"total\":\"4.50\"}")
    display.call("show", "http://localhost/a")
    val page = page(screen())
    // Nothing is evaluated until the page reports it has finished loading.
    assertNull(shadowOf(page).lastEvaluatedJavascript)
    // The page load is simulated by calling the client's onPageFinished directly.
    page.webViewClient.onPageFinished(page, "http://localhost/a")
    assertEquals(event("{\"total\":\"4.50\"}"), shadowOf(page).lastEvaluatedJavascript)
    // Once the page has loaded, a post is evaluated at once.
    display.call("post", "{\"total\":\"9\"}")
    assertEquals(event("{\"total\":\"9\"}"), shadowOf(page).lastEvaluatedJavascript)
  }

  @Test fun hideAndTheActivityBeingDestroyedDismissTheScreen() {
    attach()
    display.call("show", "http://localhost/a")
    val first = screen()
    display.call("hide")
    assertFalse(first.isShowing)
    display.call("show", "http://localhost/a")
    val second = screen()
    // Runs the module's activity-destroyed handlers, just as the host does.
    display.activityDestroyed()
    assertFalse(second.isShowing)
  }
}
