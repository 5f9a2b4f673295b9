/*
 * Parses one bm.xml, with an enum, two classes and a one-to-many relation, through
 * RepositoryFactory. The test walks the resulting descriptors: repository header, attributes, enum
 * values, relation roles and their links, and lookups by name and id. The file is written under a
 * temporary root and loaded through a URLClassLoader placed over the test's own loader.
 */
package com.belmemex.repository.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belmemex.repository.RelationDirection;
import com.belmemex.repository.TypeDescriptor;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A bm.xml with classes, an enum and a relation parses into runtime descriptors.
 */
public class RepositoryFactoryTest {

    private static final String MODEL = "test.shop";

    /**
     * Enum values are declared in reverse of their order attributes. Both classes derive from
     * BObject of the base model. The relation links one Box (cardinality 1) to many Items
     * (cardinality 3) with direction 0.
     */
    private static final String BM_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<repositoryDescriptor name=\"test.shop\" version=\"2.1\" provider=\"Tests\">\n" +
        "  <language name=\"en\"/>\n" +
        "  <enum name=\"Color\">\n" +
        "    <enum-value name=\"red\" order=\"2\"/>\n" +
        "    <enum-value name=\"green\" order=\"1\"/>\n" +
        "  </enum>\n" +
        "  <class name=\"Item\" id=\"0123456789abcdef0123456789abcd01\" parent-name=\"com.belmemex.models.base.BObject\">\n" +
        "    <attribute name=\"title\" id=\"0123456789abcdef0123456789abcd02\" type=\"string\" length=\"80\" required=\"true\"/>\n" +
        "    <attribute name=\"color\" id=\"0123456789abcdef0123456789abcd03\" type=\"enum\" enum=\"Color\"/>\n" +
        "  </class>\n" +
        "  <class name=\"Box\" id=\"0123456789abcdef0123456789abcd11\" parent-name=\"com.belmemex.models.base.BObject\">\n" +
        "    <attribute name=\"size\" id=\"0123456789abcdef0123456789abcd12\" type=\"integer\"/>\n" +
        "  </class>\n" +
        "  <relation name=\"BoxItems\" id=\"0123456789abcdef0123456789abcd21\" direction=\"0\">\n" +
        "    <role-a name=\"box\" class-name=\"test.shop.Box\" cardinality=\"1\"/>\n" +
        "    <role-b name=\"items\" class-name=\"test.shop.Item\" cardinality=\"3\" auto-delete=\"true\"/>\n" +
        "  </relation>\n" +
        "</repositoryDescriptor>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder path mirrors the model name, test/shop, where the factory looks up bm.xml through
     * the loader.
     */
    private IRepositoryDescriptor load() throws Exception {
        File root = tmp.newFolder();
        File dir = new File(root, MODEL.replace('.', '/'));
        dir.mkdirs();
        Files.write(new File(dir, "bm.xml").toPath(), BM_XML.getBytes(StandardCharsets.UTF_8));
        ClassLoader cl = new URLClassLoader(new URL[] { root.toURI().toURL() }, getClass().getClassLoader());
        return RepositoryFactory.getInstance().getRepository(cl, MODEL);
    }

    @Test
    public void parsesClassesEnumsAndRelation() throws Exception {
        IRepositoryDescriptor repo = load();
        assertEquals(MODEL, repo.getName());
        assertEquals("2.1", repo.getVersion());
        assertEquals("Tests", repo.getProvider());

        IClassDescriptor item = repo.getClassDescriptor("test.shop.Item");
        assertNotNull(item);
        assertEquals("Item", item.getName());
        assertEquals("0123456789abcdef0123456789abcd01", item.getId());
        // The parent is resolved from the base model, which bm.xml never declares.
        assertEquals("com.belmemex.models.base.BObject", item.getParent().getFullName());
        // The same class is found by its id written in upper case, so id lookup ignores case.
        assertEquals(item, repo.getClassDescriptorById("0123456789ABCDEF0123456789ABCD01"));

        IAttributeDescriptor title = item.getAttributeDescriptor("title");
        assertEquals(TypeDescriptor.STRING, title.getType());
        // Length and required are taken from the attribute's XML attributes.
        assertEquals(80, title.getLength());
        assertTrue(title.isRequired());

        IEnumDescriptor color = item.getAttributeDescriptor("color").getEnum();
        assertNotNull(color);
        assertEquals("Color", color.getName());
        assertEquals(2, color.getEnumValues().length);
        // Each enum value's order is taken from its order attribute, not its position. green,
        // declared second, has order 1.
        assertEquals(1, color.getEnumValueDescriptor("green").getOrder());
        assertEquals(2, color.getEnumValueDescriptor("red").getOrder());
        // A value links back to the very enum descriptor that holds it.
        assertEquals(color, color.getEnumValueDescriptor("red").getEnumDescriptor());

        IRelationDescriptor rel = repo.getRelation("BoxItems");
        assertNotNull(rel);
        assertEquals("0123456789abcdef0123456789abcd21", rel.getId());
        // direction="0" in the XML is read as UNI_DIRECTIONAL.
        assertEquals(RelationDirection.UNI_DIRECTIONAL, rel.getDirection());
        IRoleDescriptor box = rel.getRoleA();
        IRoleDescriptor items = rel.getRoleB();
        assertEquals("box", box.getName());
        // Cardinalities are kept as written: 1 for box, 3 for items.
        assertEquals(1, box.getCardinality());
        assertEquals("Box", box.getClassDescriptor().getName());
        assertEquals("items", items.getName());
        assertEquals(3, items.getCardinality());
        assertEquals(item, items.getClassDescriptor());
        assertTrue(items.isAutoDelete());
        // auto-delete is false for a role that does not set it.
        assertFalse(box.isAutoDelete());
        // The two ends of the relation point at each other, and a role can also be looked up by
        // name.
        assertEquals(items, box.getConnectedRole());
        assertEquals(items, rel.getRole("items"));
        // role-b of a uni-directional relation is not visible in its class
        assertTrue(box.isVisibleInClass());
        assertFalse(items.isVisibleInClass());

        // the base model is imported implicitly
        assertNotNull(repo.getClassDescriptor("com.belmemex.models.base.BObject"));
        // An unknown class name gives null, not an exception.
        assertNull(repo.getClassDescriptor("test.shop.Missing"));
    }
}
