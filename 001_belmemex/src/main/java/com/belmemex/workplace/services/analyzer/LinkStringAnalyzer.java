/*
 * Finds link patterns such as URL scheme prefixes in a message. It walks, character by character,
 * the pattern tree held by the StringAnalyzer base class. Each hit becomes a LinkMessageElement
 * whose presentation string runs from the pattern start up to the next space, newline or tab.
 * getResults maps every link's start offset to its element, while getFirstPatternOccurence returns
 * one AnalysisResult. Both need initPatterns to have built the tree and setMessage to have
 * supplied the text, and neither rewrites the message.
 */
package com.belmemex.workplace.services.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkStringAnalyzer extends StringAnalyzer {

	/**
	 * Stoppers after which link can't exists.
	 */
	private static final char[] STOPPERS = { ' ', '\n', '\t' };

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            the string to be analyzed.
	 */
	public LinkStringAnalyzer(String message) {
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
			return null;
		}

		char[] chars = message.toCharArray();
		// current is the tree node reached by the characters read since wordBeginPos. tempL is the
		// deepest node on that path that completes a pattern, so when patterns share a prefix the
		// longest complete one is used.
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
				// If no complete prefix is pending when a character fails to match, a link already
				// found is returned, otherwise the search restarts just after the failed word's start.
				if (tempL == null) {
					if (result != null) {
						return result;
					}
					if (current != getRoot()) {
						// Backing up to the word start, together with wordBeginPos = i + 1 and the
						// loop's i++, resumes scanning one character after the failed word began.
						// A word starting at 4 that fails at 7 resumes at 5, so a pattern
						// beginning inside it is still found.
						i = wordBeginPos;
					}
					current = getRoot();
					wordBeginPos = i + 1;
					continue;
				}
				String presStr = "";
				String wordPresStr = message.substring(wordBeginPos,
						message.length());
				String extendPresStr = message.substring(i, message.length());
				char[] stoppersArray = getSTOPPERS();
				int stopperIndex = -1;
				int minStopperPosition = -1;

				// Keeps the smallest stopper index in the tail starting at i. The tail is cut at
				// each new minimum before the next stopper is searched.
				for (char stopper : stoppersArray) {
					stopperIndex = extendPresStr.indexOf(stopper);

					if (stopperIndex >= 0) {
						if (minStopperPosition < 0) {
							minStopperPosition = stopperIndex;
						} else {
							if (stopperIndex < minStopperPosition) {
								minStopperPosition = stopperIndex;
							}
						}
						extendPresStr = extendPresStr.substring(0,
								minStopperPosition);
					}
				}
				if (minStopperPosition < 0) {
					presStr = wordPresStr;
				} else {
					presStr = wordPresStr.substring(0, minStopperPosition + i
							- wordBeginPos);
				}
				IMessageElement obj = tempL.getMessageElement();
				LinkMessageElement findedLink = new LinkMessageElement(obj
						.getPatterns());

				findedLink.setPresentationString(presStr);
				result = new AnalysisResult(wordBeginPos, findedLink);
				// Only tempL is cleared; current and wordBeginPos stay, so scanning continues from
				// the same node. The next mismatch with nothing pending returns this result.
				tempL = null;
			}
		}

		// A pattern completed at the end of the input is reported here. For "tratata mailto:" with
		// "mailto:" loaded, the link starts at 8 and its text is "mailto:".
		if (tempL != null && current != getRoot()) {
			String pStr = "";
			String wordPStr = message.substring(wordBeginPos, message.length());
			int stopperIndex = -1;

			// Takes the first stopper, in the order space, newline, tab, that occurs anywhere in
			// the word, not the smallest index among them.
			for (char stopper : getSTOPPERS()) {
				stopperIndex = wordPStr.indexOf(stopper);
				if (stopperIndex >= 0) {
					break;
				}
			}
			if (stopperIndex < 0) {
				pStr = wordPStr;
			} else {
				pStr = wordPStr.substring(0, stopperIndex);
			}
			IMessageElement obj = tempL.getMessageElement();
			LinkMessageElement findedLink = new LinkMessageElement(obj
					.getPatterns());

			findedLink.setPresentationString(pStr);
			result = new AnalysisResult(wordBeginPos, findedLink);
		}
		return result;
	}

	/**
	 * Returns map of links locations and their representations as a result of
	 * analysing string.
	 * 
	 * @return map of links locations and their representations as a result of
	 *         analysing string.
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
					String presStr = "";
					String wordPresStr = message.substring(wordBeginPos,
							message.length());
					int stopperIndex = -1;

					char[] stopperArray = getSTOPPERS();
					for (char stopper : stopperArray) {
						// Cuts at the nearest stopper that occurs in the word.
						int index = wordPresStr.indexOf(stopper);
						if (index >= 0 && (stopperIndex < 0 || index < stopperIndex)) {
							stopperIndex = index;
						}
					}
					if (stopperIndex < 0) {
						presStr = wordPresStr;
					} else {
						presStr = wordPresStr.substring(0, stopperIndex);
					}
					IMessageElement obj = tempL.getMessageElement();
					LinkMessageElement findedLink = new LinkMessageElement(obj
							.getPatterns());

					findedLink.setPresentationString(presStr);
					results.put(wordBeginPos, findedLink);

					// Moves i to the last character of the link, so wordBeginPos becomes the
					// position just past it and the loop's i++ resumes there. A link at 2 with
					// text length 10 sets i to 11 and scanning resumes at 12.
					i = wordBeginPos + presStr.length() - 1;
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

		// At end of input the whole rest of the message from the word start becomes the link text,
		// with no cut at a stopper.
		if (tempL != null && current != getRoot()) {
			String wordPStr = message.substring(wordBeginPos, message.length());
			IMessageElement obj = tempL.getMessageElement();
			LinkMessageElement findedLink = new LinkMessageElement(obj
					.getPatterns());

			findedLink.setPresentationString(wordPStr);
			results.put(wordBeginPos, findedLink);
		}
		return results;
	}

	/**
	 * Demo: loads five link prefixes, times getResults on a sample line and prints the offsets
	 * found. It then reuses the same analyzer and tree for getFirstPatternOccurence on a new
	 * message.
	 */
	public static void main(String[] args) {
		List<String> patterns = new ArrayList<String>();
		patterns.add("http://");

		LinkMessageElement contact = new LinkMessageElement(patterns); // HTTP

		patterns = new ArrayList<String>();
		patterns.add("ftp://");

		LinkMessageElement contact2 = new LinkMessageElement(patterns); // FTP

		patterns = new ArrayList<String>();
		patterns.add("mailto:");

		LinkMessageElement contact3 = new LinkMessageElement(patterns); // EMAIL

		patterns = new ArrayList<String>();
		patterns.add("callto:");

		LinkMessageElement contact4 = new LinkMessageElement(patterns); // CALL

		patterns = new ArrayList<String>();
		patterns.add("duckyou:\\\\");

		LinkMessageElement contact5 = new LinkMessageElement(patterns); // duck

		LinkMessageElement[] links = { contact, contact2, contact3, contact4,
				contact5 };

		String s = "a :) b :( c http://google.com tratatata ftp://files.example tampararm mailto:support@mail.example apapa? amama! callto:usama ahahaha! 8)d;)duckyou:\\\\! ";
		long before = System.currentTimeMillis();
		System.out.println("Before = " + before);

		LinkStringAnalyzer analyzer = new LinkStringAnalyzer(s);

		analyzer.initPatterns(links);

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

		analyzer.setMessage("tratata mailto:");
		System.out.println(analyzer.getFirstPatternOccurence());
	}

	/**
	 * Returns the shared static array itself rather than a copy.
	 */
	public static char[] getSTOPPERS() {
		return STOPPERS;
	}

}
