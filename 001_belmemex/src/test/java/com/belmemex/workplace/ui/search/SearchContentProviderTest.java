/*
 * Checks the paging of SearchContentProvider: results are added one at a time, getNumPages gives
 * the index of the last page, and incCurrentPage returns false when there is no next page to move
 * to. Further tests cover clear, removing a result, and the text getColumnText builds from the
 * first and last names.
 */
package com.belmemex.workplace.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belmemex.services.cud.userinfo.BaseUserInfo;

import org.junit.Test;

/**
 * Paging over search results: a page holds 150 results, and numPages is the index of the last
 * page.
 */
public class SearchContentProviderTest {

	@Test
	public void exactly150ResultsMakeOnePage() {
		SearchContentProvider content = withResults(150);

		// 150 results fill page 0 exactly, so the last index stays 0 and there is no next page.
		assertEquals(0, content.getNumPages());
		assertFalse(content.incCurrentPage());
		assertEquals(150, content.getElements(null).length);
	}

	@Test
	public void clearForgetsThePages() {
		// 320 results fill pages 0 to 2 (150, 150 and 20), so both counters are nonzero before
		// clear.
		SearchContentProvider content = withResults(320);
		content.incCurrentPage();

		content.clear();

		assertEquals(0, content.getNumPages());
		assertEquals(0, content.getCurrentPage());
		assertFalse(content.incCurrentPage());
	}

	@Test
	public void removingBelowAPageBoundaryDropsTheLastPage() {
		SearchContentProvider content = new SearchContentProvider();
		BaseUserInfo last = null;
		for (int i = 0; i < 151; i++) {
			last = new BaseUserInfo();
			content.addSearchData(last);
		}
		assertEquals(1, content.getNumPages());

		// The 151st result is the only one on page 1; removing it leaves 150 results, all on page
		// 0.
		content.removeUserInfo(last);

		assertEquals(0, content.getNumPages());
		assertFalse(content.incCurrentPage());
	}

	@Test
	public void unsetNamesShowAsEmptyText() {
		BaseUserInfo info = new BaseUserInfo();
		info.setLastName("Lee");

		// The first name is unset, so it shows as empty text, followed by the separating space and
		// then "Lee".
		assertEquals(" Lee", new SearchContentProvider().getColumnText(info, 0));
	}

	private static SearchContentProvider withResults(int count) {
		SearchContentProvider content = new SearchContentProvider();
		for (int i = 0; i < count; i++) {
			content.addSearchData(new BaseUserInfo());
		}
		return content;
	}
}
