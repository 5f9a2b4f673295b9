/*
 * Exercises the UnreadMarkManager singleton against the personal store from PersonalStoreFixture.
 * One test adds a mark twice, then removes it, checking the manager's answer and the number of
 * stored UnreadMark objects. The other registers listeners for two classes in the same space and
 * checks which of them hear the add and the remove. Each test makes fresh invitations with
 * distinct service ids, so marks from other tests cannot be confused with its own.
 */
package com.belmemex.workplace.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belmemex.models.base.AObject;
import com.belmemex.models.personal.Computer;
import com.belmemex.models.personal.Invitation;
import com.belmemex.models.personal.UnreadMark;
import com.belmemex.objectmanager.IConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UnreadMarkManager over a real personal store: marks are stored as UnreadMark objects and
 * listeners hear of the objects of their class in their space.
 */
public class UnreadMarkManagerTest {

	private static IConnection connection;

	@BeforeClass
	public static void openStore() {
		// Opened once for the class; the fixture itself sets up the store only once per JVM.
		connection = PersonalStoreFixture.open();
	}

	private static Invitation newInvitation() {
		Invitation invitation = Invitation.newInvitationInstance(connection);
		// nanoTime keeps each invitation's service id distinct within the run.
		invitation.setServiceId("key-" + System.nanoTime());
		invitation.store();
		return invitation;
	}

	private static int storedMarks(Invitation invitation) {
		// Counts stored UnreadMark objects whose objectId equals the invitation's id as a string;
		// $1 is bound from the array.
		return connection.getCollectionByOql(UnreadMark.class, "objectId = $1",
				new Object[] { invitation.getId().toString() }).size();
	}

	@Test
	public void marksStoresAndClears() {
		UnreadMarkManager manager = UnreadMarkManager.getInstance();
		Invitation invitation = newInvitation();
		Invitation other = newInvitation();
		assertFalse(manager.hasUnreadMark(invitation));

		manager.addUnreadMark(invitation);
		// A second add of the same object must not store a second mark; the count below must stay
		// 1.
		manager.addUnreadMark(invitation);

		assertTrue(manager.hasUnreadMark(invitation));
		// A mark on one invitation leaves the other unmarked.
		assertFalse(manager.hasUnreadMark(other));
		assertEquals(1, storedMarks(invitation));

		manager.removeUnreadMark(invitation);

		assertFalse(manager.hasUnreadMark(invitation));
		assertEquals(0, storedMarks(invitation));
	}

	@Test
	public void listenersHearOnlyTheirClassInTheirSpace() {
		UnreadMarkManager manager = UnreadMarkManager.getInstance();
		final List<UnreadMarkEvent> forObjects = new ArrayList<UnreadMarkEvent>();
		final List<UnreadMarkEvent> forComputers = new ArrayList<UnreadMarkEvent>();
		// The listener registered for AObject must receive the Invitation's events, as the asserts
		// below require.
		manager.addUnreadMarkChangeListener(connection.getRepositoryDescriptor().getClassDescriptor(AObject.class),
				connection.getDynamicSpace(), new Recorder(forObjects));
		// The listener registered for Computer in the same space must hear nothing about an
		// Invitation.
		manager.addUnreadMarkChangeListener(connection.getRepositoryDescriptor().getClassDescriptor(Computer.class),
				connection.getDynamicSpace(), new Recorder(forComputers));
		Invitation invitation = newInvitation();

		manager.addUnreadMark(invitation);
		manager.removeUnreadMark(invitation);

		// Two events: one for the add and one for the remove.
		assertEquals(2, forObjects.size());
		assertSame(invitation, forObjects.get(0).getObject());
		// The remove event reports the space the listener registered for.
		assertEquals(connection.getDynamicSpace(), forObjects.get(1).getDynamicSpace());
		assertTrue(forComputers.isEmpty());
	}

	private static class Recorder implements IUnreadMarkChangeListener {
		private final List<UnreadMarkEvent> events;

		Recorder(List<UnreadMarkEvent> events) {
			this.events = events;
		}

		public void objectStatusChanged(UnreadMarkEvent event) {
			events.add(event);
		}

		/**
		 * reload calls are ignored; only status changes are recorded.
		 */
		public void reload() {
		}
	}
}
