/*
 * Maps numeric error codes to fixed message strings and offers helpers that throw
 * NullPointerException, IllegalStateException or RuntimeException carrying those messages. The
 * code constants are also indexes into one private message table, so getMessage and
 * throwRuntimeException look up text by position. The null-check helpers throw only when their
 * argument is null and otherwise return, which lets constructors elsewhere use them as one-line
 * preconditions.
 */
package com.belmemex.p2ptl.error;

import com.belmemex.icelog.Logger;

/**
 * TL's run-time error manager.
 */
public final class TLErrMessage {

    /**
     * Each code is the position of its text in ERR_MESSAGE, so a new code must take the next
     * number and its message must be appended at that same position.
     */
    public static final int INVALID_TL_STATE = 0;
    public static final int SOCKET_TIMEOUT = 1;
    public static final int INVALID_BRANDNAME = 2;
    public static final int INVALID_SECUREINFO = 3;
    public static final int INVALID_ARGUMENT = 4;
    public static final int FAILED_PD_CREATION = 5;
    public static final int INVALID_SETUPTLXML = 6;
    public static final int NULL_POINTER = 7;
    public static final int INVALID_EVENT = 8;
    public static final int UNKNOWN_PEER = 9;
    public static final int UNKNOWN_QUERY = 10;
    public static final int FAILED_DISCOVER_PIPE = 11;

    // --------------------- NEW ERROR CODES MUST BE HANDLED HERE -----------------------
    private static final String[] ERR_MESSAGE = {
        "Invalid TL state",
        "Socket timeout",
        "Invalid brand name",
        "Invalid secure information",
        "Invalid arguments provided",
        "Failed to create Primary Domain",
        "Invalid platform configuration profile",
        "Illegal uses of the null object",
        "Object state is not valid for such event",
        "Unknown peer",
        "Unknown query",
        "Could not discover a pipe",
    };

    private TLErrMessage() {
    }

    public static final String getMessage(int errorCode) {
        // A code at or beyond the table length, such as 12, logs an error and yields an empty
        // string instead of throwing.
        if (errorCode < ERR_MESSAGE.length) {
            return ERR_MESSAGE[errorCode];
        } else {
            Logger.error(TLErrMessage.class, "Unknown error code");
            return "";
        }
    }

    public static final void throwNullPointerException() {
        throw new NullPointerException(ERR_MESSAGE[NULL_POINTER]);
    }

    /**
     * Returns silently for non-null input; PipeClient, PipeServer, KnownPeers and PeerInformation
     * call it to reject null arguments.
     */
    public static final void throwNullPointerException(Object incomming) {
        if (incomming == null) {
            throw new NullPointerException(ERR_MESSAGE[NULL_POINTER]);
        }
    }

    public static final void throwIllegalStateException() {
        throw new IllegalStateException(ERR_MESSAGE[INVALID_EVENT]);
    }

    public static final void throwIllegalStateException(Object state) {
        if (state == null) {
            throw new IllegalStateException(ERR_MESSAGE[INVALID_EVENT]);
        }
    }

    public static final void throwRuntimeException(int errorCode) {
        // Unlike getMessage, a code beyond the table still throws, only with no message.
        if (errorCode < ERR_MESSAGE.length) {
            throw new RuntimeException(ERR_MESSAGE[errorCode]);
        } else {
            Logger.warning("Invalid runtime exception message");
            throw new RuntimeException();
        }
    }
}
