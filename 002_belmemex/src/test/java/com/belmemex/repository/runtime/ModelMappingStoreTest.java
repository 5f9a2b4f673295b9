package com.belmemex.repository.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The personal model (with the base model it imports) as the object manager maps it: every
 * attribute is a public field of the class's value object, every end of a relation that is
 * visible in a class has its "<far role>By<relation>" field (a collection for a many end, the
 * value object and its "__id" key for a one end), ids have the form the table names need.
 */
public class ModelMappingStoreTest {

	@Test
	public void personalAndBaseModelsMatchTheirValueObjects() throws Exception {
		IRepositoryDescriptor repository = RepositoryFactory.getInstance().getRepository(
				getClass().getClassLoader(), "com.belmemex.models.personal");
		IClassDescriptor[] classes = repository.getClasses();
		assertEquals(24, classes.length);

		Set<String> ids = new HashSet<String>();
		for (IClassDescriptor cd : classes) {
			assertTrue(cd.getName(), cd.getId().matches("[0-9a-f]{32}") && ids.add(cd.getId()));
			Class vo = cd.getJavaVoClass();
			for (IAttributeDescriptor attribute : cd.getAttributes()) {
				Field field = field(vo, attribute.getName());
				assertTrue(vo + "." + attribute.getName(), attribute.getType().getJavaType().isAssignableFrom(field.getType()));
				assertTrue(attribute.getId().matches("[0-9a-f]{32}"));
			}
			for (IRoleDescriptor role : cd.getHostedRoles()) {
				IRoleDescriptor far = role.getConnectedRole();
				String name = far.getName() + "By" + role.getRelationDescriptor().getName();
				boolean farIsMany = far.getCardinality() > 1;
				if (!farIsMany && role.getCardinality() > 1) {
					field(vo, name + "__id");
				}
				if (role.isVisibleInClass()) {
					Field field = field(vo, name);
					assertEquals(vo + "." + name, farIsMany, Collection.class.isAssignableFrom(field.getType()));
				}
			}
		}
		assertEquals("AObject's id", "00000000000000000000000000000001",
				repository.getClassDescriptor("com.belmemex.models.base.AObject").getAttributeDescriptor("id").getId());
		assertEquals("8ae48aaffc3a4ebf00fc3a4f49999111",
				repository.getClassDescriptor("com.belmemex.models.personal.BinaryMapping").getId());
	}

	private Field field(Class type, String name) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				assertTrue(type + "." + name + " is not public", Modifier.isPublic(field.getModifiers()));
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		fail(type.getName() + " has no field " + name);
		return null;
	}
}
