package com.belmemex.workplace.services.im.model;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * IM objects that are equal must be found in hash sets, whatever their GUIDs.
 */
public class ObjectVOTest {

	@Test
	public void savedObjectIsFoundByItsIdWhateverItsGuid() {
		MessageVO stored = new MessageVO();
		stored.setId(7);
		stored.setGUID("guid-a");
		MessageVO sameRow = new MessageVO();
		sameRow.setId(7);
		sameRow.setGUID("guid-b");
		MessageVO sameRowWithoutGuid = new MessageVO();
		sameRowWithoutGuid.setId(7);
		Set<MessageVO> set = new HashSet<MessageVO>();
		set.add(stored);

		assertTrue(set.contains(sameRow));
		assertTrue(set.contains(sameRowWithoutGuid));
	}
}
