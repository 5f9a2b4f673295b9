/*
 * Drives the standard edit forms the way the workplace does. ObjectFormController.open builds the
 * first form of a Task or Note, and the tests set controls by name through UIInput. save() stores
 * the object, and reread drops it from the cache so the asserts see what reached the database. One
 * workspace is opened once for the whole class and shared by all tests, and each test creates its
 * own objects.
 */
package com.belmemex.models.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belmemex.forms.IModifyDataListener;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIForm;
import com.belmemex.forms.UIInput;
import com.belmemex.models.base.BObject;
import com.belmemex.models.standard.forms.Note.EditNoteForm;
import com.belmemex.models.standard.forms.Task.EditTaskForm;
import com.belmemex.objectmanager.IConnection;

import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The edit forms of the standard model as the workplace uses them: the class's first form,
 * built from its form XML through the form engine, saving the object into the workspace.
 */
public class StandardFormsStoreTest {

	/**
	 * Shared by every test; openWorkspace sets it once before any test runs.
	 */
	private static IConnection connection;

	@BeforeClass
	public static void openWorkspace() throws Exception {
		connection = StandardStoreFixture.workspace();
	}

	/**
	 * Controls are looked up by the names used in the form XML; a control that is not a UIInput
	 * fails the cast.
	 */
	private static void set(UIForm form, String control, Object value) {
		((UIInput) form.getControl(control)).setValue(value);
	}

	private static Object value(UIForm form, String control) {
		return ((UIInput) form.getControl(control)).getValue();
	}

	/**
	 * Drops the object from the cache and reads it back, so the checks see stored values rather
	 * than the in-memory ones.
	 */
	private static BObject reread(BObject object) {
		return (BObject) connection.cleanObjectInCache(object);
	}

	@Test
	public void taskIsSavedThroughItsForm() throws Exception {
		Task task = Task.newTaskInstance(connection);
		// The new task is not yet persistent; the form is built for it before any field is set.
		UIForm form = ObjectFormController.open(connection, task);
		assertSame(EditTaskForm.class, form.getClass());
		// Both dates carry an hour. The same Date goes into the date control and the time control,
		// and the stored dates must equal it exactly.
		Date start = time(2025, 5, 2, 9);
		Date due = time(2025, 5, 6, 17);
		set(form, "subjectControl", "Plan release");
		set(form, "assignedToControl", connection.getUser().getAccountId());
		set(form, "statusControl", "pending");
		set(form, "priorityControl", "high");
		set(form, "startDateControl", start);
		set(form, "startTimeControl", start);
		set(form, "dueDateControl", due);
		set(form, "dueTimeControl", due);

		// save() moves the control values into the task and stores it through the controller.
		form.save();

		// A clean save leaves the form in normal state with no collected exceptions.
		assertEquals(UIForm.FORM_NORMAL_STATE, form.getFormState());
		assertTrue(form.getExceptionList().isEmpty());
		// The values set as strings ("pending", "high") come back as the TaskStatus and
		// TaskPriority enum values.
		Task stored = (Task) reread(task);
		assertEquals("Plan release", stored.getSubject());
		assertEquals(TaskStatus.pending, stored.getStatus());
		assertEquals(TaskPriority.high, stored.getPriority());
		assertEquals(start, stored.getStartDate());
		assertEquals(due, stored.getDueDate());

		// edited and saved again through a new form on the stored task
		UIForm again = ObjectFormController.open(connection, stored);
		// The new form fills its controls from the stored object, so the first subject shows up
		// here.
		assertEquals("Plan release", value(again, "subjectControl"));
		set(again, "subjectControl", "Plan the release");
		again.save();
		// The second save updates the same task rather than creating another one.
		assertEquals("Plan the release", ((Task) reread(stored)).getSubject());
	}

	@Test
	public void taskWithoutSubjectIsNotSavedAndTheFormSaysWhy() throws Exception {
		Task task = Task.newTaskInstance(connection);
		UIForm form = ObjectFormController.open(connection, task);
		// A one-element array lets the anonymous listener hand the validation message back to the
		// test.
		final String[] message = new String[1];
		form.addModifyDataListener(new IModifyDataListener() {
			public void modifyValue(UIComponent control) {
			}

			public void invalidValue(UIComponent control, String comment) {
				message[0] = comment;
			}

			public void reload() {
			}
		});
		set(form, "subjectControl", "Plan");
		set(form, "subjectControl", "");

		// Setting the subject and then clearing it leaves an empty value, which fails the required
		// check when saving.
		form.save();

		assertEquals(UIForm.FORM_ERROR_STATE, form.getFormState());
		// The message uses the field's label "Subject", not the control name.
		assertEquals("Subject: a value is required.", message[0]);
		// A failed save stores nothing: the task never becomes persistent.
		assertTrue(!task.isPersistent());
	}

	@Test
	public void noteIsCreatedAndOpenedThroughItsForm() throws Exception {
		Note note = Note.newNoteInstance(connection);
		UIForm form = ObjectFormController.open(connection, note);
		assertSame(EditNoteForm.class, form.getClass());
		set(form, "subjectControl", "Minutes");
		set(form, "subtitleControl", "Monday");
		set(form, "textControl", "Agreed on the plan.");
		form.save();

		// Opened on the reread note, so the controls show what was stored.
		UIForm opened = ObjectFormController.open(connection, reread(note));
		assertEquals("Minutes", value(opened, "subjectControl"));
		assertEquals("Monday", value(opened, "subtitleControl"));
		assertEquals("Agreed on the plan.", value(opened, "textControl"));
	}

	/**
	 * The month is 1-based here and Calendar's is 0-based, so 5 becomes May. clear() zeroes the
	 * seconds and milliseconds, so equal arguments give equal Dates.
	 */
	private static Date time(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, 0);
		return c.getTime();
	}
}
