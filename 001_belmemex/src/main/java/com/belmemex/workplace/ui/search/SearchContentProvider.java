/*
 * Holds user search results in a synchronized list and serves them to a JFace table one page of at
 * most 150 at a time, and supplies the text for six columns. Results arrive through addSearchData
 * and leave through removeUserInfo or clear. Each of these recomputes the last page index numPages
 * and keeps currentPage within 0..numPages under the list lock. getElements returns only the
 * current page, and incCurrentPage and decCurrentPage move between pages.
 */
package com.belmemex.workplace.ui.search;

import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.ui.contacts.IBaseUserInfoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class SearchContentProvider extends LabelProvider implements
        IStructuredContentProvider, ITableLabelProvider, IBaseUserInfoProvider {

	public SearchContentProvider() {
		results = Collections.synchronizedList(new ArrayList<BaseUserInfo>());
	}

	public void addSearchData(BaseUserInfo data) {
		synchronized (results) {
			results.add(data);
			// numPages is the index of the last page: 150 results give 0 and 320 give 2. The
			// last page sits at index numPages, so currentPage ranges over
			// 0..numPages. Every added result also returns to page 0.
			numPages = (results.size() - 1) / PAGE_BATCH_SIZE;
			currentPage = 0;
		}
	}
	
	public void clear() {
		synchronized (results) {
			results.clear();
			numPages = 0;
			currentPage = 0;
		}
	}

	public Object[] getElements(Object inputData) {
		synchronized (results) {
			return getResultPage();
		}
	}

	/**
	 * Runs with the list lock held by getElements. With 320 results on page 2, the offset is 300
	 * and the page holds min(150, 20) = 20 elements. The max with 0 covers an offset past the end.
	 */
	private Object[] getResultPage() {
		Object elements[] = results.toArray();
		int offset = currentPage * PAGE_BATCH_SIZE;
		// the current page holds at most PAGE_BATCH_SIZE of the remaining elements
		Object pageElements[] = new Object[Math.max(0, Math.min(PAGE_BATCH_SIZE, elements.length - offset))];
		for (int i = 0; i < pageElements.length; i++)
			pageElements[i] = elements[i + offset];

		return pageElements;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * Unknown column indexes and null fields show as empty text.
	 */
	public String getColumnText(Object element, int columnIndex) {
		BaseUserInfo info = (BaseUserInfo) element;
		String result = getSearchField(info, columnIndex);
		if (result == null)
			result = "";
		return result;
	}

	private String getSearchField(BaseUserInfo info, int index) {
		switch (index) {
		case 0: // first & last name
			// A missing first or last name becomes empty, so a user with only the last name Smith
			// shows as " Smith".
			return (info.getFirstName() == null ? "" : info.getFirstName()) + " " + (info.getLastName() == null ? "" : info.getLastName());
		case 1: // user name
			return info.getUserID();
		case 2: // region
			return info.getRegion();
		case 3: // city
			return info.getCity();
		case 4: // company
			return info.getCompany();
		case 5: // title
			return info.getTitle();
		default:
			return null;
		}
	}

	/**
	 * Searches only the current page, because getElements returns just that page; returns null
	 * when nothing matches.
	 */
	protected BaseUserInfo getElementByBelmemexId(String colId) {
		Object[] elements = this.getElements(null);
		for (int i = 0; i < elements.length; i++) {
			BaseUserInfo info = (BaseUserInfo) elements[i];
			if (info.getBelmemexID().equals(colId))
				return info;
		}
		return null;
	}

	public void removeUserInfo(BaseUserInfo userInfo) {
		if (userInfo == null || results == null || results.isEmpty())
			return;
		synchronized (results) {
			if (results.contains(userInfo))
				results.remove(userInfo);
			// For an emptied list, (0 - 1) / 150 is 0 in Java integer division, so numPages stays
			// at least 0. Going from 151 to 150 results while on page 1 gives numPages 0 and pulls
			// currentPage back to 0.
			numPages = (results.size() - 1) / PAGE_BATCH_SIZE;
			currentPage = Math.min(currentPage, numPages);
		}
	}

	public int getResultsCount() {
		return (results == null) ? 0 : results.size();
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public void initCount() {
	}

	public void initCurrentPage() {
		currentPage = 0;
	}

	/**
	 * Returns whether another page follows the new one. With numPages 2: from 0 it moves to 1 and
	 * returns true, from 1 it moves to 2 and returns false, and at 2 it stays and returns false.
	 */
	public boolean incCurrentPage() {
		if (currentPage >= numPages)
			return false;
		return (++currentPage < numPages);
	}

	/**
	 * Mirror of incCurrentPage: returns true only if the new page is still above 0.
	 */
	public boolean decCurrentPage() {
		if (currentPage <= 0)
			return false;
		return (--currentPage > 0);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getNumPages() {
		return numPages;
	}

	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}

	public long getRegisteredCount() {
		return registeredCount;
	}

	public void setRegisteredCount(long registeredCount) {
		this.registeredCount = registeredCount;
	}

	public BaseUserInfo[] getBaseUserInfos() {
		return results.toArray(new BaseUserInfo[results.size()]);
	}

	// ////////////////////////////////////////////////////////////////////////
	// private members //
	// ////////////////////////////////////////////////////////////////////////

	private int PAGE_BATCH_SIZE = 150;
	private List<BaseUserInfo> results;
	/**
	 * These totals are set from outside and only handed back; paging does not use them.
	 */
	private long totalCount = 0;
	private int numPages = 0;
	private int currentPage = 0;
	private long registeredCount = 0;
}
