package com.belmemex.workplace.ui.im.impl;

/**
 * One match of a text search in a chat history. The matches found so far form a chain: each
 * knows the one found before it and, once it has been found, the one after it.
 */
public class SearchResult {

	private SearchResult previous;

	private SearchResult next;

	/** Offset of the match in the searched text. */
	private int index;

	/**
	 * Creates a match and links it behind the previous one, so that the previous match's next
	 * is this one.
	 * 
	 * @param previous the match found before this one, or null for the first
	 * @param next the match after this one, or null if not yet known
	 * @param index offset of the match in the searched text
	 */
	public SearchResult(SearchResult previous, SearchResult next, int index) {
		this.previous = previous;
		this.next = next;
		this.index = index;
		if (previous != null) {
			previous.next = this;
		}
		if (next != null) {
			next.previous = this;
		}
	}

	public int getIndex() {
		return index;
	}

	public SearchResult getNext() {
		return next;
	}

	public SearchResult getPrevious() {
		return previous;
	}
}
