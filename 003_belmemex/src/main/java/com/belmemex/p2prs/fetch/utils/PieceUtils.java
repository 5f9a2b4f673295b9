package com.belmemex.p2prs.fetch.utils;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.util.BitSet;

public class PieceUtils {

	public static long getFullOffset(int szPar, int piece, int offset) {
		return (long) szPar * (piece - 1) + offset;
	}

	/**
	 * Get the piece size
	 * @param fileSize file size
	 * @param numPieces number of pieces the file is divided in
	 * @param pieceSize size of every piece
	 * @param piece number of the specific piece
	 * @return the final piece size
	 */
	public static int getPieceSize(long fileSize, int numPieces, int pieceSize, int piece) {
		if (piece == numPieces) {
			return (int) (fileSize - (long) pieceSize * (piece - 1));
		} else {
			return pieceSize;
		}
	}

	public static int getPieceToDownload(ReplicaInfo replicaInfo, PeerInfo sourcePeerInfo, PeerInfo destPeerInfo) {
		int piece = 0;
		int pieces[] = new int[replicaInfo.getPieceNbr()];
		int i, index = -1;

		BitSet srcBitMask = replicaInfo.getReplicaHolderList().get(sourcePeerInfo).getBitMask().getBitSet();
		BitSet dstBitMask = replicaInfo.getReplicaHolderList().get(destPeerInfo).getBitMask().getBitSet();
		for (i = 0; i < replicaInfo.getPieceNbr(); i++) {
			if (!dstBitMask.get(i) && srcBitMask.get(i)) {
				pieces[++index] = i;
			}
		}
		if (index > -1) {
			piece = (pieces[(int) (Math.random() * (index + 1))])+1;// +1 es porque los pieces son 1..N
		}
		return piece;
	}
}
