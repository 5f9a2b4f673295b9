/*
 * Singleton holding the local protocol version and negotiating it per channel: checkVersion
 * decides whether an incoming object is accepted, and handleSupportedVersionsMessage switches a
 * channel to the version a peer announced.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.workplace.services.im.transport.managers.TransferManager;
import com.belmemex.workplace.services.im.transport.tl.Channel;

public class VersionProtocol {

    /**
     * There is no setter, so the local version stays 1; Packet stamps this value at creation.
     */
    private short                          currentVersion = 1;
    private static VersionProtocol vp             = new VersionProtocol();

    public short getCurrentVersion() {
        return currentVersion;
    }

    public static VersionProtocol getInstance() {
        return vp;
    }

    /**
     * Equal versions pass unchanged. With local 1 and remote 2, it queues a
     * SupportedVersionsMessage carrying 1, built from the envelope's GUIDs, and returns false, so
     * the object is dropped. With local 2 and remote 1, it switches the originator's channel, if
     * there is one, to protocol 1 and returns true.
     */
    public boolean checkVersion(ITransferObject tobj) {

        IVersionable iVersionable = tobj.getVersion();
        short remoteVersion = iVersionable.getCurrentVersion();

        if (currentVersion == remoteVersion) {
            return true;
        }

        // Notify remote side of our version
        if (remoteVersion > currentVersion) {
            SupportedVersionsMessage sv = new SupportedVersionsMessage(
                            tobj.getOriginator(), tobj.getDestination());
            sv.setVersion(currentVersion);
            TL.getInstance().sendControlMessage(sv);
        }

        // Switch the channel to the remote version
        if (currentVersion > remoteVersion) {
            Channel channel = TransferManager.getInstance()
                            .getChannelByGUID(tobj.getOriginator());
            if (channel != null) {
                channel.changeProtocol(ProtocolFactory
                                .createProtocol(remoteVersion));
            }

            return true;
        }

        return false;
    }

    // return 'true' if control message was handled
    public boolean handleSupportedVersionsMessage(ControlMessage cm) {

        // Only a supported-versions notice from an originator with a known channel is consumed;
        // that channel switches to the announced version, and ProtocolFactory maps any unknown
        // value to version 1.
        if (cm != null && cm instanceof SupportedVersionsMessage) {
            Channel channel = TransferManager.getInstance().getChannelByGUID(
                            cm.getOriginator());
            if (channel != null) {
                SupportedVersionsMessage svm = (SupportedVersionsMessage) cm;
                channel.changeProtocol((ProtocolFactory
                                .createProtocol(svm.getVersion())));
                return true;
            }

        }

        return false;
    }

}
