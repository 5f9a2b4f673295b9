/*
 * Exercises repository descriptors on small inputs. It checks page ordering, reading a stream to
 * its end, keys after a rename, the fallback default language, and failures on a malformed model
 * or an unreadable report source. Models to load are written as bm.xml under a temporary root and
 * found through a class loader on it.
 */
package com.belmemex.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Repository descriptors on plain input: form pages sort by order, a deployment package is read
 * whole, a renamed report or image list keeps its proper key, and a model's saved default
 * language is used when the system language is not declared.
 */
public class RepositoryMendsTest {

    /**
     * Each test gets a fresh folder, which is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formPagesSortByOrder() {
        FormPageDescriptor second = new FormPageDescriptor(null);
        second.setOrder(2);
        FormPageDescriptor first = new FormPageDescriptor(null);
        first.setOrder(1);
        List<FormPageDescriptor> pages = new ArrayList<FormPageDescriptor>();
        pages.add(second);
        pages.add(first);
        // Sorting uses the descriptors' natural order, which must follow setOrder, not insertion
        // order.
        Collections.sort(pages);
        assertEquals(1, pages.get(0).getOrder());
        assertEquals(2, pages.get(1).getOrder());
    }

    @Test
    public void toBytesReadsTheWholeStream() {
        // Values run 1 to 251 and are never zero, so bytes left unread in a zero-filled buffer
        // would show up as a mismatch.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251 + 1);
        }
        // a stream that reports nothing available and hands out at most 100 bytes a read
        InputStream in = new ByteArrayInputStream(data) {
            public synchronized int available() {
                return 0;
            }

            // Capping each read at 100 bytes means 10000 bytes need a hundred reads.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        // toBytes must keep reading until end of stream instead of relying on available() or on
        // one read.
        assertArrayEquals(data, DeploymentPackageHelper.toBytes(in));
    }

    @Test
    public void renamedReportIsKeyedUnderItsNewName() throws Exception {
        // Creates a new, empty model stored in the given folder.
        RepositoryDescriptor repository = RepositoryDescriptor.create("test.reports", tmp.newFolder().getAbsolutePath());
        repository.addReport("Sales");
        // The full name comes from the repository and the dotted "reports.Sales".
        ReportDescriptor report = repository.getReportDescriptor(repository.createFullName("reports.Sales"));

        report.setName("Revenue");

        // After the rename, the report is found only under the new full name, and it is still the
        // only report.
        assertTrue(repository.containsReportDescriptor(repository.createFullName("reports.Revenue")));
        assertFalse(repository.containsReportDescriptor(repository.createFullName("reports.Sales")));
        assertEquals(1, repository.getReports().length);
    }

    @Test
    public void renamedImageListIsKeyedUnderItsNewName() throws Exception {
        RepositoryDescriptor repository = RepositoryDescriptor.create("test.images", tmp.newFolder().getAbsolutePath());
        ImageListDescriptor icons = repository.addImageList("Icons");

        icons.setName("Pictures");

        // The same instance must be returned under the new name, and the old name must no longer
        // resolve.
        assertTrue(repository.getImageList("Pictures") == icons);
        assertFalse(repository.containsImageListDescriptor("Icons"));
    }

    @Test
    public void savedDefaultLanguageIsUsedWhenTheSystemLanguageIsNotDeclared() throws Exception {
        // The default locale is JVM-wide, so it is saved here and restored in finally.
        Locale locale = Locale.getDefault();
        // English is not among the declared languages (de, fr), so the model's own language="fr"
        // must be chosen.
        Locale.setDefault(Locale.ENGLISH);
        try {
            RepositoryDescriptor repository = load("test.lang",
                "<repositoryDescriptor name=\"test.lang\" version=\"1.0\" provider=\"Tests\" language=\"fr\">\n" +
                "  <language name=\"de\"/>\n" +
                "  <language name=\"fr\"/>\n" +
                "</repositoryDescriptor>\n");
            assertEquals("fr", repository.getDefaultLanguage().getName());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test(expected = RepositoryException.class)
    public void malformedModelIsNotReturnedAsLoaded() throws Exception {
        // The root element is never closed. Loading must throw instead of handing back a partly
        // read model.
        load("test.malformed", "<repositoryDescriptor name=\"test.malformed\">\n");
    }

    @Test(expected = RepositoryException.class)
    public void reportWhoseSourceCannotBeReadIsNotRenamed() throws Exception {
        RepositoryDescriptor repository = RepositoryDescriptor.create("test.unread", tmp.newFolder().getAbsolutePath());
        repository.addReport("Sales");
        // Saving and reopening from the file gives a descriptor that reads the report from disk,
        // whose source file is then deleted.
        repository.save();
        repository = RepositoryDescriptor.create(repository.getFileName());
        new File(repository.getPath() + "/model/reports/Sales.java").delete();

        // The rename must fail with RepositoryException, since the report's source cannot be read.
        repository.getReportDescriptor(repository.createFullName("reports.Sales")).setName("Revenue");
    }

    /**
     * Writes bm.xml under the model name as a folder path, such as test/lang, and loads it through
     * a class loader rooted at the temporary folder.
     */
    private RepositoryDescriptor load(String model, String body) throws Exception {
        File root = tmp.newFolder();
        File dir = new File(root, model.replace('.', '/'));
        dir.mkdirs();
        Files.write(new File(dir, "bm.xml").toPath(),
            ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
        ClassLoader cl = new URLClassLoader(new URL[] { root.toURI().toURL() }, getClass().getClassLoader());
        return RepositoryDescriptor.create(cl, model);
    }
}
