package com.privoria.printer;

public final class R {
    private R() {}
}
