/*
 * Lists the outcomes of applying a diff: applied, no diff, general failure, CRC failure.
 */
package com.belmemex.objectmanager.ojb;

public enum ApplyDiffStatus
{
	DIFF_APPLIED,
	NO_DIFF,
	DIFF_FAILED_GENERAL,
	DIFF_FAILED_CRC;
	
	private ApplyDiffStatus()
	{
		
	}
}
