/*
 * Exposes three async functions to JavaScript: listing paired Bluetooth devices, scanning the
 * local network for hosts with an open port, and sending a Base64 print job. A send decodes the
 * job, takes a shared lock, then picks Bluetooth or TCP from the printer string's prefix. Both
 * transports write paced chunks inside a two-attempt retry that turns the last failure into a
 * user-facing message.
 */
package com.privoria.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Base64

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Sends raw print jobs to a printer over TCP or Bluetooth Classic.
 *
 * Printer string: a host name or address (the port is passed separately) or "bt:<MAC address>".
 */
class PrinterModule : Module() {
  /**
   * Held for a whole send, so concurrent sends run one at a time and their bytes never interleave.
   */
  private val lock = Any()

  private fun adapter(): BluetoothAdapter {
    val a = BluetoothAdapter.getDefaultAdapter()
      ?: throw Exception("This device has no Bluetooth.")
    if (!a.isEnabled) throw Exception("Bluetooth is off. Turn it on in Android settings.")
    return a
  }

  // Two attempts, pausing 500 ms after each failure.
  private fun retry(what: String, block: () -> Unit) {
    var lastError: Exception? = null
    for (attempt in 0 until 2) {
      try { block(); return } catch (e: Exception) {
        lastError = e
        Thread.sleep(500)
      }
    }
    // The hint depends only on whether the label contains "Bluetooth". The Bluetooth sender's
    // label does, so it gets "on and paired", while a TCP host label gets the Wi-Fi hint.
    throw Exception(
      "$what did not answer (${lastError?.message}). Check it is " +
        (if (what.contains("Bluetooth")) "on and paired" else "on and on the same Wi-Fi") + "."
    )
  }

  private fun sendTcp(host: String, port: Int, job: ByteArray) {
    retry("The printer at $host") {
      // Each attempt opens a fresh socket and resends the job from byte 0.
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), 5000)
        socket.soTimeout = 10000
        Thread.sleep(150)
        val out = socket.getOutputStream()
        var sent = 0
        while (sent < job.size) {
          // For example, a 5000-byte job goes out as four 1024-byte chunks and one of 904, with
          // about 80 ms of pauses between them.
          val n = minOf(1024, job.size - sent)
          out.write(job, sent, n)
          out.flush()
          sent += n
          Thread.sleep(16)
        }
        Thread.sleep(300)
      }
    }
  }

  // Classic SPP. Connect/disconnect per job, and wait before closing so the
  // last bytes are not lost.
  private fun sendBluetooth(address: String, job: ByteArray) {
    retry("The Bluetooth printer") {
      val a = adapter()
      // A discovery in progress slows RFCOMM connects, so it is stopped before each attempt.
      a.cancelDiscovery()
      var socket: BluetoothSocket? = null
      try {
        val device = a.getRemoteDevice(address)
        socket = device.createRfcommSocketToServiceRecord(SERIAL)
        socket.connect()
        Thread.sleep(300)
        val out = socket.getOutputStream()
        var sent = 0
        while (sent < job.size) {
          val n = minOf(512, job.size - sent)
          out.write(job, sent, n)
          out.flush()
          sent += n
          Thread.sleep(10)
        }
        // The linger grows 1 ms per 20 bytes, so a 20,000-byte job waits 400 + 1000 = 1400 ms.
        // From 52,000 bytes up, the wait stays at 3000 ms.
        Thread.sleep(minOf(3000L, 400L + job.size / 20))
      } finally {
        // Close errors are swallowed, so the error from the connect or the writes is the one retry
        // sees.
        try { socket?.close() } catch (_: Exception) {}
      }
    }
  }

  // Probes hosts 1-254 of each local site-local IPv4 /24 for an open port.
  private fun scan(port: Int): List<String> {
    val local = java.util.Collections.list(NetworkInterface.getNetworkInterfaces())
      .filter { it.isUp && !it.isLoopback }
      .flatMap { java.util.Collections.list(it.inetAddresses) }
      .filterIsInstance<Inet4Address>()
      .filter { it.isSiteLocalAddress }
      .map { it.hostAddress!!.substringBeforeLast('.') + "." }

    val hits = java.util.Collections.synchronizedList(mutableListOf<String>())
    val pool = java.util.concurrent.Executors.newFixedThreadPool(48)
    for (prefix in local) {
      for (n in 1..254) {
        pool.execute {
          try {
            Socket().use { it.connect(InetSocketAddress("$prefix$n", port), 450); hits.add("$prefix$n") }
          } catch (_: Exception) {}
        }
      }
    }
    pool.shutdown()
    // The result holds whatever hits were recorded within 15 s. The list is synchronized because
    // pool threads add to it concurrently.
    pool.awaitTermination(15, TimeUnit.SECONDS)
    return hits.sorted()
  }

  override fun definition() = ModuleDefinition {
    Name("PrivoRiaPrinter")

    // Paired (bonded) Bluetooth devices, for the settings screen to list.
    AsyncFunction("paired") {
      // Devices without a name are listed and sorted under their address.
      adapter().bondedDevices.map { d ->
        mapOf("name" to (d.name ?: d.address), "address" to d.address)
      }.sortedBy { it["name"] }
    }

    // Finds hosts on the local network that accept connections on the given port.
    AsyncFunction("scan") { port: Int -> scan(port) }

    AsyncFunction("send") { printer: String, port: Int, base64: String ->
      val job = Base64.decode(base64, Base64.DEFAULT)
      synchronized(lock) {
        val target = printer.trim()
        if (target.isEmpty()) {
          throw Exception("No printer set. Open the app settings and choose the printer.")
        }
        // The prefix match is case-sensitive, and the port is ignored for Bluetooth.
        if (target.startsWith(BT)) sendBluetooth(target.removePrefix(BT), job)
        else sendTcp(target, port, job)
      }
    }
  }

  private companion object {
    val SERIAL: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    const val BT = "bt:"
  }
}
