package com.belmemex.workplace.services.analyzer;

import java.util.Map;

/**
 * Base of the message analyzers. It keeps the message to analyze, the message as rewritten by the
 * last analysis, and the character tree built from the patterns of the message elements the
 * analyzer looks for. Subclasses walk the tree from {@link #getRoot()} over the message.
 */
public abstract class StringAnalyzer {

	/**
	 * The message to analyze.
	 */
	private String message;

	/**
	 * The message after the last analysis; equals the message until an analysis rewrites it.
	 */
	private String modifiedMessage;

	/**
	 * Root of the pattern tree; it stands for no character.
	 */
	private TreeNode root = new TreeNode('\0');

	/**
	 * Returns the message to analyze.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message to analyze. The modified message starts out equal to it.
	 * 
	 * @param message
	 *            the message
	 */
	public void setMessage(String message) {
		this.message = message;
		this.modifiedMessage = message;
	}

	/**
	 * Returns the message as rewritten by the last analysis, for example with each smiley
	 * replaced by its one-character placeholder.
	 * 
	 * @return the modified message
	 */
	public String getModifiedMessage() {
		return modifiedMessage;
	}

	/**
	 * Stores the message as rewritten by the analysis.
	 * 
	 * @param modifiedMessage
	 *            the rewritten message
	 */
	protected void setModifiedMessage(String modifiedMessage) {
		this.modifiedMessage = modifiedMessage;
	}

	/**
	 * Returns the root of the pattern tree.
	 * 
	 * @return the root node
	 */
	public TreeNode getRoot() {
		return root;
	}

	/**
	 * Builds the pattern tree anew from the given message elements. Every pattern of every element
	 * becomes a path from the root; its last node carries the pattern and the element. When two
	 * elements share a pattern, the later one wins. Objects that are not message elements, and
	 * empty patterns, are skipped.
	 * 
	 * @param elements
	 *            the message elements to look for
	 */
	public void initPatterns(Object[] elements) {
		TreeNode newRoot = new TreeNode('\0');
		if (elements != null) {
			for (Object element : elements) {
				if (!(element instanceof IMessageElement)) {
					continue;
				}
				IMessageElement messageElement = (IMessageElement) element;
				if (messageElement.getPatterns() == null) {
					continue;
				}
				for (String pattern : messageElement.getPatterns()) {
					if (pattern == null || pattern.length() == 0) {
						continue;
					}
					TreeNode node = newRoot;
					for (char ch : pattern.toCharArray()) {
						node = node.getOrAddChild(ch);
					}
					node.setPattern(pattern, messageElement);
				}
			}
		}
		root = newRoot;
	}

	/**
	 * Returns the first pattern found in the message.
	 * 
	 * @return the first pattern occurrence, or null if none was found
	 */
	public abstract AnalysisResult getFirstPatternOccurence();

	/**
	 * Returns the elements found in the message, keyed by their Integer offset.
	 * 
	 * @return map of offsets to message elements
	 */
	public abstract Map<Object, Object> getResults();
}
