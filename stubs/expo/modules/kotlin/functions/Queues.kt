// Stand-in for the Expo modules runtime's queues (the runtime is a host program that no registry serves here).
package expo.modules.kotlin.functions

enum class Queues { MAIN }
