/*
 * Single action that builds relations between objects, taking its input from the implementation.
 */
package com.belmemex.workplace.services.template.workspace.impl;

public interface IRelationMaker {
	public void makeRelations();

}
