package com.belmemex.workplace;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.branding.IBundleGroupConstants;
import org.osgi.framework.Bundle;

/**
 * The branding information of an installed bundle group (feature) that start-up needs: its
 * version and the welcome perspective and page it asks to be shown after it was installed.
 */
public class AboutInfo {

    private IBundleGroup bundleGroup;

    public AboutInfo(IBundleGroup bundleGroup) {
        this.bundleGroup = bundleGroup;
    }

    /**
     * @return the version of the bundle group, or null if it has none
     */
    public String getVersionId() {
        return bundleGroup.getVersion();
    }

    /**
     * @return the id of the perspective to show for the bundle group, or null if it has none
     */
    public String getWelcomePerspectiveId() {
        return bundleGroup.getProperty(IBundleGroupConstants.WELCOME_PERSPECTIVE);
    }

    /**
     * The welcome page is given as an address or as a path in the bundle group's branding
     * bundle.
     * @return the address of the welcome page, or null if there is none or it cannot be found
     */
    public URL getWelcomePageURL() {
        String page = bundleGroup.getProperty(IBundleGroupConstants.WELCOME_PAGE);
        if (page == null) {
            return null;
        }
        try {
            return new URL(page);
        } catch (MalformedURLException e) {
            // not an address: a path in the branding bundle
        }
        String brandingBundleId = bundleGroup.getProperty(IBundleGroupConstants.BRANDING_BUNDLE_ID);
        Bundle bundle = brandingBundleId != null ? Platform.getBundle(brandingBundleId) : null;
        return bundle != null ? FileLocator.find(bundle, new Path(page), null) : null;
    }
}
