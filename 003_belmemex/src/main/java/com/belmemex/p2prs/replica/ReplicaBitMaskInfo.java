/*
 * Holds a peer id, a ruid and a source peer id together with a list of integer bit indexes. Adding
 * an index marks that bit as set, and the list size gives the count of set bits.
 */
package com.belmemex.p2prs.replica;

import java.util.ArrayList;
import java.util.List;

public class ReplicaBitMaskInfo {
	
	private String peerId;

    private long ruid;
    
    private List<Integer> bitmask;
    
    private String srcPeerId;
    
    public ReplicaBitMaskInfo(String peerId, long ruid, String srcPeerId) {
        // The list starts empty, so getTrueBitSetSize returns zero until addTrueBit is called.
        bitmask = new ArrayList<Integer>();  
        this.peerId = peerId;
        this.ruid = ruid;
        this.srcPeerId = srcPeerId;
    }
    
    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
    
    public long getRuid() {
        return ruid;
    }

    public void setRuid(long ruid) {
        this.ruid = ruid;
    }
    
    public List<Integer> getBitmask() {
        return bitmask;
    }
    
    /**
     * Stores the given list reference itself, so later addTrueBit calls change the caller's list;
     * a null list makes addTrueBit and getTrueBitSetSize throw.
     */
    public void setBitmask(List<Integer> imask) {
        bitmask = imask;
    }
    
    /**
     * Duplicates are not checked, so adding index 3 twice makes getTrueBitSetSize count it twice.
     */
    public void addTrueBit(Integer bitIndex)
    {
    	bitmask.add(bitIndex);
    }
    
    public int getTrueBitSetSize()
    {
    	return bitmask.size();
    } 

	/**
	 * Method <code>getSrcPeerId</code> returns
	 * 
	 * @return {@link String}
	 */
	public String getSrcPeerId() {
		return srcPeerId;
	}

	/**
	 * Method <code>setSrcPeerId</code> parameters
	 * @param srcPeerId {@link String}
	 */
	public void setSrcPeerId(String srcPeerId) {
		this.srcPeerId = srcPeerId;
	}
}
