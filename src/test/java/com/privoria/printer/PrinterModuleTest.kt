/*
 * Tests the printer module's send, paired and scan functions, and its error messages, under
 * Robolectric with shadow Bluetooth. The TCP send is checked against a real loopback ServerSocket.
 * The Bluetooth send is checked through the shadow socket's output sink. Scan runs only inside the
 * network namespace that test.sh sets up.
 */
package com.privoria.printer

import android.bluetooth.BluetoothAdapter
import android.util.Base64
import expo.modules.kotlin.modules.AppContext
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrinterModuleTest {
  /**
   * Gives the module only an application context and no activity.
   */
  private val printer = PrinterModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication(), null) }.definition()
  private val adapter = BluetoothAdapter.getDefaultAdapter()

  /**
   * Base64.DEFAULT inserts line breaks, so the 3000-byte job is encoded over many lines that the
   * module must decode.
   */
  private fun base64(job: ByteArray) = Base64.encodeToString(job, Base64.DEFAULT)
  /**
   * Returns the message of whatever exception the call throws; the test fails if nothing is
   * thrown.
   */
  private fun error(function: String, vararg args: Any?) =
    assertThrows(Exception::class.java) { printer.call(function, *args) }.message

  /**
   * Every test starts with Bluetooth on; errorsTellWhatToCheck turns it off partway through.
   */
  @Before fun bluetoothOn() = shadowOf(adapter).setEnabled(true)

  @Test fun sendsATcpJobByteForByte() {
    // Bytes run 0 to 255 and then repeat, so every byte value is sent, the negative ones included.
    val job = ByteArray(3000) { it.toByte() }
    // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 1.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
      val got = Executors.newSingleThreadExecutor().submit<ByteArray> { server.accept().use { it.getInputStream().readBytes() } }
      printer.call("send", "127.0.0.1", server.localPort, base64(job))
      assertArrayEquals(job, got.get(5, TimeUnit.SECONDS))
    }
  }

  @Test fun sendsABluetoothJobByteForByte() {
    printer.call("send", "bt:00:11:22:33:44:55", 0, base64("Hello\n".toByteArray()))
    // Expects the shadow socket for the same address to expose the bytes the module wrote.
    val socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(null)
    // Reads exactly 6 bytes, the length of "Hello\n".
    assertEquals("Hello\n", String(shadowOf(socket).outputStreamSink.readNBytes(6)))
  }

  @Test fun listsPairedDevicesByName() {
    val named = adapter.getRemoteDevice("00:00:00:00:00:0B").also { shadowOf(it).setName("Kitchen") }
    shadowOf(adapter).setBondedDevices(setOf(named, adapter.getRemoteDevice("00:00:00:00:00:0A")))
    // A device with no name is listed with its address as its name.
    assertEquals(
      listOf(
        mapOf("name" to "00:00:00:00:00:0A", "address" to "00:00:00:00:00:0A"),
        mapOf("name" to "Kitchen", "address" to "00:00:00:00:00:0B"),
      ),
      printer.call("paired"),
    )
  }

  @Test fun scanFindsTheListenersOfTheLocalSubnet() {
    // Only inside the namespace that test.sh makes, so that the machine's own network is never probed.
    val up = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }.map { it.name }
    // The message names the precondition; the only non-loopback interface that is up must be "va".
    assertEquals("run through test.sh", listOf("va"), up)
    // The listener binds 9100 on all addresses; both namespace addresses are expected to answer.
    ServerSocket(9100).use { assertEquals(listOf("10.77.0.1", "10.77.0.2"), printer.call("scan", 9100)) }
  }

  @Test fun errorsTellWhatToCheck() {
    // A blank host gives the "No printer set" message before any connection is tried.
    assertEquals("No printer set. Open the app settings and choose the printer.", error("send", " ", 9100, base64(byteArrayOf(1))))
    // The port is closed again at once, so the connection should fail.
    val closed = ServerSocket(0).use { it.localPort }
    val start = System.nanoTime()
    val tcp = error("send", "127.0.0.1", closed, base64(byteArrayOf(1)))!!
    assertTrue(tcp, tcp.startsWith("The printer at 127.0.0.1 did not answer (") && tcp.endsWith("Check it is on and on the same Wi-Fi."))
    // The test requires the failure to take at least one second.
    assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(1000))
    shadowOf(adapter).setEnabled(false)
    // The Bluetooth error wraps the inner "Bluetooth is off" message inside its own wording.
    assertEquals(
      "The Bluetooth printer did not answer (Bluetooth is off. Turn it on in Android settings.). Check it is on and paired.",
      error("send", "bt:00:11:22:33:44:55", 0, base64(byteArrayOf(1))),
    )
    assertEquals("Bluetooth is off. Turn it on in Android settings.", error("paired"))
  }
}
