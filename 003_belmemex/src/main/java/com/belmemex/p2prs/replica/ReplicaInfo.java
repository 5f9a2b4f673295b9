package com.belmemex.p2prs.replica;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.bo.BOReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.fetch.utils.PieceUtils;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Please use the valueOf method in order to avoid null information
 */
public class ReplicaInfo {
	
	/**
	 * Piece sizes run from 1 MiB to 2 MiB, aiming at no more than 2048 pieces.
	 */
	private static final int PIECE_MIN_SIZE = 1024 * 1024;
	private static final int PIECE_MAX_SIZE = 2048 * 1024;
	private static final int PICE_MAX_NBR = 2048;
	
    /**
     * Byte offset reached per piece number; a plain map, unlike the synchronized holder map.
     */
    private Map<Integer, Integer>/*<PieceNbr, Offset>*/ pieceDownloadedOffset = new HashMap<Integer, Integer>();

    private static Log log = LogService.getLog(ReplicaInfo.class);
    
    /**
     * replica holders list
     */
    private Map<PeerInfo, ReplicaHolder> replicaHolderList = Collections.synchronizedMap(new HashMap<PeerInfo, ReplicaHolder>());
    
    /**
     * time stamp of replica last update date
     */
    protected volatile long timeStamp = 0;
    
    /**
     * Replica.s size
     */
    protected volatile long size = 0;
    
    /**
     * Replica.s number of pieces
     */
    protected volatile int pieceNbr = 0;
    
    /**
     * Replica.s  size of a piece
     */
    protected volatile int pieceSize = 0;
    
    /**
     * CRC
     */
    protected volatile long crc = 0;
    
    /**
     * Size as Object
     */
    protected volatile Long lsize = null;
    
    /**
     * The replica.s type, example : image, html page, MS Word document, etc)
     */
    protected volatile String type = null;
    
    /**
     * Non persistent data can be temporary attached to this replica for further
     * processing.
     */
    protected volatile byte [] rtData = null;
    
    /**
     * Download state
     */
    protected volatile boolean dlst = false;
    
    /**
     * Is the content zipped before storage
     */
    protected volatile boolean zipe = false;
    
    /**
     * Multicast replication indicator
     */
    protected volatile boolean multi = true;
    
    /**
     * Replica.s numerical index on the storage
     */
    protected volatile long ruid = 0;
    
    /**
     * Information on the creator of the replica
     */
    protected volatile PeerInfo peerInfo = null;
    
    /**
     * Reused buffer for the string form of the replica
     */
    protected volatile StringBuffer toString = null;
    
    /**
     * Replica priority, see the *_PRIORITY constants; values from
     * REAL_TIME_PRIORITY upwards are treated in real time
     */
    protected volatile int priority = 0;
    
   
    //Allow use of ReplicaInfo in hash-based collections
    @Override
	public int hashCode() {
    	 // Built from the ruid and the maker's code, so a null peerInfo throws here.
    	 return new Long(hash()).hashCode();
    }
    
    
    /**
     * Leaves peerInfo and type null and ruid 0; hash, toString and isDummy throw until a peer is
     * set.
     */
    protected ReplicaInfo() {
        
    }

    /**
     * Constructor <code>ReplicaInfo</code>
     * 
     * @param peerInfo {@link PeerInfo}
     * @param sType {@link String}
     */
    public ReplicaInfo(PeerInfo peerInfo, String sType) {
        
        // Checks run only with debug logging on; an empty type is rejected like a null one.
        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(peerInfo);
            RSErrMessage.throwNullPointerException(sType);
            RSErrMessage.throwNullPointerException((0 == sType.length()) ? null : sType);
        }
        
