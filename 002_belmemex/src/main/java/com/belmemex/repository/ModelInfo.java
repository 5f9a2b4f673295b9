package com.belmemex.repository;

/**
 * Name, version and provider of a business model, as read from the manifest of its deployment
 * package.
 *
 * @see DeploymentPackageHelper#getModelInfo(java.io.InputStream)
 */
public class ModelInfo {

	private String name;
	private String version;
	private String provider;

	public ModelInfo(String name, String version, String provider) {
		this.name = name;
		this.version = version;
		this.provider = provider;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null when the package has no version header.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Null when the package has no provider header.
	 */
	public String getProvider() {
		return provider;
	}
}
