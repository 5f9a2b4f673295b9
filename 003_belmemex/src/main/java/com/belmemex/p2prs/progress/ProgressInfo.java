package com.belmemex.p2prs.progress;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.replica.ReplicaInfo;

/**
 * Byte counters for one transfer. The cumulative updates and the transferred getter and setter are
 * synchronized, while the other fields are only volatile.
 */
public final class ProgressInfo
{
	/**
	 * This can be one of the following:
	 *  - Replica Types
	 *  - "Total" client progress as a transfer thread limiter (TOTAL_TYPE);
	 *     Progress after each read/write operation is updated for TOTAL_TYPE.
	 */
	private String      replicaType = null;
	private ReplicaInfo replicaInfo = null;
	
	private volatile long totalSize = 0;
	private volatile long streamSize= 0;
	
	private volatile long totalBytesTransferred  = 0;
	private volatile long streamBytesTransferred = 0;   
	/**
	 * Total size can be under-estimated at the starting time due to multiple
	 * refactoring operations by the server and/or multiple formats of replicas.
	 * So, totalBytesTransferred may be greater than totalSize due to obtained
	 * end of transfer marks. This delta between totalSize and totalBytesTransferred
	 * is accumulated here while totalBytesTransferred is capped at totalSize.
	 * It may be usful for debugging and profiling purposes, so it may be
	 * provides by get()
	 */
	private volatile long totalSizeCausedByErrors = 0;

	public final long getStreamBytesTransferred() {return streamBytesTransferred;}
	
	public final long getStreamSize() {return streamSize;}
	
	public final synchronized long getTotalBytesTransferred() { return totalBytesTransferred; }

	public final ReplicaInfo getReplicaInfo() {return replicaInfo;}
	
	public final ProgressInfo setStreamBytesTransferred( long streamBytesTransferred )
	{
		this.streamBytesTransferred = streamBytesTransferred;
		return this;
	}

	public final synchronized ProgressInfo setTotalBytesTransferred( long totalBytesTransferred )
	{
		this.totalBytesTransferred= totalBytesTransferred;
		return this;
	}

	public final String getReplicaType() {return this.replicaType;}
	
	public final ProgressInfo setReplicaType( String replicaType )
	{
		this.replicaType = replicaType;
		return this;
	}
	
	/**
	 * Replaces totalSize with the replica's size and keeps the bytes already counted. A null
	 * replicaInfo throws on getType().
	 */
	public final ProgressInfo setReplicaInfo( ReplicaInfo replicaInfo )
	{
		this.replicaInfo= replicaInfo;
		this.replicaType= replicaInfo.getType();
		totalSize = replicaInfo.getSize();
		return this;
	}

	public final ProgressInfo setStreamSize(long streamSize)
	{
		this.streamSize = streamSize;
		return this;
	}
	
	public final long getTotalSize() { return totalSize; }

	public final ProgressInfo setTotalSize( long totalSize )
	{
		this.totalSize = totalSize;
		return this;
	}
	
	/**
	 * Grows the expected total when more data turns up than estimated. Nothing is capped here.
	 */
	public final synchronized ProgressInfo updateTotalSize( long offset )
	{
		totalSize += offset;
		
		Logger.trace( this, new StringBuilder( "TYPE|ADDB|TS: " )
		                           .append( replicaType  ).append( "|" )
		                           .append( offset ).append( "|" )
		                           .append( totalSize    ).toString() );
		
		return this;
	}
	
	/**
	 * The transferred count is capped at totalSize and the excess is kept. With totalSize 1000,
	 * 900 already transferred and an offset of 250, transferred becomes 1000 and 150 is added to
	 * totalSizeCausedByErrors.
	 */
	public final synchronized ProgressInfo updateTotalBytesTransferred( long offset )
	{
		totalBytesTransferred += offset;
		if ( totalBytesTransferred > totalSize )
		{
			totalSizeCausedByErrors+=(totalBytesTransferred - totalSize);
			totalBytesTransferred= totalSize;
		}
		
		Logger.trace( this, new StringBuilder( "TYPE|ADDB|TBT: " )
		                           .append( replicaType  ).append( "|" )
		                           .append( offset ).append( "|" )
		                           .append( totalBytesTransferred ).toString() );

		return this;
	}

	public final long getTotalSizeCausedByErrors(){return totalSizeCausedByErrors;}
	/**
	 * Eliminates the difference between totalSize and totalBytesTransferred.
	 * This method must be called at the end of transfer operation
	 * and ONLY at that time. 
	 */
	public final void align()
	{
	   Logger.trace( this, new StringBuilder( "{ PROGRESS ALIGNMENT TS|TBT: " )
                              .append( totalSize            ).append( "|" )
                              .append( totalBytesTransferred ).toString() );
		// The total becomes what was actually counted, so 800 of 1000 ends as 800/800 and
		// isAligned() returns true.
		totalSize = totalBytesTransferred; 
		Logger.trace( this, new StringBuilder( "} PROGRESS ALIGNMENT: " )
                              .append( totalSize ).toString() );
	}
	
	public final boolean isAligned() { return totalSize == totalBytesTransferred; }
	
	public ProgressInfo( ReplicaInfo replicaInfo )
	{
	   RSErrMessage.throwNullPointerException( replicaInfo );
	   
	   this.replicaInfo = replicaInfo;
	   this.totalSize = replicaInfo.getSize();
	   this.replicaType = replicaInfo.getType();
	}
	
	/**
	 * Only the stream size is set. replicaType stays null, and dump() then leaves it out.
	 */
	public ProgressInfo( int streamSize )
	{
	   this.streamSize=streamSize;
	}
	
	/**
	 * Totals start at zero. Until updateTotalSize raises the total, updateTotalBytesTransferred
	 * caps every byte to zero and counts it as error delta.
	 */
	public ProgressInfo( String replicaType )
	{
	   RSErrMessage.throwNullPointerException( replicaType );
		   
	   this.replicaType = replicaType;
	}
	
	public final StringBuffer dump()
	{
	   StringBuffer sbuf = new StringBuffer(64);
	   
	   // When replicaType is null, the first value after the header is the total size.
	   sbuf.append( "Type|TS|SS|TBT|SBT|TSE: " );
	   
	   if ( replicaType != null )
	   {
		   sbuf.append( replicaType ).append( "|" );
	   }
	   
	   sbuf.append( totalSize            ).append( "|" )
		   .append( streamSize           ).append( "|" )
		   .append( totalBytesTransferred      ).append( "|" )
		   .append( streamBytesTransferred      ).append( "|" )
		   .append( totalSizeCausedByErrors  );
	   
	   return sbuf;
	}
}