        this.ruid = Ruid.newRuid();
        this.type = sType;
        this.peerInfo = peerInfo;
    }
    
    public ReplicaInfo(PeerInfo peerInfo, long ruid, String sType) {
        
        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(peerInfo);
            RSErrMessage.throwNullPointerException(sType);
            RSErrMessage.throwNullPointerException((0 == sType.length()) ? null : sType);
        }
        
        this.type = sType;
        this.ruid = ruid;
        this.peerInfo = peerInfo;
    }
    
    /**
     * Method <code>valueOf</code> generates an object with valid content only
     * for the peer information, the ruid is set to 0.
     * 
     * @param peerInfo {@link PeerInfo}
     * 
     * @return {@link ReplicaInfo}
     */
    public static final ReplicaInfo valueOf(PeerInfo peerInfo) {
        
        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(peerInfo);
        }
        
        ReplicaInfo answer = new ReplicaInfo();
        
        answer.peerInfo = peerInfo;
        
        return answer;
    }

    /**
     * Method <code>valueOf</code> generates an object with valid content only
     * for the ruid information, the peer information is set to 0.
     * 
     * @param ruid {@link long}
     * 
     * @return {@link ReplicaInfo}
     */
    public static final ReplicaInfo valueOf(long ruid) {
        
        ReplicaInfo answer = new ReplicaInfo();
        
        // Unlike the other valueOf, the ruid is set and the peer is built from code 0.
        answer.peerInfo = PeerInfo.valueOf(0L);
        answer.ruid = ruid;
        
        return answer;
    }
    
    @Override
    public synchronized String toString() {
        
        // One buffer per instance, made on first use and cleared before each build; maker 42 and
        // ruid 7 give "42/7".
        if (null == this.toString) {
            this.toString = new StringBuffer(32);
        }
        
        this.toString.setLength(0);
        
        this.toString.append(getMakerCode()).append("/").append(this.ruid);
        
        return this.toString.toString();
    }

    /**
     * Method <code>makeName</code> returns the ReplicationService canonical
     * name.
     * 
     * @return {@link String}
     */
    public String makeName() {
        
        return toString();
    }
    
    /**
     * Method <code>hash</code> computes the digest key for the replica.
     * 
     * @return long
     */
    public long hash() {

        // Key layout: ruid in bytes 0-7, maker code in bytes 8-15; each converted array must hold
        // at least 8 bytes.
        byte [] bRuid = SecurityUtils.convert(this.ruid);

        byte [] bCode = SecurityUtils.convert(this.peerInfo.getCode());

        byte [] a = new byte[16];

        System.arraycopy(bRuid, 0, a, 0, 8);
        System.arraycopy(bCode, 0, a, 8, 8);
        
        return SecurityUtils.longHash(a);
    }
    
    /**
     * Method <code>getCurrentTime</code> generates an object with the current
     * time (GMT), the current time can be retrieve by invoking the getTime()
     * method.
     * 
     * @return {@link Calendar}
     */
    public static Calendar getCurrentTime() {
        
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * Method <code>getCreationTime</code> generates an object with the
     * replica's creation date/time (GMT), the date/time can be retrieve by
     * invoking the getTime() method.
     * 
     * @return {@link Calendar}
     */
    public Calendar getCreationTime() {
        Calendar answer = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        
        // Reads the ruid as epoch milliseconds; a ruid of 1 gives one millisecond past the epoch.
        answer.setTimeInMillis(this.ruid);
        
        return answer;
    }
    
    /**
     * Method <code>getMakerCode</code> returns the maker (peer) ID.
     * 
     * @return long
     */
    public long getMakerCode() {
        
        return this.peerInfo.getCode();
    }

    /**
     * Method <code>getSize</code> returns this size of the replica.
     * 
     * @return long
     */
    public long getSize() {
        
        return this.size;
    }
    
    /**
     * Method <code>getLSize</code> returns this size of the replica.
     * 
     * @return {@link Long}
     */
    public Long getLSize() {
        
        // Cached on first call; setSize refreshes it.
        if (null == this.lsize) {
            this.lsize = new Long(this.size);
        }
        
        return this.lsize;
    }
    
    /**
     * Method <code>getRuid</code> returns this replica.s internal unique id.
     * 
     * @return long
     */
    public long getRuid() {
        
        return this.ruid;
    }
    
    /**
     * Method <code>getType</code> returns
     * 
     * @return {@link String}
     */
    public String getType() {
        
        return this.type;
    }
    
    /**
     * Method <code>getDlst</code> returns
     * 
     * @return {@link boolean}
     */
    public boolean getDlst() {
        
        return this.dlst;
    }
    
    /**
     * Method <code>getPrio</code> returns
     * 
     * @return {@link int}
     */
    public int getPrio() {
        
        return this.priority;
    }
    
    /**
     * Method <code>getPeerInfo</code> returns
     * 
     * @return {@link PeerInfo}
     */
    public PeerInfo getPeerInfo() {
        
        return this.peerInfo;
    }
    
    /**
     * Method <code>setPeerInfo</code> parameters
     * 
     * @param peerInfo {@link PeerInfo}
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo setPeerInfo(PeerInfo peerInfo) {
        
        // Null is refused only with debug logging on.
        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(peerInfo);
        }
        
        this.peerInfo = peerInfo;
        
        return this;
    }
    
    /**
     * Method <code>setRuid</code> parameters
     * 
     * @param ruid {@link long}
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo setRuid(long ruid) {
        
        this.ruid = ruid;
        
        return this;
    }
    
    /**
     * Method <code>setSize</code> parameters
     * 
     * @param size {@link long}
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo setSize(long size) {
        
        this.size = size;
        // Keeps the cached Long in step with size.
        this.lsize = new Long(this.size);
        
        return this;
    }
    
    /**
     * Method <code>setType</code> parameters
     * 
     * @param sType {@link String}
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo setType(String sType) {
        
        // Checks run only with debug logging on; an empty type is rejected like a null one.
        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(sType);
            RSErrMessage.throwNullPointerException((0 == sType.length()) ? null : sType);
        }
        
        this.type = sType;
        
        return this;
    }
    
    /**
     * Method <code>setDlst</code> parameters
     * 
     * @param dlst {@link boolean}
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo setDlst(boolean dlst) {
        
        this.dlst = dlst;
        
        return this;
    }
    
    /**
     * Method <code>setPrio</code> parameters
     * 
     * @param priority {@link int}
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo setPrio(int priority) {
        
        this.priority = priority;
        
        return this;
    }
    
    /**
     * method <code>dump</code> returns a printable stringified version of the
     * internal data (mainly for tracing).
     * 
     * @return {@link StringBuffer}
     */
    public StringBuffer dump() {
        
        StringBuffer sb = new StringBuffer(64);
        
        sb.append("Ruid|CRC4|Size|Zipe|Prio|Type|Dlst|Mult|Peer -> ");
        sb.append(this.ruid).append("|").append(this.crc).append("|").append(this.size).append("|");
        sb.append(this.zipe).append("|").append(this.priority).append("|").append(this.type).append("|");
        sb.append(this.dlst).append("|").append(this.multi).append("|").append(this.peerInfo);
        
        return sb;
    }
    
    /**
     * Method <code>isEmpty</code> returns
     * 
     * @return {@link boolean}
     */
    public boolean isEmpty() {
        
        // Ruid 0 (NULL_INFO) marks a replica without an id, as valueOf(PeerInfo) produces.
        return 0 == this.ruid;
    }
    
    /**
     * Method <code>getRtData</code> returns
     * 
     * @return {@link byte[]}
     */
    public byte[] getRtData() {
        
        return this.rtData;
    }
    
    /**
     * Method <code>setRtData</code> parameters
     * 
     * @param bRtData {@link byte[]}
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo setRtData(byte[] bRtData) {
        
        this.rtData = bRtData;
        
        return this;
    }
    
    /**
     * Method <code>getZipe</code> returns
     * 
     * @return {@link boolean}
     */
    public boolean getZipe() {
        
        return this.zipe;
    }
    
    /**
     * Method <code>setZipe</code> parameters
     * 
     * @param zipe {@link boolean}
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo setZipe(boolean zipe) {
        
        this.zipe = zipe;
        
        return this;
    }
    
    /**
     * Method <code>getMulti</code> returns
     * 
     * @return {@link boolean}
     */
    public boolean getMulti() {
        
        return this.multi;
    }

    /**
     * Method <code>setMulti</code> parameters
     * 
     * @param multi {@link boolean}
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo setMulti(boolean multi) {
        
        this.multi = multi;
        
        return this;
    }
    
    /**
     * Method <code>isDummy</code> returns
     * 
     * @return {@link boolean}
     */
    public boolean isDummy() {
        
        // Needs both the ruid and the maker code at -1 (DUMMY_INFO); a null peerInfo throws.
        return (-1 == this.ruid) && (-1 == this.peerInfo.getCode());
    }

    /**
     * Method <code>equals</code> returns
     * 
     * @param o {@link Object}
     * 
     * @return {@link boolean}
     */
    public boolean equals(Object o) {

        if (o instanceof ReplicaInfo) {

            ReplicaInfo ri = (ReplicaInfo) o;

            // Compares ruid and peer id, while hashCode uses ruid and peer code; a null peer on
            // either side throws.
            if (ri.getRuid() == this.ruid && ri.getPeerInfo().getId().equals(getPeerInfo().getId())) {

                return true;
            } 
            else {

                return false;
            }
        }

        // Any other type falls back to identity comparison.
        return super.equals(o);
    }
    
    /**
     * Method <code>isRtPrio</code> returns
     * 
     * @return {@link boolean}
     */
    public boolean isRtPrio() {
        
        // Priorities from 64 up to 127 count as real time.
        return this.priority >= ReplicaInfo.REAL_TIME_PRIORITY;
    }
    
    public long getCrc() {
		return crc;
	}
    
    public ReplicaInfo setCrc(long crc) {
		this.crc = crc;
		return this;
	}
    
    public void addHolder(PeerInfo ci, ReplicaHolder cih) {
    	// One holder per peer; a second put for the same peer replaces the first.
    	replicaHolderList.put(ci, cih);
    }
    
    public void removeHolder(PeerInfo ci) {
    	// The stored holder is deleted before leaving the map; a peer without a holder passes
    	// null.
    	ReplicaHolder cih = replicaHolderList.get(ci);
    	BOReplicationService.getInstance().deleteReplicaHolder(cih);
    	replicaHolderList.remove(ci);
    }
    
    public Map<PeerInfo, ReplicaHolder> getReplicaHolderList() {
    	return replicaHolderList;
    }

	public int getPieceNbr() {
		return pieceNbr;
	}

	public void setPieceNbr(int pieceNbr) {
		this.pieceNbr = pieceNbr;
	}
	
	/**
	 * Picks the smallest piece size giving at most 2048 pieces, e.g. 3072 MiB: 1 MiB gives 3072,
	 * so 2 MiB and 1536 pieces.
	 */
	public void calcPieceNbr() {
		int pieceSizeSW = -1;
		
		// The loop variable shadows the field; this.size is the replica size.
		for (int size = PIECE_MIN_SIZE; size <= PIECE_MAX_SIZE; size <<= 1) {
			int pieceNbrSW = (int) ((this.size + size - 1) / size);
			// The test rounds up, so a partial last piece counts against the limit.
			if (pieceNbrSW <= PICE_MAX_NBR) {
				pieceSizeSW = size;
				break;
			}
		}
		
		// Above about 4 GiB no size passes; 2 MiB is used and the count can exceed 2048.
		if (pieceSizeSW == -1)
			pieceSizeSW = PIECE_MAX_SIZE;
		
		this.pieceSize = pieceSizeSW;
		// Rounds up so a partial last piece counts: 200 KiB gives one 1 MiB piece, size 0 gives
		// none.
		this.pieceNbr =  (int)Math.ceil((double)this.size / (double)this.pieceSize);
	}

	public int getPieceSize() {
		return pieceSize;
	}

	public void setPieceSize(int pieceSize) {
		this.pieceSize = pieceSize;
	}
	
	/**
	 * Prints sizing for 200 KiB, then compares two replicas with equal ruid and different peer
	 * ids.
	 */
	public static void main(String[] args) {
		ReplicaInfo ri = new ReplicaInfo();
		ri.setSize(1024 * 200);
		ri.calcPieceNbr();
		System.out.println("Size = " + ri.getSize() + " Piece size = " + ri.getPieceSize() + " Piece nbr = "+ ri.getPieceNbr());
		
		ReplicaInfo ric1 = new ReplicaInfo();
		PeerInfo cinfo1 = new PeerInfo("321111111111111111111111432");
		ric1.setRuid(1);
		ric1.setPeerInfo(cinfo1);
		
		System.out.println("r1 HashCode =" + ric1.hashCode());
		
		ReplicaInfo ric2 = new ReplicaInfo();
		PeerInfo cinfo2 = new PeerInfo("321111111111111133333111432");
		ric2.setPeerInfo(cinfo2);
		ric2.setRuid(1);
		System.out.println("r2 HashCode =" + ric2.hashCode());
		System.out.println("r1=r2 is " + ric1.equals(ric2));
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public void processPieceDownloaded(int pieceNbr) {
		
	}
	
	/**
	 * True only when a holder is registered for that peer.
	 */
	public boolean isReplcaForPeer(PeerInfo cinfo) {
		if (replicaHolderList.containsKey(cinfo))
			return true;
		else
			return false;
	}
	
	public void setReplicaDownloaded() {
	    // The flag is set in memory before the state is persisted.
	    this.dlst = true;
	    BOReplicationService.getInstance().setReplicaDownloaded(this);
	}

	/**
	 * Sums sizes of pieces whose bit is clear, bit i being piece i+1; 0 when the peer has no
	 * holder.
	 */
	public long getNotDownloadSize(PeerInfo ci) {
		ReplicaHolder rh = getReplicaHolderList().get(ci);
		long ret = 0;
		if (rh != null) {
			for (int i = 0; i < getPieceNbr(); i++) {
				if (!rh.getBitMask().getBitSet().get(i)) {
					ret += PieceUtils.getPieceSize(getSize(), getPieceNbr(), getPieceSize(), i+1);
				}
			}
		} else
				return ret;
		return ret;
	}
	
	public void removePieceDownloadedOffset(int pieceNbr) {
		pieceDownloadedOffset.remove(new Integer(pieceNbr));
	}


	public void setPieceDownloadedOffset(int pieceNbr, int val) {
		pieceDownloadedOffset.put(new Integer(pieceNbr), new Integer(val));
	}


	public int getPieceDownloadedOffset(int pieceNbr) {
		Integer ret = pieceDownloadedOffset.get(new Integer(pieceNbr));
		// Pieces with no recorded offset read as 0.
		if (ret == null)
			return 0;
		else
			return ret;
	}
	
	 private transient int numberOfTurn = 0;
	 
	 private long replicaVersion = 0;
	
	public void setVersion(long rv) {
		replicaVersion = rv;
	}
	
	public long getVersion() {
		return replicaVersion;
	}


	public int getNumberOfTurn() {
		return numberOfTurn;
	}


	public void setNumberOfTurn(int numberOfTurn) {
		this.numberOfTurn = numberOfTurn;
	}
	
  /**
   * Matches isEmpty: ruid 0 means no replica.
   */
  public static final long NULL_INFO = 0;
    
    /**
     * Matches isDummy: ruid and maker code both -1.
     */
    public static final long DUMMY_INFO = -1;
    
    /**
     * Priorities span the byte range -128 to 127, though setPrio accepts any int.
     */
    public static final byte BOTTOM_PRIORITY = -128;
    
    public static final byte LOWEST_PRIORITY = -64;
    
    public static final byte LOW_PRIORITY = -32;
    
    public static final byte NORMAL_PRIORITY = 0;
    
    public static final byte HIGH_PRIORITY = 32;
    
    public static final byte REAL_TIME_PRIORITY = 64;
    
    public static final byte TOP_PRIORITY = 127;
}
