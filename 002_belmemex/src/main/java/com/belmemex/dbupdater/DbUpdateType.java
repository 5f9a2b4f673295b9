/*
 * Integer codes for the change pending on a class, attribute or relation after analysis, plus the
 * phrases the analysis logs print for them.
 */
package com.belmemex.dbupdater;

final class DbUpdateType
{
	public static final int SHOULD_BE_CREATED = 0;

	public static final int SHOULD_BE_MODIFIED = 1;

	public static final int SHOULD_BE_DELETED = 2;

	public static final int NOTHING_TO_DO = 3;

	public static final int SHOULD_BE_RENAMED = 4;

	public static final int SHOULD_RELATION_CHANGE_CARDINALITY = 5;

	/**
	 * Maps a code to its log phrase; a code outside the six constants gives an empty string.
	 */
	public static final String getUpdateTypeAsString( int type )
	{
		switch ( type )
		{
			case SHOULD_BE_CREATED:
				return "will be created";
			case SHOULD_BE_MODIFIED:
				return "will be modified";
			case SHOULD_BE_DELETED:
				return "will be deleted";
			case SHOULD_BE_RENAMED:
				return "will be renamed";
			case SHOULD_RELATION_CHANGE_CARDINALITY:
				return "will be created";
			case NOTHING_TO_DO:
				return "nothing to do";
		}
		return "";
	}
}
