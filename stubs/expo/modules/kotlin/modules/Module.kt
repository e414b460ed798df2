// Stand-in for the Expo modules runtime, which loads these modules in the app: only what the modules
// call, plus the host's side, call(name, args) and activityDestroyed(). Every body runs on the
// calling thread, which under Robolectric is the main one.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.functions.Queues

class AppContext(var reactContext: Context?, var currentActivity: Activity?)

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>) -> Any?>, val onActivityDestroys: List<() -> Unit>) {
  // Runs the body of the named function with the arguments: its result, or its exception.
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw Exception("$name has no function $function")).invoke(args.toList())

  fun activityDestroyed() = onActivityDestroys.forEach { it() }
}

class AsyncFunction {
  fun runOnQueue(queue: Queues) = this
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val destroys = mutableListOf<() -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Function(name: String, body: () -> Any?) { add(name) { body() } }
  fun AsyncFunction(name: String, body: () -> Any?) = add(name) { body() }
  /**
   * Arguments are cast unchecked and never converted, so a wrong type fails only where the body
   * uses it; Expo converts each argument and rejects a mismatch.
   */
  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = add(name) { body(it[0] as P0) }
  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    add(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  fun OnActivityDestroys(body: () -> Unit) { destroys += body }

  private fun add(name: String, body: (List<Any?>) -> Any?): AsyncFunction {
    functions[name] = body
    return AsyncFunction()
  }

  fun build() = ModuleDefinitionData(name, functions, destroys)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
