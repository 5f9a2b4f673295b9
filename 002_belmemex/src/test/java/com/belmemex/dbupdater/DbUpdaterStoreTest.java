/*
 * Runs DbUpdater against an embedded Derby database in three rounds. First, version 1.0.0 of the
 * model creates the class table, and a row is written to it directly over JDBC. Next, version
 * 1.0.1, which adds one string attribute, is analyzed and applied. Finally, a new analysis of that
 * version must find nothing left to change, and the row must still hold its title, with null in
 * the new column.
 */
package com.belmemex.dbupdater;

import static org.junit.Assert.assertEquals;

import com.belmemex.objectmanager.StoreTestHome;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.repository.runtime.RepositoryFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * Schema analysis and upgrade of DbUpdater on Derby: a model whose class gains an attribute.
 */
public class DbUpdaterStoreTest {

	/**
	 * Ids of the class and its two attributes, in the 32-character lowercase hex form. The table
	 * and column names below are built from them.
	 */
	private static final String CLASS_ID = "5e1f0c6a9d1b4c3e8f2a7b6c5d4e3f21";
	private static final String TITLE_ID = "5e1f0c6a9d1b4c3e8f2a7b6c5d4e3f22";
	private static final String NOTE_ID = "5e1f0c6a9d1b4c3e8f2a7b6c5d4e3f23";
	/**
	 * Class tables are named ic_<class name>_<class id>, and their columns ia_<attribute id>.
	 */
	private static final String TABLE = "ic_Item_" + CLASS_ID;

	@Test
	public void analysisFindsAnAddedAttributeAndUpdateAddsItKeepingTheRows() throws Exception {
		File home = StoreTestHome.init();
		String db = new File(home, "dbupdater").getAbsolutePath();

		// Analyzing the first version against the database and updating creates the table for
		// Item.
		DbUpdater updater = new DbUpdater(DbKind.DERBY, "", db, "tester", "secret");
		updater.analyze(model(home, "v1", "1.0.0", ""));
		updater.update();

		Connection connection = connect(db);
		Statement statement = connection.createStatement();
		// The column of AObject's id attribute gets the class id followed by 32 more hex
		// characters, and only the title is set besides it.
		statement.executeUpdate("INSERT INTO " + TABLE + " (ia_00000000000000000000000000000001, ia_" + TITLE_ID
				+ ") VALUES ('" + CLASS_ID + "0123456789abcdef0123456789abcdef', 'kept')");
		connection.close();

		String note = "<attribute name=\"note\" id=\"" + NOTE_ID + "\" type=\"string\" length=\"50\"/>";
		IRepositoryDescriptor v2 = model(home, "v2", "1.0.1", note);
		updater = new DbUpdater(DbKind.DERBY, "", db, "tester", "secret");
		updater.analyze(v2);
		// Only Item differs. The class is to be modified, within it just the note attribute is to
		// be created, and the model has no relations to touch.
		DbClass[] changed = updater.getUpdatedClasses();
		assertEquals(1, changed.length);
		assertEquals(CLASS_ID, changed[0].getId());
		assertEquals(DbUpdateType.SHOULD_BE_MODIFIED, changed[0].getUpdateType());
		assertEquals(DbUpdateType.SHOULD_BE_CREATED, changed[0].getAttrById(NOTE_ID).getUpdateType());
		assertEquals(0, updater.getUpdatedRelations().length);
		updater.update();

		// A new updater analyzes the same version against the upgraded schema, so it must report
		// no changed class.
		updater = new DbUpdater(DbKind.DERBY, "", db, "tester", "secret");
		updater.analyze(v2);
		assertEquals(0, updater.getUpdatedClasses().length);

		connection = connect(db);
		ResultSet rows = connection.createStatement().executeQuery("SELECT ia_" + TITLE_ID + ", ia_" + NOTE_ID + " FROM " + TABLE);
		// Exactly one row was inserted, so a single next() reaches it.
		rows.next();
		assertEquals("kept", rows.getString(1));
		// A row written before the column existed reads null there.
		assertEquals(null, rows.getString(2));
		connection.close();
	}

	/**
	 * A model "test.dbupdater" with one class Item (derived from AObject), read through the
	 * program's class loader path as the models of the program are.
	 */
	private IRepositoryDescriptor model(File home, String dir, String version, String extraAttribute) throws Exception {
		// Each version gets its own models-<dir> root, so the two bm.xml files are kept apart on
		// disk.
		File root = new File(home, "models-" + dir);
		File folder = new File(root, "test/dbupdater");
		folder.mkdirs();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<repositoryDescriptor name=\"test.dbupdater\" version=\"" + version + "\" provider=\"test\">\n"
				+ "  <language name=\"en\"/>\n"
				+ "  <class name=\"Item\" id=\"" + CLASS_ID + "\" parent-name=\"com.belmemex.models.base.AObject\">\n"
				+ "    <attribute name=\"title\" id=\"" + TITLE_ID + "\" type=\"string\" length=\"100\"/>\n"
				+ "    " + extraAttribute + "\n"
				+ "  </class>\n"
				+ "</repositoryDescriptor>\n";
		FileOutputStream out = new FileOutputStream(new File(folder, "bm.xml"));
		out.write(xml.getBytes("UTF-8"));
		out.close();
		// Lookups go to the test's class loader first and then to root, where
		// test/dbupdater/bm.xml lies.
		ClassLoader loader = new URLClassLoader(new URL[] { root.toURI().toURL() }, getClass().getClassLoader());
		return RepositoryFactory.getInstance().getRepository(loader, "test.dbupdater");
	}

	private Connection connect(String db) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("user", "tester");
		properties.setProperty("password", "secret");
		// Embedded Derby URL for the same path, user and password the updater was given.
		return DriverManager.getConnection("jdbc:derby:" + db, properties);
	}
}
