/*
 * Exercises the standard model's objects against a real workspace store. Each test creates objects
 * through one connection shared by the class and stores them. It then checks them through reread,
 * which drops the cached copy so values come back from the database. The tests cover field round
 * trips, OQL queries with positional $n parameters, dataset queries, deletion, task dependencies,
 * discussions, document binaries, folders, change events and the change log. All tests write to
 * the same workspace, so queries filter on subjects or names chosen for that test.
 */
package com.belmemex.models.standard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belmemex.changelogs.bl.BLLayer;
import com.belmemex.changelogs.vobjects.ChangeLog;
import com.belmemex.changelogs.vobjects.ChangeLogAttribute;
import com.belmemex.changelogs.vobjects.Operation;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.DatasetIterator;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.objectmanager.OqlQuery;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The objects of the standard model in a workspace: create, read back from the database, update,
 * query and delete; folders; a document's binary content; change events; the change log.
 */
public class StandardObjectsStoreTest {

	/**
	 * Opened once in openWorkspace and shared by every test in this class.
	 */
	private static IConnection connection;

	@BeforeClass
	public static void openWorkspace() throws Exception {
		connection = StandardStoreFixture.workspace();
	}

	/** The object as stored: dropped from the cache and read from the database again. */
	private static BObject reread(BObject object) {
		return (BObject) connection.cleanObjectInCache(object);
	}

	@Test
	public void taskRoundTripQueryAndDelete() {
		// This is 1 March at 9:00 local time; time() turns the 1-based month into Calendar's
		// 0-based one.
		Date start = time(2024, 3, 1, 9);
		Task task = Task.newTaskInstance(connection);
		task.setSubject("Write report");
		task.setPriority(TaskPriority.high);
		task.setStatus(TaskStatus.pending);
		task.setProgress(TaskProgress.percent20);
		task.setProgressStatus(Integer.valueOf(20));
		task.setAllDayTask(Boolean.FALSE);
		task.setStartDate(start);
		task.setStartTime(start);
		task.setDueDate(time(2024, 3, 5, 17));
		task.setAssignedTo("tester");
		task.setComments("first draft");
		task.store();
		// The id is kept to check the query result and the deletion below.
		ObjectId id = task.getId();

		// Read back from the database, so each setter above is checked against the stored values.
		Task stored = (Task) reread(task);
		assertNotNull(stored);
		assertEquals("Write report", stored.getSubject());
		assertEquals(TaskPriority.high, stored.getPriority());
		assertEquals(TaskStatus.pending, stored.getStatus());
		assertEquals(TaskProgress.percent20, stored.getProgress());
		assertEquals(Integer.valueOf(20), stored.getProgressStatus());
		assertEquals(Boolean.FALSE, stored.getAllDayTask());
		assertEquals(start, stored.getStartDate());
		assertEquals("first draft", stored.getComments());
		// createdBy and creationTime are filled in by the store; the test never sets them.
		assertEquals(connection.getUser(), stored.getCreatedBy());
		assertNotNull(stored.getCreationTime());

		stored.setStatus(TaskStatus.closed);
		stored.setComments("done");
		stored.store();
		Task updated = (Task) reread(stored);
		assertEquals(TaskStatus.closed, updated.getStatus());
		assertEquals("done", updated.getComments());

		// $1 and $2 bind to the array elements in order, and an enum value is passed directly as a
		// parameter.
		Collection closed = connection.getCollectionByOql(Task.class, "status = $1 and subject = $2",
				new Object[] { TaskStatus.closed, "Write report" });
		assertEquals(1, closed.size());
		assertEquals(id, ((Task) closed.iterator().next()).getId());
		// The same query with active instead of closed finds nothing, which shows the status
		// condition really filters.
		assertEquals(0, connection.getCollectionByOql(Task.class, "status = $1 and subject = $2",
				new Object[] { TaskStatus.active, "Write report" }).size());

		// After the delete, the id resolves to null and the subject query is empty.
		connection.delete(updated);
		assertNull(connection.getByObjectId(id));
		assertEquals(0, connection.getCollectionByOql(Task.class, "subject = $1", new Object[] { "Write report" }).size());
	}

