/*
 * Checked IOException subtype that carries only a message, so callers can catch a protocol
 * mismatch apart from other I/O failures.
 */
package de.alnofen.documenthub.net;

import java.io.IOException;

/**
 * The server answered in a form this client does not understand.
 */
public class IncompatibleProtocolException extends IOException {
    public IncompatibleProtocolException(String msg) {
        super(msg);
    }
}
