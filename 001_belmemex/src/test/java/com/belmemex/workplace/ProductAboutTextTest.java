/*
 * Checks the About text against the built plug-in. It reads Bundle-Version from the manifest
 * beside the compiled classes and finds the one product element in plugin.xml. It then takes that
 * product's aboutText property and asserts that the text contains both the product's name
 * attribute and that version.
 */
package com.belmemex.workplace;

import static org.junit.Assert.assertTrue;

import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Help > About shows the product's aboutText: it names the program and the version the bundle
 * carries (Bundle-Version, which start-up also reads as the program's version).
 */
public class ProductAboutTextTest {

    @Test
    public void aboutTextNamesTheProgramAndItsVersion() throws Exception {
        // The code source of WorkplacePlugin is where its classes were loaded from; the files
        // below are opened with File under it, which works only when it is a directory.
        File root = new File(WorkplacePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String version;
        try (InputStream in = new FileInputStream(new File(root, "META-INF/MANIFEST.MF"))) {
            version = new Manifest(in).getMainAttributes().getValue("Bundle-Version");
        }
        NodeList products = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(root, "plugin.xml")).getElementsByTagName("product");
        // Zero or several product elements fail here, so the test never has to pick one.
        assertTrue("no product", products.getLength() == 1);
        Element product = (Element) products.item(0);
        String aboutText = null;
        NodeList properties = product.getElementsByTagName("property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            // If several properties are named aboutText, the last one's value is kept, since the
            // loop keeps overwriting.
            if ("aboutText".equals(property.getAttribute("name"))) {
                aboutText = property.getAttribute("value");
            }
        }
        assertTrue("no aboutText", aboutText != null);
        assertTrue(aboutText, aboutText.contains(product.getAttribute("name")));
        assertTrue(aboutText + " lacks " + version, aboutText.contains(version));
    }
}