	@Test
	public void taskDependencyIsReadFromBothEnds() {
		Task first = Task.newTaskInstance(connection);
		first.setSubject("Design");
		Task second = Task.newTaskInstance(connection);
		second.setSubject("Build");
		// first is stored again after the link is added, and the rereads below expect the link
		// from both ends.
		first.store();
		second.addPredecessorByTaskDependency(first);
		second.store();
		first.store();

		Task build = (Task) reread(second);
		Task design = (Task) reread(first);
		// Build lists Design as its predecessor, Design lists Build as its dependent, and Design
		// has no predecessor of its own.
		assertEquals(1, build.getPredecessorByTaskDependency().size());
		assertEquals(first.getId(), ((Task) build.getPredecessorByTaskDependency().iterator().next()).getId());
		assertEquals(1, design.getDependentByTaskDependency().size());
		assertEquals(second.getId(), ((Task) design.getDependentByTaskDependency().iterator().next()).getId());
		assertTrue(design.getPredecessorByTaskDependency().isEmpty());
	}

	@Test
	public void noteLinkAndDiscussionRoundTrip() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 500; i++) {
			text.append("line ").append(i).append('\n');
		}
		Note note = Note.newNoteInstance(connection);
		note.setSubject("Minutes");
		note.setSubtitle("Monday");
		note.setText(text.toString());
		note.store();

		Link link = Link.newLinkInstance(connection);
		link.setName("Home");
		link.setUrl("http://127.0.0.1/");
		link.setDescription("local");
		link.store();

		Discussion discussion = Discussion.newDiscussionInstance(connection);
		discussion.setSubject("Lunch");
		discussion.store();
		DiscussItem item = DiscussItem.newDiscussItemInstance(connection);
		item.setText("Pizza?");
		item.setUserName("tester");
		// The item points at the discussion; the discussion is stored again and, once reread,
		// lists the item from its own side.
		item.setDiscussionByDiscussionItems(discussion);
		item.store();
		discussion.store();

		Note storedNote = (Note) reread(note);
		assertEquals("Minutes", storedNote.getSubject());
		assertEquals("Monday", storedNote.getSubtitle());
		assertEquals(text.toString(), storedNote.getText());

		Link storedLink = (Link) reread(link);
		assertEquals("http://127.0.0.1/", storedLink.getUrl());
		// Changing and storing a reread object updates the existing link, and another reread
		// confirms the new name.
		storedLink.setName("Start");
		storedLink.store();
		assertEquals("Start", ((Link) reread(storedLink)).getName());

		Discussion storedDiscussion = (Discussion) reread(discussion);
		assertEquals("Lunch", storedDiscussion.getSubject());
		assertEquals(1, storedDiscussion.getItemsByDiscussionItems().size());
		DiscussItem storedItem = (DiscussItem) storedDiscussion.getItemsByDiscussionItems().iterator().next();
		assertEquals("Pizza?", storedItem.getText());
		assertEquals(discussion.getId(), storedItem.getDiscussionByDiscussionItems().getId());

		// Only the note and the link are deleted; the discussion and its item stay in the
		// workspace.
		connection.delete(storedNote);
		connection.delete(storedLink);
		assertNull(connection.getByObjectId(note.getId()));
		assertNull(connection.getByObjectId(link.getId()));
	}

	@Test
	public void documentKeepsItsBinaryContent() throws Exception {
		// Builds 70,000 bytes where byte i is i*31 + i/7 cut to 8 bits; for example i=7 gives
		// 217+1=218, which is stored as -38.
		byte[] content = new byte[70000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 31 + i / 7);
		}
		Document document = Document.newDocumentInstance(connection);
		document.setName("data.bin");
		// The size is set by hand to the content length, and the binary item carries its own name.
		document.setSize(Integer.valueOf(content.length));
		document.setBinary(new LongBinaryItem("data.bin", content));
		document.store();

		Document stored = (Document) reread(document);
		assertEquals("data.bin", stored.getName());
		assertEquals(Integer.valueOf(content.length), stored.getSize());
		LongBinaryItem binary = stored.getBinary();
		assertEquals("data.bin", binary.getName());
		// The content must come back byte for byte.
		assertArrayEquals(content, binary.getData());
		// kept in the workspace's binaries folder, not as plain bytes
		File folder = connection.getObjectManager().getBinariesFolder();
		File[] files = folder.listFiles();
		// At least one file must exist in the binaries folder after the store.
		assertTrue(files != null && files.length > 0);
	}

	@Test
	public void objectsArePutIntoFolders() {
		Folder parent = Folder.newInstance(connection);
		parent.setName("Projects");
		parent.store();
		Folder child = Folder.newInstance(connection);
		child.setName("Alpha");
		// addChild links parent and child, and both are stored so the parent reads back one child.
		parent.addChild(child);
		child.store();
		parent.store();

		Note note = Note.newNoteInstance(connection);
		note.setSubject("In a folder");
		note.store();
		// The note is stored before it is added, then the note and the folder are stored again so
		// the link shows from either end.
		child.addObject(note);
		note.store();
		child.store();

		Folder storedChild = (Folder) connection.getByObjectId(child.getId());
		assertEquals(parent.getId(), storedChild.getParent().getId());
		assertEquals(1, ((Folder) connection.getByObjectId(parent.getId())).getChildren().size());
		Collection objects = storedChild.getObjects();
		assertEquals(1, objects.size());
		assertEquals(note.getId(), ((Note) objects.iterator().next()).getId());
		// From the note's side, the first of its folders is the child folder.
		assertEquals(child.getId(), ((Folder) ((Note) reread(note)).getFolders().iterator().next()).getId());
	}

	@Test
	public void changeListenersFireForInsertUpdateAndDelete() {
		// Each event is recorded as a string so one assertion checks the whole order.
		final List<String> events = new ArrayList<String>();
		IObjectChangeListener listener = new IObjectChangeListener() {
			public void processBeforeChanging(ObjectBeforeChangeEvent event) {
				// The action shows as a number; the expected list below has 0 for the insert, 1
				// for the update and 2 for the delete.
				events.add("before" + event.getAction() + (event.isLocallyChanged() ? "local" : "remote"));
			}

			public void processAfterChanged(ObjectAfterChangeEvent event) {
				// The after event already carries the new name, so the update is logged with b.
				events.add("after" + event.getAction() + ((Link) event.getObject()).getName());
			}
		};
		// Registered for Link only, so the Note stored below adds no events.
		connection.addObjectChangeListener(connection.getRepositoryDescriptor().getClassDescriptor(Link.class), listener);
		try {
			Note note = Note.newNoteInstance(connection);
			note.setSubject("not listened to");
			note.store();

			Link link = Link.newLinkInstance(connection);
			link.setName("a");
			link.setUrl("http://127.0.0.1/a");
			link.store();
			link.setName("b");
			link.store();
			connection.delete(link);
		} finally {
			// Removed in finally so the listener cannot record changes from later tests on the
			// shared connection.
			connection.removeObjectChangeListener(listener);
		}
		// There are three before/after pairs, all marked local because the changes come from this
		// connection.
		assertEquals("[before0local, after0a, before1local, after1b, before2local, after2b]", events.toString());
	}

	@Test
	public void changeLogRecordsAnUpdate() throws Exception {
		Task task = Task.newTaskInstance(connection);
		task.setSubject("Old subject");
		task.store();
		task.setSubject("New subject");
		task.store();

		ChangeLog update = null;
		// Keeps the last UPDATE entry in the task's change log.
		for (ChangeLog log : BLLayer.getInstance().getChangeLog(task)) {
			if (Operation.UPDATE.equals(log.getChange().getOperation())) {
				update = log;
			}
		}
		assertNotNull("no update in the change log", update);
		assertEquals(task.getId().toString(), update.getObjectId());
		// This guards against the loop finding no subject entry and passing without checking
		// anything.
		boolean subject = false;
		for (ChangeLogAttribute attribute : update.getChangedAttributes()) {
			if (attribute.getAttribute().getName().equals("subject")) {
				subject = true;
				assertEquals("Old subject", attribute.getAttributeChange().getOldValue());
				// The old and new values come from the two stores of the same task.
				assertEquals("New subject", attribute.getAttributeChange().getNewValue());
			}
		}
		assertTrue(subject);
	}

	@Test
	public void oqlConditionsAndDatasetQueries() throws Exception {
		// Three links are named query1 to query3, with URLs ending in 1 to 3.
		for (int i = 1; i <= 3; i++) {
			Link link = Link.newLinkInstance(connection);
			link.setName("query" + i);
			link.setUrl("http://127.0.0.1/" + i);
			link.store();
		}
		// The like pattern with % matches all three links, and url <> excludes query2, which
		// leaves 2.
		Collection like = connection.getCollectionByOql(Link.class, "name like $1 and url <> $2",
				new Object[] { "query%", "http://127.0.0.1/2" });
		assertEquals(2, like.size());

		// A dataset query returns only the chosen columns, here name and url, instead of objects.
		DatasetIterator rows = connection.getDatasetIteratorByOql(connection.createDatasetQuery(
				connection.getRepositoryDescriptor().getClassDescriptor(Link.class), "name = $1",
				new String[] { "name", "url" }), new Object[] { "query3" });
		assertTrue(rows.hasNext());
		// next() must be called before getValue reads the current row.
		rows.next();
		assertEquals("query3", rows.getValue("name"));
		assertEquals("http://127.0.0.1/3", rows.getValue("url"));
		// Only one link is named query3, so there is no second row.
		assertFalse(rows.hasNext());

		// a query sees only the objects of its connection's workspace
		IConnection other = StandardStoreFixture.newWorkspace(connection.getObjectManager(), "Other", null);
		// The new workspace shares the object manager but sees none of these links, while the
		// first workspace still sees all three.
		assertEquals(0, other.getCollectionByOql(Link.class, "name like $1", new Object[] { "query%" }).size());
		assertEquals(3, connection.getCollectionByOql(Link.class, "name like $1", new Object[] { "query%" }).size());
	}

	@Test
	public void reusedBetweenQueryBindsBothBoundsAgain() {
		Link link = Link.newLinkInstance(connection);
		link.setName("reuse2");
		link.setUrl("http://127.0.0.1/reuse");
		link.store();
		// One query object is run twice with different parameters, and each run must bind both
		// between bounds again.
		OqlQuery query = connection.createOqlQuery(connection.getRepositoryDescriptor().getClassDescriptor(Link.class),
				"name between $1 and $2 and url = $3");
		// Strings compare as text, so reuse2 lies outside reuse3..reuse4 (no match) and inside
		// reuse1..reuse3 (one match).
		assertEquals(0, query.queryCollection(new Object[] { "reuse3", "reuse4", "http://127.0.0.1/reuse" }).size());
		assertEquals(1, query.queryCollection(new Object[] { "reuse1", "reuse3", "http://127.0.0.1/reuse" }).size());
	}

	private static Date time(int year, int month, int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// month - 1 because Calendar months start at 0; clear() first so the seconds and
		// milliseconds are zero and equal arguments give equal Dates.
		calendar.set(year, month - 1, day, hour, 0);
		return calendar.getTime();
	}
}
