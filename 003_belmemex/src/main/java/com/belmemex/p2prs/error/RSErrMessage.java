package com.belmemex.p2prs.error;

import com.belmemex.icelog.Logger;

/**
 * All the error messages and the context of the error, to be logged.
 */

public final class RSErrMessage {

    /**
     * Each code is the index of its message in ERR_MESSAGE, so a new code must take the next
     * number and its text must be appended at that same position.
     */
    public static final int INVALID_PEER_ID = 0;
    public static final int INVALID_OBJINIT = 1;

    public static final int INVALID_STMTUSAGE = 2;

    public static final int UNKNOWN_PEER_ID = 3;
    public static final int FAILED_MK_IODIR = 4;
    public static final int FILE_ALR_EXISTS = 5;
    public static final int INVALID_DATALEN = 6;
    public static final int NO_ADDRESSEES = 7;
    public static final int INVALID_MESSAGE = 8;
    public static final int RUID_EXISTS_INQ = 9;
    public static final int INVALID_STATERS = 10;
    public static final int NOTHING_PROCESS = 11;
    public static final int NULL_POINTER = 12;
    public static final int FAILED_MK_RSIH = 13;
    public static final int PEER_REG_REFUSED = 14;
    public static final int INVALID_EVENT = 15;


    /**
     * Order matters: entry n is the text for code n, so reordering or removing an entry silently
     * pairs codes with the wrong message.
     */
    private static final String[] ERR_MESSAGE =
            {
                    "Invalid Peer ID",                              //00 : INVALID_PEER_ID
                    "Object initialization failed",                 //01 : INVALID_OBJINIT
                    "Invalid Statement usage",                      //02 : INVALID_STMTUSAGE
                    "Unknown Peer identifier",                      //03 : UNKNOWN_PEER_ID
                    "Cannot create directory for replication data", //04 : FAILED_MK_IODIR
                    "File already exists",                          //05 : FILE_ALR_EXISTS
                    "Invalid data",                                 //06 : INVALID_DATALEN
                    "No addressees to comunicate",                  //07 : NO_ADDRESSEES
                    "Invalid message",                              //08 : INVALID_MESSAGE
                    "RUID already exists in inbound queue",         //09 : RUID_EXISTS_INQ
                    "Replication system not initialized",           //10 : INVALID_STATERS
                    "Nothing to process",                           //11 : NOTHING_PROCESS
                    "Illegal uses of the null object",              //12 : NULL_POINTER
                    "Cannot create RSIH",                           //13 : FAILED_MK_RSIH
                    "Registration refused",                         //14 : PEER_REG_REFUSED
                    "Object state is not valid for such event"      //15 : INVALID_EVENT
            };

    /**
     * To avoid this class to be instantiated.
     */
    private RSErrMessage() {
    }

    /**
     * @param code an error code.
     * @return the corresponding message.
     */
    public final static String getMessage(int code) {
        // A code at or past the array length logs an error and yields an empty string instead of
        // throwing.
        if (code < ERR_MESSAGE.length) {
            return ERR_MESSAGE[code];
        } else {
            Logger.error(RSErrMessage.class, "Unknown error code");
            return "";
        }
    }

    /**
     * throws the predefined Null Pointer exception.
     */
    public final static void throwNullPointerException() {
        throw new NullPointerException(ERR_MESSAGE[NULL_POINTER]);
    }

    /**
     * throws the predefined Null Pointer exception, but only if the object passed is null else it do nothing.
     *
     * @param o the object to check for null pointer.
     */
    public final static void throwNullPointerException(Object o) {
        if (o == null)
            throw new NullPointerException(ERR_MESSAGE[NULL_POINTER]);
    }

    /**
     * throws the specified runtime exception
     *
     * @param code an error code.
     */
    public final static void throwRuntimeException(int code) {
        // An out-of-range code still throws, but with no message, after a warning is logged.
        if (code < ERR_MESSAGE.length) {
            throw new RuntimeException(ERR_MESSAGE[code]);
        } else {
            Logger.warning("Invalid runtime exception message");
            throw new RuntimeException();
        }
    }

    /**
     * throws the predefined illegal state exception.
     */
    public final static void throwIllegalStateException() {
        // Both illegal-state helpers use the INVALID_EVENT text whatever the caller's actual
        // cause.
        throw new IllegalStateException(ERR_MESSAGE[INVALID_EVENT]);
    }

    /**
     * throws the predefined Illegal State exception, but only if the object passed is null else it do nothing.
     *
     * @param o the object to check for null pointer.
     */
    public final static void throwIllegalStateException(Object o) {
        // The trigger here is a null argument, so this reads like a null check but throws
        // IllegalStateException, not NullPointerException.
        if (o == null)
            throw new IllegalStateException(ERR_MESSAGE[INVALID_EVENT]);
    }

}
