package com.belmemex.workplace.ui.conflictbin;

import static org.junit.Assert.assertTrue;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.conflictbin.ConflictBinSorter.ConflictBinSorterField;

import org.junit.Test;

/**
 * The size column sorts the larger conflict first, and the order holds whichever row comes first.
 */
public class ConflictBinSorterTest {

	@Test
	public void largerSizeSortsFirstFromEitherSide() {
		ConflictBinSorter sorter = new ConflictBinSorter(ConflictBinSorterField.SORTED_BY_SIZE);
		BObject big = sized(20);
		BObject small = sized(10);

		assertTrue(sorter.compare(null, big, small) < 0);
		assertTrue(sorter.compare(null, small, big) > 0);
	}

	private static BObject sized(final int size) {
		return new BObject() {
			@Override
			public Integer getSize() {
				return size;
			}
		};
	}
}
