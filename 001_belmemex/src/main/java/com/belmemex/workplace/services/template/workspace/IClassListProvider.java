/*
 * Single-method source of a string list exposed as the class list.
 */
package com.belmemex.workplace.services.template.workspace;

import java.util.List;

public interface IClassListProvider
{
	public List<String> getClassList();
}
