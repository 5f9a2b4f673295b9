/*
 * Pairs a progress routine with the ProgressInfo it reports on. The constructor builds that
 * ProgressInfo from the routine's filter data, so the routine must return a non-null filter.
 * setProgressRoutine later swaps only the routine and leaves the existing ProgressInfo and its
 * type in place.
 */
package com.belmemex.p2prs.progress;

import com.belmemex.icelog.Logger;

public final class ProgressRI
{
   private ProgressInfo progressInfo = null;
   private IProgressRoutine progressRoutine = null;
   
   public void setProgressRoutine( IProgressRoutine progressRoutine )
   {
   	this.progressRoutine = progressRoutine;
   }
   
   public ProgressInfo getProgressInfo() { return progressInfo; }
   
   public IProgressRoutine getProgressRoutine(){  return progressRoutine; }
   
   public ProgressRI( IProgressRoutine cp )
   {
      progressRoutine = cp;
      progressInfo = new ProgressInfo( cp.getFilter().getData() );
      
      Logger.trace( this, new StringBuilder( "CTOR for ProgressRI() PROGRESS DATA|ROUTINE: " )
                              .append( cp.getFilter().getData() ).append( "|" )
                              .append( cp               ).append( "|" )
                              .append( this ).toString() );
   }
}
