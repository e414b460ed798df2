package com.privoria.printer

/**
 * File-private, so only code in this file can use this name.
 */
private const val CHANNEL = "acme-customer-display"
