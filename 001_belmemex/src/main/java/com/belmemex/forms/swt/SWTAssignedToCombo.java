/*
 * Shows a read-only drop-down of people's full names for a field whose stored value is an account
 * id, mapping each picked entry back to an id in the UIEdit. The list starts with a "none" entry,
 * then users holding the Manager or Participant role in any of the edited object's dynamic spaces,
 * sorted by account id. The current assignee is also added even without one of those roles. An id
 * that matches nobody gets a trailing "unknown" entry. updateValue rebuilds mUsersArray, and the
 * selection listener relies on it, so the two must agree on positions.
 */
package com.belmemex.forms.swt;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.database.Personal;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIEdit;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The SWTAssignedToCombo represents a user name UIEdit UIComponent
 * and is used instead of simple combo to display human readable names of the
 * Resource being assigned to Task and not usernames (technical user names).
 */
public class SWTAssignedToCombo extends SWTComponent {

	private static final int BORDER_LEFT_OFFSET = 0;
	private static final int BORDER_HEIGHT_OFFSET = 1;
	private static final int BORDER_WIDTH_OFFSET = 28;

	private static final int FLAT_TOP_OFFSET = 2;
	private static final int FLAT_HEIGHT_OFFSET = 2;
	private static final int FLAT_LEFT_OFFSET = 2;
	private static final int FLAT_WIDTH_OFFSET = 2;

	/**
	 * Written to the UIEdit when the "none" entry at index 0 is chosen, or when an empty value
	 * cannot default to the current account.
	 */
	protected static final String USER_NONE_ACCOUNT_ID = "-1";
	protected static final String USER_UNKNOWN = SWTStringResource.getMessage("SWTAssignedTo.text.unknown");
	/**
	 * Filled by updateValue when the stored id matches no listed user; the listener writes it back
	 * when "unknown" is picked, so that choice leaves the value unchanged.
	 */
	private String mFormerMemberAccountId = ""; // saves the account id of the
												// former task assignee

	Object[] mUsersArray;

	/**
	 * Orders users by account id; the TreeSet in updateValue also uses it for duplicate detection,
	 * so two User objects with the same account id count as one entry.
	 */
	private static Comparator sUserComparator = new Comparator() {

		@Override
		public int compare(Object object1, Object object2) {

			// Non-User objects compare as equal, so a TreeSet would treat them as duplicates of
			// whatever is already present.
			if (!(object1 instanceof User) || !(object2 instanceof User))
				return 0;

			User user1 = (User) object1;
			User user2 = (User) object2;

			return user1.getAccountId().compareTo(user2.getAccountId());
		}
	};

	/**
	 * Creates the SWTAssignedToCombo.
	 * 
	 * @param parent the parent
	 * @param component the component
	 */
	public SWTAssignedToCombo(Composite parent, UIComponent component) {

		super(parent, component);
	}

	@Override
	public Control createControl(Composite parent) {

		UIComponent component = getUIComponent();
		Control control = null;

		if ((component != null) && component.getBorder()) {

			control = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		}
		else {

			control = new Combo(parent, SWT.DROP_DOWN | SWT.FLAT | SWT.READ_ONLY);
		}

		return control;
	}

	public UIEdit getUIEdit() {

		return (UIEdit) getUIComponent();
	}

