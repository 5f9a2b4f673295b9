package com.belmemex.p2prs.progress;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;

public class ProgressFilter
{
	/**
	 * Levels are bit flags and can be combined with |.
	 */
	public static final int  TOTAL_PROGRESS    =1;
	public static final int  DETAILED_PROGRESS =2;
	
	public static final String TOTAL_TYPE      ="__TOTAL_TYPE__";
	/**
	 * Matches overall progress instead of one replica type and asks for both levels: 2 | 1 = 3.
	 */
	public static final ProgressFilter TOTAL_FILTER =
		                new ProgressFilter( TOTAL_TYPE, ProgressFilter.DETAILED_PROGRESS | ProgressFilter.TOTAL_PROGRESS );
	
	private   int     level;
	/**
	 * This can be one of the following:
	 *  - Replica Types
	 *  - "Total" client progress as a transfer thread limiter (TOTAL_TYPE);
	 *     Progress after each read/write operation is updated for TOTAL_TYPE.
	 */
	private   String  data;
	
	public int getLevel(){return this.level;}
	public String getData(){return this.data;}
	
	public ProgressFilter( String data, int level )
	{
	   // Null data is rejected, so getData() never returns null.
	   RSErrMessage.throwNullPointerException( data );
	   
	   this.data=data;
	   this.level=level;
	   
	   Logger.trace( this, new StringBuilder( "CTOR for ProgressFilter() FD|PL " )
	                           .append( data )
	                           .append( "|" )
	                           .append( level )
	                           .toString() );
	}
}
