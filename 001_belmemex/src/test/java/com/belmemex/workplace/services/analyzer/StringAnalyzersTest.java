/*
 * Runs the link, object-link and smiley analyzers on fixed messages and checks the results map,
 * which is keyed by each element's start offset, and the rewritten message where an analyzer
 * replaces text. The last test chains a smiley analyzer and a link analyzer through
 * StringAnalyzerManager. It shows that links are found in the message the smiley pass has already
 * rewritten, and that setMessage starts a fresh analysis.
 */
package com.belmemex.workplace.services.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Rectangle;
import org.junit.Test;

/**
 * The link and smiley analyzers over the pattern tree StringAnalyzer builds, alone and chained by
 * StringAnalyzerManager the way the chat runs them (smileys first, then links).
 */
public class StringAnalyzersTest {

	/**
	 * Link element matching a single prefix, passed as an ArrayList.
	 */
	private static LinkMessageElement link(String prefix) {
		return new LinkMessageElement(new ArrayList<String>(Arrays.asList(prefix)));
	}

	/**
	 * Smiley with one pattern and a 16x16 rectangle; the file name fills both string arguments.
	 */
	private static ChatSmiley smiley(String pattern, String file) {
		return new ChatSmiley(new ArrayList<String>(Arrays.asList(pattern)), file, new Rectangle(0, 0, 16, 16), file);
	}

	@Test
	public void linkAnalyzerMarksEachLinkUpToTheNextStopper() {
		LinkStringAnalyzer analyzer = new LinkStringAnalyzer("see http://example.org now, htt or ftp://files.example");
		analyzer.initPatterns(new Object[] { link("http://"), link("ftp://") });

		Map<Object, Object> results = analyzer.getResults();

		// The partial prefix htt is no link, so only two are found.
		assertEquals(2, results.size());
		// In the message, "see " takes offsets 0 to 3, so the http link starts at 4 and stops
		// before the space at 22.
		assertEquals("http://example.org", results.get(4).toString());
		// The ftp link starts at 35 and runs to the end of the message, since no stopper follows
		// it.
		assertEquals("ftp://files.example", results.get(35).toString());
		// The element records which prefix matched.
		assertEquals("http://", ((LinkMessageElement) results.get(4)).getPatterns().get(0));
	}

	@Test
	public void linkAnalyzerFindsTheFirstLinkAfterPlainWords() {
		LinkStringAnalyzer analyzer = new LinkStringAnalyzer("write to mailto:a@example.org please");
		analyzer.initPatterns(new Object[] { link("mailto:") });

		AnalysisResult result = analyzer.getFirstPatternOccurence();

		// "write to " is nine characters, so the mailto link starts at offset 9.
		assertEquals(Integer.valueOf(9), result.getOffset());
		assertEquals("mailto:a@example.org", result.getMessageElement().getPresentationString());
	}

	@Test
	public void linkAnalyzerCutsALinkAtTheNearestStopper() {
		LinkStringAnalyzer analyzer = new LinkStringAnalyzer("http://example.org\nnext line");
		analyzer.initPatterns(new Object[] { link("http://") });

		Map<Object, Object> results = analyzer.getResults();

		// The newline ends the link just as a space would.
		assertEquals("http://example.org", results.get(0).toString());
	}

	@Test
	public void objectLinkAnalyzerReplacesEachLinkByItsFullName() {
		String prefix = "BelmemexObject://";
		BelmemexObjectLinkStringAnalyzer analyzer = new BelmemexObjectLinkStringAnalyzer(
				"see " + prefix + "ds1/ob1/Report~ and " + prefix + "ds2/ob2/Plan~");
		analyzer.initPatterns(new Object[] {
				new BelmemexObjectLinkElement(new ArrayList<String>(Arrays.asList(prefix)), "", "") });

		Map<Object, Object> results = analyzer.getResults();

		// Each link, from its prefix through the closing ~, is replaced by its name, so offsets
		// refer to the rewritten text.
		assertEquals("see Report and Plan", analyzer.getModifiedMessage());
		assertEquals(2, results.size());
		// In "see Report and Plan", Plan starts at offset 15.
		BelmemexObjectLinkElement second = (BelmemexObjectLinkElement) results.get(15);
		assertEquals("Plan", second.getPresentationString());
		// The link body ds2/ob2/Plan gives the space id, the object id and the shown name in that
		// order.
		assertEquals("ds2", second.getDynamicSpaceId());
		assertEquals("ob2", second.getObjectId());
	}

	@Test
	public void smileyAnalyzerPrefersTheLongestPatternAndLeavesOnePlaceholderEach() {
		ChatSmiley happy = smiley(":)", "happy.gif");
		ChatSmiley laugh = smiley(":))", "laugh.gif");
		ChatSmiley sad = smiley(":(", "sad.gif");
		SmileyStringAnalyzer analyzer = new SmileyStringAnalyzer("a:))b:(c:)");
		analyzer.initPatterns(new Object[] { happy, laugh, sad });

		Map<Object, Object> results = analyzer.getResults();

		// Each smiley becomes one space, so "a:))b:(c:)" turns into "a b c " with placeholders at
		// 1, 3 and 5.
		assertEquals("a b c ", analyzer.getModifiedMessage());
		assertEquals(3, results.size());
		// At offset 1, :)) wins over :), which would have left a stray ")" behind.
		assertSame(laugh, results.get(1));
		assertSame(sad, results.get(3));
		assertSame(happy, results.get(5));
	}

	@Test
	public void managerRunsSmileysThenLinksOnTheRewrittenMessage() {
		SmileyStringAnalyzer smileys = new SmileyStringAnalyzer("");
		smileys.initPatterns(new Object[] { smiley(":)", "happy.gif") });
		StringAnalyzer links = new LinkStringAnalyzer("");
		links.initPatterns(new Object[] { link("http://") });
		List<StringAnalyzer> analyzers = new ArrayList<StringAnalyzer>();
		analyzers.add(smileys);
		analyzers.add(links);
		StringAnalyzerManager manager = new StringAnalyzerManager("hi :) look http://x.org", analyzers);

		Map<Integer, IMessageElement> results = manager.doAnalysis();

		String resultMessage = manager.getResultMessage();
		// The two-character :) at 3 shrinks to one space, which moves the link from 11 to 10.
		assertEquals("hi   look http://x.org", resultMessage);
		assertEquals(2, results.size());
		assertTrue(results.get(3) instanceof ChatSmiley);
		assertEquals(' ', resultMessage.charAt(3));
		// The link's key, 10, is its offset in the rewritten message, as the next assert confirms.
		assertEquals("http://x.org", results.get(10).getPresentationString());
		assertEquals(10, resultMessage.indexOf("http://x.org"));

		// the same manager analyzes a new message from scratch
		manager.setMessage("plain text");
		// Results from the previous message must not carry over.
		assertTrue(manager.doAnalysis().isEmpty());
		assertEquals("plain text", manager.getResultMessage());
	}
}
