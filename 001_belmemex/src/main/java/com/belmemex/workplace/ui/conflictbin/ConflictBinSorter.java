/*
 * Orders conflict-bin rows in a JFace viewer by one chosen column. compare takes a key from each
 * BObject according to currentSortField, then getSorterResult ranks the two keys: null keys go
 * last, strings go in ascending order ignoring case, and Integer sizes and Date times go in
 * descending order. Folder keys are looked up through the row's own connection from its original
 * folder id.
 */
package com.belmemex.workplace.ui.conflictbin;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.BObjectClassDecorator;
import com.belmemex.workplace.ui.conflictbin.ConflictListener.ConflictType;

import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class ConflictBinSorter extends ViewerSorter
{
	/**
	 * value() exposes the number each constant carries, 1 through 9, but compare switches on the
	 * constant itself.
	 */
	public enum ConflictBinSorterField
	{
		SORTED_BY_TYPE(1), SORTED_BY_CREATOR(2), SORTED_BY_TIME(3), SORTED_BY_FOLDER(4), SORTED_BY_WORKSPACE(5), SORTED_BY_CONFLICT_TYPE(
				6), SORTED_BY_SIZE(7), SORTED_BY_NAME(8), SORTED_BY_TITLE(9);

		private final int value;

		ConflictBinSorterField(int value)
		{
			this.value = value;
		}

		public int value()
		{
			return value;
		}
	}

	// current sort criteria
	private ConflictBinSorterField currentSortField = ConflictBinSorterField.SORTED_BY_NAME;

	// Init Constructor.

	public ConflictBinSorter(ConflictBinSorterField currentSortField)
	{
		super();
		this.currentSortField = currentSortField;
	}

	public int compare(Viewer viewer, Object e1, Object e2)
	{
		// A null on either side counts as equal, and so does any pair that is not two BObjects
		// (see the final return).
		if (e1 == null || e2 == null)
		{
			return 0;
		}

		if ((e1 instanceof BObject) && (e2 instanceof BObject))
		{
			BObject row1 = (BObject) e1;
			BObject row2 = (BObject) e2;

			Object compObj1 = null;
			Object compObj2 = null;
			int retVal = 0;

			switch (currentSortField)
			{

			case SORTED_BY_TYPE:
			{
				BObjectClassDecorator bobjectClassDecorator = new BObjectClassDecorator();

				compObj1 = bobjectClassDecorator.getResourceType(row1);
				compObj2 = bobjectClassDecorator.getResourceType(row2);

			}
				break;
			case SORTED_BY_CREATOR:
			{
				compObj1 = row1.getConflictCreatorId();
				compObj2 = row2.getConflictCreatorId();
			}
				break;
			case SORTED_BY_TIME:
			{
				compObj1 = row1.getConflictTime();
				compObj2 = row2.getConflictTime();

			}
				break;
			case SORTED_BY_FOLDER:

			{
				Folder folder1 = getFolder(row1);
				Folder folder2 = getFolder(row2);
				compObj1 = (folder1 != null) ? folder1.getName() : null;
				compObj2 = (folder2 != null) ? folder2.getName() : null;
			}
				break;
			case SORTED_BY_WORKSPACE:
			{
				// The first dynamic space of each row stands for its workspace.
				DynamicSpace ds1 = (DynamicSpace) row1.getDynamicSpaces().toArray()[0];
				DynamicSpace ds2 = (DynamicSpace) row2.getDynamicSpaces().toArray()[0];

				compObj1 = (ds1 != null) ? ds1.getName() : null;
				compObj2 = (ds2 != null) ? ds2.getName() : null;
			}
				break;
			case SORTED_BY_CONFLICT_TYPE:
			{
				// Only the DELETE value maps to the delete caption. MODIFY, DIFF and any other
				// value all sort under the modify caption, and the two captions are then compared
				// as strings.
				if (row1.getConflictType().equals(ConflictType.DELETE.getValue()))
				{
					compObj1 = ConflictType.DELETE.getCaption();
				}
				else
				{
					compObj1 = ConflictType.MODIFY.getCaption();
				}
				if (row2.getConflictType().equals(ConflictType.DELETE.getValue()))
				{
					compObj2 = ConflictType.DELETE.getCaption();
				}
				else
				{
					compObj2 = ConflictType.MODIFY.getCaption();
				}
			}
				break;
			case SORTED_BY_SIZE:
			{
				compObj1 = row1.getSize();
				compObj2 = row2.getSize();
			}
				break;
			case SORTED_BY_NAME:
				compObj1 = row1.toString();
				compObj2 = row2.toString();
				break;
			// SORTED_BY_TITLE falls through to default and leaves both keys null, so every pair
			// compares as equal.
			case SORTED_BY_TITLE:

			default:
				break;
			}
			retVal = getSorterResult(compObj1, compObj2);
			return retVal;
		}
		return 0;
	}

	private int getSorterResult(Object value1, Object value2)
	{
		int retVal = 0;

		// Null keys sort after any non-null key: a null value1 gives 1 and a null value2 gives -1.
		if (value1 == null && value2 == null)
		{
			retVal = 0;
		}
		else if (value1 == null)
		{
			retVal = 1;
		}
		else if (value2 == null)
		{
			retVal = -1;
		}
		else
		{
			// The branch is chosen by the type of value1 alone. Keys that are not a String,
			// Integer or Date give 0.
			if (value1 instanceof String)
			{
				String compObj1 = (String) value1;
				// The result is reduced to -1, 0 or 1 in ascending order, so "apple" comes before
				// "Banana".
				int retValue = compObj1.compareToIgnoreCase((String) value2);
				if (retValue != 0 && retValue >= 0)
				{
					retVal = 1;
				}
				else
				{
					retVal = (retValue < 0) ? -1 : 0;
				}
			}
			else if (value1 instanceof Integer)
			{
				// Integers go in descending order. For sizes 10 and 20, compareTo gives -1, which
				// is mapped to 1, so the row of size 20 comes first.
				int retValue = ((Integer) value1).compareTo((Integer) value2);
				if (retValue != 0 && retValue <= 0)
				{
					retVal = 1;
				}
				else
				{
					retVal = (retValue > 0) ? -1 : 0;
				}
			}
			else if (value1 instanceof Date)
			{
				// Dates also go in descending order, which puts the newest conflict time first.
				int retValue = ((Date) value1).compareTo((Date) value2);
				if (retValue != 0 && retValue <= 0)
				{
					retVal = 1;
				}
				else
				{
					retVal = (retValue > 0) ? -1 : 0;
				}

			}
		}
		return retVal;
	}

	private Folder getFolder(BObject conflictObject)
	{
		// If the id resolves to a missing object or to anything that is not a Folder, the result
		// is null, and such rows sort last under SORTED_BY_FOLDER.
		ObjectId folderId = conflictObject.getOriginalFolderId();
		IObject iobject = conflictObject.getConnection().getByObjectId(folderId);
		if (iobject instanceof Folder)
		{
			return (Folder) iobject;
		}
		return null;

	}

}
