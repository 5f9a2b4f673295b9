package com.belmemex.workplace.ui.preferences;

import static org.junit.Assert.assertTrue;

import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The product's default preferences (plugin_customization.ini, as the bundle ships it) against what
 * the program does with them: the preference pages accept only their ranges (a default outside
 * opens Advanced Settings invalid, and the phone page's spinners silently change it), and the help
 * actions display the documents the help paths name.
 */
public class ShippedDefaultsTest {

    private static File bundleRoot;

    private static Properties defaults;

    @BeforeClass
    public static void load() throws Exception {
        bundleRoot = new File(WorkplacePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        defaults = new Properties();
        try (InputStream in = new FileInputStream(new File(bundleRoot, "plugin_customization.ini"))) {
            defaults.load(in);
        }
    }

    private static String value(String key) {
        String value = defaults.getProperty(WorkplacePlugin.ID + "/" + key);
        assertTrue("no default for " + key, value != null);
        return value;
    }

    private static void assertWithin(String key, int min, int max) {
        int value = Integer.parseInt(value(key));
        assertTrue(key + "=" + value + " outside " + min + ".." + max, value >= min && value <= max);
    }

    @Test
    public void advancedSettingsDefaultsLieInTheFieldsRanges() {
        // the ranges AdvancedSettingsPreferencePage.createFieldEditors gives its nine fields
        assertWithin("upload.speed.limit", 1, 99999);
        assertWithin("download.speed.limit", 1, 99999);
        assertWithin("uploads.in.parallel.limit", 1, 99);
        assertWithin("downloads.in.parallel.limit", 1, 99);
        assertWithin("download.manager.sleep.time", -1, 999999);
        assertWithin("object.max.real.time.size", 1, 200);
        assertWithin("replica.manager.sleep.time", -1, 999999);
        assertWithin("replication.reconnect.announce.max", 1, 60);
        assertWithin("replication.announce.send.wait", 0, 600000);
    }

    @Test
    public void phoneTimesLieInTheSpinnersRange() {
        // BelmemexPhonePreferencePage's spinners take 3..100 (seconds: BelmemexPhoneService
        // multiplies them by 1000 and waits start.pause / pause.between.command attempts)
        assertWithin("workplace.phone.response.timeout", 3, 100);
        assertWithin("workplace.phone.start.pause", 3, 100);
        assertWithin("workplace.phone.pause.between.command", 3, 100);
        assertTrue("no attempt to reach the phone", Integer.parseInt(value("workplace.phone.start.pause"))
                / Integer.parseInt(value("workplace.phone.pause.between.command")) >= 1);
    }

    @Test
    public void helpPathsNameDocumentsOfThisBundle() {
        // displayHelpResource("/<bundle>/<path>") shows <path> of that bundle
        for (String key : new String[] { "help.workplace.user.guide.path", "help.workplace.faq.path",
                "help.workplace.advanced.features.path" }) {
            String path = value(key);
            String prefix = "/" + WorkplacePlugin.ID + "/";
            assertTrue(key + " names another bundle: " + path, path.startsWith(prefix));
            assertTrue(key + " names a missing document: " + path,
                    new File(bundleRoot, path.substring(prefix.length())).isFile());
        }
    }
}
