package com.belmemex.workplace.services.analyzer;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One node of the character tree a {@link StringAnalyzer} builds from the patterns of its
 * message elements. Each edge from the root spells one character of a pattern; the node where a
 * pattern ends carries that pattern and its message element.
 */
public class TreeNode {

	/**
	 * Character this node stands for; the root keeps '\0'.
	 */
	private char ch;

	/**
	 * Child nodes in insertion order, so the walk over them is repeatable.
	 */
	private Set<TreeNode> children = new LinkedHashSet<TreeNode>();

	/**
	 * Element whose pattern ends at this node, or null on an inner node.
	 */
	private IMessageElement messageElement;

	/**
	 * The pattern that ends at this node, or null on an inner node.
	 */
	private String pattern;

	/**
	 * Creates a node for the given character.
	 * 
	 * @param ch
	 *            character of the node
	 */
	public TreeNode(char ch) {
		this.ch = ch;
	}

	/**
	 * Returns the character of this node.
	 * 
	 * @return the character
	 */
	public char getCh() {
		return ch;
	}

	/**
	 * Returns the child nodes.
	 * 
	 * @return the children, never null
	 */
	public Set<TreeNode> getChildren() {
		return children;
	}

	/**
	 * Returns the child for the given character, creating it when it is missing.
	 * 
	 * @param childCh
	 *            character of the child
	 * @return the child node
	 */
	TreeNode getOrAddChild(char childCh) {
		for (TreeNode child : children) {
			if (child.getCh() == childCh) {
				return child;
			}
		}
		TreeNode child = new TreeNode(childCh);
		children.add(child);
		return child;
	}

	/**
	 * Returns the element whose pattern ends here.
	 * 
	 * @return the element, or null on an inner node
	 */
	public IMessageElement getMessageElement() {
		return messageElement;
	}

	/**
	 * Returns the pattern that ends here.
	 * 
	 * @return the pattern, or null on an inner node
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * Marks this node as the end of a pattern.
	 * 
	 * @param pattern
	 *            the pattern ending here
	 * @param messageElement
	 *            the element the pattern belongs to
	 */
	void setPattern(String pattern, IMessageElement messageElement) {
		this.pattern = pattern;
		this.messageElement = messageElement;
	}

	public String toString() {
		return String.valueOf(ch);
	}
}
