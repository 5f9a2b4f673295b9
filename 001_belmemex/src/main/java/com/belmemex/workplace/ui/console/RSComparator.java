/*
 * Orders replication services by comparing their service ids. Any pair where either object is not
 * an IReplicationService compares as equal.
 */
package com.belmemex.workplace.ui.console;

import com.belmemex.p2prs.IReplicationService;

import java.util.Comparator;

class RSComparator implements Comparator{
	public int compare(Object a, Object b){
		if(a instanceof IReplicationService &&
		   b instanceof IReplicationService){
		   	IReplicationService rs1 = (IReplicationService)a;
		   	IReplicationService rs2 = (IReplicationService)b;
		   	return rs1.getServiceId().compareTo(rs2.getServiceId());
		}else
			return 0;
	}
	public boolean equals(Object obj){
		return super.equals(obj);
	}
}
