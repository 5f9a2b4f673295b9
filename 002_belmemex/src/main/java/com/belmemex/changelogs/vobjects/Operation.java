/*
 * Fixed set of change operations with ids -1 to 2, collected in a static set that getOperation
 * searches by id.
 */
package com.belmemex.changelogs.vobjects;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Operation extends NamedIdentificator {
	/**
	 * The constants are declared before the static block, so all four exist when it adds them to
	 * the set.
	 */
	public final static Operation DUMMY = new Operation(-1, "operation.dummy");
	public final static Operation INSERT = new Operation(0, "operation.insert");
	public final static Operation UPDATE = new Operation(1, "operation.update");
	public final static Operation DELETE = new Operation(2, "operation.delete");

	public static Set<Operation> operations = new HashSet<Operation>();

	static {
		operations.add(DUMMY);
		operations.add(INSERT);
		operations.add(UPDATE);
		operations.add(DELETE);
	}

	public Operation(Integer id, String name) {
		super(id);
		setName(name);
	}

	/**
	 * Linear search by id that returns DUMMY for an unknown id; for example, 1 gives UPDATE and 7
	 * gives DUMMY.
	 */
	public static Operation getOperation(Integer id) {
		Iterator<Operation> it = operations.iterator();
		Operation res = DUMMY;
		Operation op = null;
		while(it.hasNext()) {
			op = it.next();
			if(op.getId().equals(id)){
				return op;
			}
		}
		return res;
	}
}
