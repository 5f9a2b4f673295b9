/*
 * Finds emoticon patterns in a message using the base-class pattern tree and, unlike the link
 * analyzer, rewrites the text. Each found pattern is replaced by one space, stored through
 * setModifiedMessage, so every smiley takes exactly one character, the width that
 * getSmileStyleRange styles. getResults walks the whole message and keys each smiley by its offset
 * in the shortened text, while getFirstPatternOccurence looks only at the start of the message.
 * initPatterns must have built the tree first.
 */
package com.belmemex.workplace.services.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Rectangle;

public class SmileyStringAnalyzer extends StringAnalyzer {

	/**
	 * Constructor
	 * 
	 * @param message
	 *            the string to be analyzed.
	 */
	public SmileyStringAnalyzer(String message) {
		super();
		setMessage(message);
	}

	/**
	 * Returns first discovered pattern in the source message.
	 * 
	 * @return first discovered pattern in the source message.
	 */
	@Override
	public AnalysisResult getFirstPatternOccurence() {
		AnalysisResult result = null;
		String message = getMessage();

		if (message == null || message.equals("")) {
			return result;
		}

		char[] chars = message.toCharArray();
		TreeNode current = getRoot();
		TreeNode tempL = null;
		int wordBeginPos = 0;

		for (int i = 0; i <= chars.length - 1; i++) {
			char ch = chars[i];
			Set<TreeNode> children = current.getChildren();
			boolean matched = false;

			for (TreeNode currentNode : children) {
				char cur_ch = currentNode.getCh();

				if (cur_ch == ch) {
					current = currentNode;
					matched = true;

					if (current.getMessageElement() != null) {
						tempL = current;
					}
					break;
				}
			}

			// Every mismatch returns at once and wordBeginPos never moves. A result is therefore
			// found only when the message begins with a pattern; otherwise null comes back at the
			// first unmatched character.
			if (!matched) {
				if (tempL != null) {

					result = new AnalysisResult(wordBeginPos,
							tempL.getMessageElement());
					Pattern compiledPattern;

					// Pattern.LITERAL is needed because smiley patterns hold regex characters:
					// ":)" compiled as a regex would throw for the unmatched parenthesis.
					compiledPattern = Pattern.compile(tempL.getPattern()
							.toString(), Pattern.LITERAL);

					Matcher matcher = compiledPattern.matcher(message);
					// replaceFirst changes the first occurrence of the pattern anywhere in the
					// message to a single space.
					String modifiedMessage = matcher.replaceFirst(" ");
					modifiedMessage.toCharArray();
					setModifiedMessage(modifiedMessage);
				}
				return result;
			}
		}

		if (tempL != null && current != getRoot()) {
			result = new AnalysisResult(wordBeginPos, tempL.getMessageElement());
			Pattern compiledPattern = Pattern.compile(tempL.getPattern()
					.toString(), Pattern.LITERAL);
			String modifiedMessage = compiledPattern.matcher(message)
					.replaceFirst(" ");
			setModifiedMessage(modifiedMessage);
		}
		return result;
	}

	/**
	 * Returns map of smileys locations and their representations as a result
	 * of analysing string.
	 * 
	 * @return map of smileys locations and their representations as a result
	 *         of analysing string.
	 */
	@Override
	public Map<Object, Object> getResults() {
		Map<Object, Object> results = new HashMap<Object, Object>();

		String message = getMessage();
		if (message == null || message.equals("")) {
			return results;
		}

		char[] chars = message.toCharArray();
		TreeNode current = getRoot();
		TreeNode tempL = null;
		int wordBeginPos = 0;

		for (int i = 0; i <= chars.length - 1; i++) {
			char ch = chars[i];
			Set<TreeNode> children = current.getChildren();
			boolean matched = false;

			for (TreeNode currentNode : children) {
				char cur_ch = currentNode.getCh();

				if (cur_ch == ch) {
					current = currentNode;
					matched = true;

					if (current.getMessageElement() != null) {
						tempL = current;
					}
					break;
				}
			}

			if (!matched) {
				if (tempL != null) {

					results.put(wordBeginPos, tempL.getMessageElement());

					Pattern compiledPattern;

					compiledPattern = Pattern.compile(tempL.getPattern()
							.toString(), Pattern.LITERAL);

					Matcher matcher = compiledPattern.matcher(message);
					// The message shrinks by the pattern length minus one and chars is rebuilt
					// from it, so later offsets and keys refer to the shortened text.
					message = matcher.replaceFirst(" ");

					chars = message.toCharArray();
					setModifiedMessage(message);

					// With wordBeginPos = i + 1 and the loop's i++, scanning resumes just after
					// the space now standing at the smiley's offset. For "a:)b:(c8)d;)" the keys
					// are 1, 3, 5 and 7, and the modified message ends as "a b c d ".
					i = wordBeginPos;
					tempL = null;
				} else {
					if (current != getRoot()) {
						i = wordBeginPos;
					}
				}
				// reestablish
				current = getRoot();
				wordBeginPos = i + 1;
			}
		}

		// A smiley ending the input is recorded here; only the modified message is updated, not
		// the local message.
		if (tempL != null && current != getRoot()) {
			results.put(wordBeginPos, tempL.getMessageElement());
			Pattern compiledPattern = Pattern.compile(tempL.getPattern()
					.toString(), Pattern.LITERAL);
			String modifiedMessage = compiledPattern.matcher(message)
					.replaceFirst(" ");
			setModifiedMessage(modifiedMessage);
		}
		return results;
	}

	/**
	 * Demo: loads five smileys, including ":))", which shares the ":)" prefix. It runs getResults
	 * on a short sample and prints the timings and the offsets found.
	 */
	public static void main(String[] args) {
		Rectangle r = new Rectangle(0, 0, 1, 1);
		List<String> patterns = new ArrayList<String>();
		patterns.add(":)");

		ChatSmiley contact = new ChatSmiley(patterns, "file1", r, ""); // Happy

		patterns = new ArrayList<String>();
		patterns.add(":(");

		ChatSmiley contact2 = new ChatSmiley(patterns, "file2", r, ""); // Sad

		patterns = new ArrayList<String>();
		patterns.add("8)");

		ChatSmiley contact3 = new ChatSmiley(patterns, "file3", r, ""); // 8)

		patterns = new ArrayList<String>();
		patterns.add(";)");

		ChatSmiley contact4 = new ChatSmiley(patterns, "file4", r, ""); // ;)

		patterns = new ArrayList<String>();
		patterns.add(":))");

		ChatSmiley contact5 = new ChatSmiley(patterns, "file5", r, ""); // :))

		ChatSmiley[] smiles = { contact, contact2, contact3, contact4, contact5 };

		String s = "a:)b:(c8)d;)"; // a happy b sad c 8) d wink

		long before = System.currentTimeMillis();
		System.out.println("Before = " + before);

		SmileyStringAnalyzer analyzer = new SmileyStringAnalyzer(s);

		analyzer.initPatterns(smiles);

		Map<Object, Object> results = analyzer.getResults();

		long after = System.currentTimeMillis();
		System.out.println("After = " + after);
		System.out.println("Diff = " + (after - before));

		System.out.println("Result message  = \"" + analyzer.getMessage()
				+ "\"");
		System.out.println("Result String Length = "
				+ analyzer.getMessage().length());

		System.out.println("Input Message = \"" + s + "\"");
		System.out.println("Input String Length = " + s.length());

		System.out.println("Results = " + results.toString());
	}
}
