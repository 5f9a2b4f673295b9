/*
 * Serializable version stamp carrying a current protocol version; supportedVersions has no setter
 * here, so it stays null unless a subclass assigns it.
 */
package com.belmemex.workplace.services.im.transport;

public class Version implements IVersionable {
    private static final long  serialVersionUID = -3367772589881877173L;

    protected short            currentVersion;
    protected short[]          supportedVersions;

    public Version(short currentVersion) {
        this.currentVersion = currentVersion;
    }

    @Override
    public short getCurrentVersion() {
        return currentVersion;
    }

    @Override
    public short[] getSupportedVersions() {
        return supportedVersions;
    }

    public void setCurrentVersion(short version) {
        currentVersion = version;
    }

}
