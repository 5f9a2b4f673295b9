/*
 * The fixture builds a global space from the standard model's deployment jar, and the test checks
 * that it reports that model's name and version. An object manager opened on the space must have a
 * binaries folder and no pending schema changes. A workspace created in it must have its creator
 * as the only user and the only manager.
 */
package com.belmemex.models.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.repository.DeploymentPackageHelper;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * The standard model's deployment jar deployed to a global space: its database is made from the
 * model, and a workspace lives in it.
 */
public class GlobalSpaceStoreTest {

	@Test
	public void standardModelMakesAGlobalSpaceDatabaseWithAWorkspace() throws Exception {
		GlobalSpaceInfo info = StandardStoreFixture.newGlobalSpace("Deploy");
		assertEquals("com.belmemex.models.standard", info.getModelName());
		// The version is compared as an exact string, so deploying a jar with a different model
		// version fails this test.
		assertEquals("1.4.0.2", info.getModelVersion());

		IObjectManager om = ObjectManagerFactory.getInstance().createObjectManager(info, null);
		assertEquals("com.belmemex.models.standard", om.getRepositoryDescriptor().getName());
		// The binaries folder sits directly inside the folder named by getDatabaseName().
		assertTrue(new File(info.getDatabaseName(), "binaries").isDirectory());
		// the tables were made from the model: analysing the same model again plans nothing
		byte[] jar = DeploymentPackageHelper.toBytes(new FileInputStream(StandardStoreFixture.MODEL_JAR));
		// trim() makes a plan that is only whitespace count as empty.
		assertEquals("", om.analyzeDatabaseBeforeUpdate(jar).toString().trim());

		IConnection connection = StandardStoreFixture.newWorkspace(om, "Team", null);
		DynamicSpace ds = om.getDynamicSpace("Team");
		assertNotNull(ds);
		assertEquals(ds, connection.getDynamicSpace());
		// The personal account's id serves as the login name of the workspace creator.
		assertEquals(Personal.getAccount().getAccountId(), connection.getUser().getLoginName());
		// There is exactly one user, the creator, and the same user is the only member of the
		// manager group.
		assertEquals(1, ds.getUsers().size());
		assertEquals(1, ds.getManagerUserGroup().getUsers().size());
		assertNotNull(ds.getParticipantUserGroup());
		assertNotNull(ds.getGuestUserGroup());
		// createdBy is set to the user of the connection that made the workspace.
		assertEquals(connection.getUser(), ds.getCreatedBy());
	}
}
