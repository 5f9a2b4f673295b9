/*
 * Maps a database kind name to an int constant.
 */
package com.belmemex.dbupdater;

public class DbKind {
	public final static int MSSQL=0,
							QED=1,
							DERBY=2;
	
	/**
	 * Ignores case and spaces, so "De rby" gives DERBY; any unknown name falls back to MSSQL.
	 */
	public static final int getKindConstant(String s){
		if((s.toLowerCase().replaceAll(" ","")).equals("qed"))
			return QED;
		else if((s.toLowerCase().replaceAll(" ","")).equals("derby"))
			return DERBY;			
		else if((s.toLowerCase().replaceAll(" ","")).equals("mssql"))
			return  MSSQL;			
		else return MSSQL;		
	}
}
