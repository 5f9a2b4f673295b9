package com.belmemex.workplace.ui.documents;

import java.util.Map;

/**
 * Exported description of a business object, written to and read from an XML file with
 * java.beans.XMLEncoder/XMLDecoder. It records the object's class and the business model it
 * belongs to, the display values of its attributes keyed by caption, and the raw values of its
 * attributes keyed by attribute name. Being an XML bean, it has a public no-argument constructor
 * and a getter and setter for each property.
 */
public class IObjectReflectionBean {

	private String classType;
	private String type;
	private String name;
	private String createdBy;
	private String version;
	private String classDescriptorFullName;
	private String modelName;
	private String modelProvider;
	private String modelVersion;
	private Map<String, Object> attributes;
	private Map<String, Object> realAttributes;

	public IObjectReflectionBean() {
	}

	/**
	 * @param classType marker of an exported business object
	 * @param type simple class name of the object
	 * @param name the object's text
	 * @param createdBy name of the creator
	 * @param version version of the workplace that wrote the file
	 * @param classDescriptorFullName full name of the object's class descriptor
	 * @param modelName name of the business model
	 * @param modelProvider provider of the business model
	 * @param modelVersion version of the business model
	 * @param attributes display values keyed by attribute caption
	 * @param realAttributes values as text keyed by attribute name
	 */
	public IObjectReflectionBean(String classType, String type, String name, String createdBy, String version,
			String classDescriptorFullName, String modelName, String modelProvider, String modelVersion,
			Map<String, Object> attributes, Map<String, Object> realAttributes) {
		this.classType = classType;
		this.type = type;
		this.name = name;
		this.createdBy = createdBy;
		this.version = version;
		this.classDescriptorFullName = classDescriptorFullName;
		this.modelName = modelName;
		this.modelProvider = modelProvider;
		this.modelVersion = modelVersion;
		this.attributes = attributes;
		this.realAttributes = realAttributes;
	}

	public String getClassType() {
		return classType;
	}

	public void setClassType(String classType) {
		this.classType = classType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getClassDescriptorFullName() {
		return classDescriptorFullName;
	}

	public void setClassDescriptorFullName(String classDescriptorFullName) {
		this.classDescriptorFullName = classDescriptorFullName;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getModelProvider() {
		return modelProvider;
	}

	public void setModelProvider(String modelProvider) {
		this.modelProvider = modelProvider;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public Map<String, Object> getRealAttributes() {
		return realAttributes;
	}

	public void setRealAttributes(Map<String, Object> realAttributes) {
		this.realAttributes = realAttributes;
	}
}
