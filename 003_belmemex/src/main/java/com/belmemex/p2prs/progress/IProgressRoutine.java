package com.belmemex.p2prs.progress;

/** =========================================================================
 * This interface provides progress updates of data transfer occurring via
 * upload and download operations. Each implementation of this interface
 * must configure an event filter that will trigger execution of the update method. 
 * ========================================================================= */
public interface IProgressRoutine
{
   /** =========================================================================
     * OVERVIEW
     *   Called by progress update daemon to notify implementation of currently
     *   transferred data size.
	 *   Implementation can return one of the following values:
	 *
	 *   PROGRESS_QUIET
	 *   PROGRESS_CANCEL
	 *   PROGRESS_CONTINUE
	 *   PROGRESS_STOP
     * 
     * ========================================================================= */
   public int update( ProgressInfo progressInfo );
   
   /**
    * The possible results of update(). Only CONTINUE is positive, CANCEL is zero, and QUIET and
    * STOP are negative.
    */
   public static final int PROGRESS_STOP     =-2;
   public static final int PROGRESS_QUIET    =-1;
   public static final int PROGRESS_CANCEL   = 0;
   public static final int PROGRESS_CONTINUE = 1;
   
   /**
    * ProgressRI uses the filter data as the replica type of its ProgressInfo, so this must return
    * a filter.
    */
   public ProgressFilter getFilter();
}
