package com.belmemex.workplace.ui.search;

import static org.junit.Assert.assertTrue;

import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.ui.search.SearchMemberSorter.SorterField;

import org.junit.Test;

/**
 * A user whose city is unset sorts as an empty city, before any named one, instead of failing the
 * sort.
 */
public class SearchMemberSorterTest {

	@Test
	public void unsetCitySortsFirstAscending() {
		SearchMemberSorter sorter = new SearchMemberSorter(SorterField.SORTED_BY_CITY, 1024);
		BaseUserInfo noCity = withCity(null);
		BaseUserInfo berlin = withCity("Berlin");

		assertTrue(sorter.compare(null, noCity, berlin) < 0);
		assertTrue(sorter.compare(null, berlin, noCity) > 0);
	}

	private static BaseUserInfo withCity(final String city) {
		return new BaseUserInfo() {
			@Override
			public String getCity() {
				return city;
			}
		};
	}
}
