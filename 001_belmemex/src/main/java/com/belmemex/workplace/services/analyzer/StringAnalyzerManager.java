package com.belmemex.workplace.services.analyzer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a list of analyzers over one message, one after another. Each analyzer gets the message as
 * the previous one left it, so offsets of one analyzer stay valid in the final message only when
 * the later analyzers do not change its length before them; callers run the smiley analyzer,
 * which shortens the message, before the link analyzer, which does not change it.
 */
public class StringAnalyzerManager {

	/**
	 * The message to analyze.
	 */
	private String message;

	/**
	 * The message after the last analysis.
	 */
	private String resultMessage;

	/**
	 * The analyzers, in the order they run.
	 */
	private List<StringAnalyzer> analyzers;

	/**
	 * Creates a manager for the message and analyzers.
	 * 
	 * @param message
	 *            the message to analyze
	 * @param analyzers
	 *            the analyzers, in the order they run
	 */
	public StringAnalyzerManager(String message, List<StringAnalyzer> analyzers) {
		this.analyzers = analyzers;
		setMessage(message);
	}

	/**
	 * Sets the message for the next analysis.
	 * 
	 * @param message
	 *            the message to analyze
	 */
	public void setMessage(String message) {
		this.message = message;
		this.resultMessage = message;
	}

	/**
	 * Runs every analyzer over the message and collects what they found.
	 * 
	 * @return map of Integer offsets in the result message to message elements
	 */
	public Map doAnalysis() {
		Map<Object, Object> results = new HashMap<Object, Object>();
		String current = message;
		for (StringAnalyzer analyzer : analyzers) {
			analyzer.setMessage(current);
			results.putAll(analyzer.getResults());
			current = analyzer.getModifiedMessage();
		}
		resultMessage = current;
		return results;
	}

	/**
	 * Returns the message as the analyzers left it, for example with smileys replaced by their
	 * placeholders.
	 * 
	 * @return the result message
	 */
	public String getResultMessage() {
		return resultMessage;
	}
}
