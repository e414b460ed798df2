/*
 * Runs the calls named in the "calls" system property against PrinterModule and DisplayModule, and
 * prints each result. It first sets up a Robolectric activity with a presentation display attached
 * and Bluetooth switched on, so that both modules have something to work with. Both modules share
 * one context.
 */
package com.privoria.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, doing the Expo modules runtime's part under Robolectric as the Android host. Not a test:
 *   mvn test -Dtest=Example -Dcalls='PrivoRiaPrinter.send 127.0.0.1 9100 SGVsbG8K; PrivoRiaDisplay.available'
 * Calls are split by ';' and their arguments by single spaces; a whole number is passed as an Int.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    attachPresentationDisplay(activity)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

    val context = AppContext(activity.applicationContext, activity)
    // Modules are keyed by their own Name, so a call addresses them as Name.function.
    val modules = listOf(PrinterModule(), DisplayModule()).map { it.appContext = context; it.definition() }.associateBy { it.name }
    for (call in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = call.split(' ')
      val (module, function) = words[0].split('.')
      val args = words.drop(1).map<String, Any> { it.toIntOrNull() ?: it }.toTypedArray()
      // A Unit result prints as null. Any exception, an unknown module name included, prints as
      // "error: message", and the remaining calls still run.
      val result = try { modules.getValue(module).call(function, *args).takeIf { it != Unit } } catch (e: Exception) { "error: ${e.message}" }
      println("$call -> $result")
    }
    // Runs every module's destroy handlers after the last call, as the host does when the activity
    // ends.
    modules.values.forEach { it.activityDestroyed() }
  }
}
