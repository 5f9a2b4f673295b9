package com.belmemex.workplace.services;

import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.repository.DeploymentPackageHelper;
import com.belmemex.repository.ModelInfo;

import java.io.File;
import java.lang.reflect.Proxy;

/**
 * Registers a new workspace of the standard model in the personal store, as the New Workspace
 * wizard does, and opens its object manager; the caller adds the dynamic space and its users.
 */
public class SpaceFixture {

	/** Made by the build of 005_standard before this module's tests run. */
	private static final File MODEL_JAR = new File("../005_standard/target/com.belmemex.models.standard.jar");

	public static IObjectManager open(String name) throws Exception {
		PlatformFixture.start();
		IConnection personal = PersonalStoreFixture.open();
		ModelInfo model = DeploymentPackageHelper.getModelInfo(MODEL_JAR.getAbsolutePath());
		GlobalSpaceInfo info = GlobalSpaceInfo.newGlobalSpaceInfoInstance(personal);
		info.setName(name);
		info.setDescription("");
		info.setDeploymentPackage(MODEL_JAR, MODEL_JAR.getName());
		info.setOwnerAccountId(Personal.getAccount().getId().toString());
		info.setOwnerPeerId(Personal.getComputer().getId().toString());
		info.setModelName(model.getName());
		info.setModelVersion(model.getVersion());
		info.setModelProvider(model.getProvider());
		info.setDatabaseName(ObjectManagerFactory.getDbProperties().get("database.objects.location") + File.separator
				+ "spaces" + File.separator + "GS_" + name.toLowerCase());
		info.setDatabaseHost(info.getId().toString());
		info.setDatabaseUser((String) ObjectManagerFactory.getDbProperties().get("database.objects.userName"));
		info.setDatabasePass((String) ObjectManagerFactory.getDbProperties().get("database.objects.password"));
		info.store();
		return ObjectManagerFactory.getInstance().createObjectManager(info, null);
	}

	/** The open workspace as the program's adapter hands it on: its dynamic space and connection. */
	public static IDynamicSpaceAdapter adapter(final IConnection connection) {
		final DynamicSpace space = connection.getDynamicSpace();
		return (IDynamicSpaceAdapter) Proxy.newProxyInstance(SpaceFixture.class.getClassLoader(),
				new Class<?>[] { IDynamicSpaceAdapter.class }, (proxy, method, args) -> method.getName().equals(
						"getDynamicSpace") ? space : method.getName().equals("getConnection") ? connection : null);
	}
}