	@Override
	protected void initEvents() {

		((Combo) getControl()).addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {

				Combo combo = (Combo) getControl();
				int selectionIndex = combo.getSelectionIndex();
				String selection = combo.getText();
				String assignedTo = null;

				// Combo index 0 is "none" and index i maps to mUsersArray[i - 1]. The text check
				// must come before the array access: with 3 users "unknown" sits at index 4, and
				// mUsersArray[3] would be out of range.
				if (selectionIndex == 0) {

					assignedTo = USER_NONE_ACCOUNT_ID;
				}
				else if (selection.equals(USER_UNKNOWN)) {
					assignedTo = mFormerMemberAccountId;
				}
				else {

					User assignedToUser = (User) mUsersArray[selectionIndex - 1];

					assignedTo = assignedToUser.getAccountId();
				}

				getUIEdit().setValue(assignedTo);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {

			}
		});
	}

	@Override
	public void updateValue() {

		UIEdit uiEdit = getUIEdit();
		Object objAssignedTo = uiEdit.getValue();
		String assignedTo = "";

		if (objAssignedTo != null) {

			assignedTo = objAssignedTo.toString();
		}

		Combo combo = (Combo) getControl();
		// The list is rebuilt on every call, so indexes always match the mUsersArray built below.
		combo.removeAll();
		combo.add(SWTStringResource.getMessage("SWTAssignedTo.text.none"));

		/*
		 * Obtain the role list for the task assignee. If this is a non-
		 * participant added manually to a task then extend the list with current
		 * assignee.
		 */
		Iterator<DynamicSpace> dynamicSpaceIt = uiEdit.getIcebergObject().getDynamicSpaces().iterator();
		TreeSet<User> foundUsers = new TreeSet<User>(sUserComparator);
		String[] roleNames = { "Manager", "Participant" };
		User nonParticipant = null;

		while (dynamicSpaceIt.hasNext()) {

			DynamicSpace dynamicSpace = dynamicSpaceIt.next();

			// The assignee is looked up among all users of each space, not only the role-filtered
			// ones, and the search stops after the first match.
			if (nonParticipant == null) {
				for (Object o : dynamicSpace.getUsers()) {
					if ((o != null) && (o instanceof User)) {
						User user = (User) o;
						if (user.getAccountId().equals(assignedTo)) {
							nonParticipant = user;
							break;
						}
					}
				}
			}

			foundUsers.addAll(dynamicSpace.getUsersFilteredBy(roleNames));
		}

		if ((nonParticipant != null) && !foundUsers.contains(nonParticipant)) {
			foundUsers.add(nonParticipant);
		}

		mUsersArray = foundUsers.toArray();

		String currentUserLogin = Personal.getAccount().getAccountId();

		int currentUserSelectionIdx = 0;
		// Position of the "unknown" entry, after "none" and all users; with 2 users it is 3.
		int nonParticipantSelectionIdx = mUsersArray.length + 1;
		int assignedToIdx = 0;
		boolean idFound = false;

		for (int i = 0; i < mUsersArray.length; i++) {

			User currentUser = (User) mUsersArray[i];
			String fullName = currentUser.getFullName();
			combo.add(fullName);
			String login = currentUser.getAccountId();

			if (login.equals(assignedTo)) {

				// Plus one skips the "none" entry at index 0.
				assignedToIdx = i + 1;
				idFound = true;
			}

			if (login.equals(currentUserLogin)) {

				currentUserSelectionIdx = i + 1; // 0 for None item
			}
		}

		// An empty or null value defaults to the current account when that account is listed, and
		// its login is then written back into the UIEdit; otherwise the "none" marker is written.
		if ((assignedTo != null) && !assignedTo.equals("")) {

			// An id that is neither listed nor "-1" came from someone no longer in the list, so it
			// is kept and shown as "unknown".
			if (!idFound && !assignedTo.equals(USER_NONE_ACCOUNT_ID)) {

				assignedToIdx = nonParticipantSelectionIdx;
				mFormerMemberAccountId = assignedTo;
				combo.add(USER_UNKNOWN);
			}
		}
		else {

			assignedToIdx = currentUserSelectionIdx;
			uiEdit.setValue((currentUserSelectionIdx != 0) ? currentUserLogin : USER_NONE_ACCOUNT_ID);
		}

		combo.select(assignedToIdx);
	}

	/**
	 * Update layout.
	 *
	 */
	protected void updateLayout() {

		if ((getUIComponent() != null) && getUIComponent().getBorder()) {

			// For a bordered combo of width 200: most platforms get 172, Linux adds the 28 back
			// for 200, and Mac adds 35 for 207. The height is one pixel less.
			int controlWidth = component.getWidth() - BORDER_WIDTH_OFFSET;
			int controlHeight = component.getHeight() - BORDER_HEIGHT_OFFSET;

			if (SystemHelper.isLinux()) {

				controlWidth += BORDER_WIDTH_OFFSET;
			}
			else if (SystemHelper.isMac()) {

				controlWidth += 35;
			}

			FormData ld = new FormData(controlWidth, controlHeight);
			ld.left = new FormAttachment(0, component.getLeft() - BORDER_LEFT_OFFSET);
			ld.top = new FormAttachment(0, component.getTop());

			control.setLayoutData(ld);
		}
		else {

			// A flat combo fills its parent, with a two-pixel margin on every side.
			FormData ld = new FormData();
			ld.left = new FormAttachment(0, FLAT_LEFT_OFFSET);
			ld.top = new FormAttachment(0, FLAT_TOP_OFFSET);
			ld.right = new FormAttachment(100, -FLAT_WIDTH_OFFSET);
			ld.bottom = new FormAttachment(100, -FLAT_HEIGHT_OFFSET);

			control.setLayoutData(ld);
		}
	}
}
