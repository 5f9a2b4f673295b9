/*
 * Maps a version number to one of two shared protocol instances: 1 and 2 select their own, and any
 * other value falls back to version 1.
 */
package com.belmemex.workplace.services.im.transport;

public class ProtocolFactory {

    private static final IIMProtocol version1 = new IMProtocolv1();
    private static final IIMProtocol version2 = new IMProtocolv2();

    public static IIMProtocol createProtocol(short version) {

        switch (version) {
            case 1:
                return version1;
            case 2:
                return version2;
            default:
                return version1;
        }
    }
}
