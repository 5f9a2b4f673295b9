/*
 * Public-field copy of PersonalSpaceOption's string key and value.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;

public class PersonalSpaceOptionVO extends AObjectVO {

	public String key;
	public String value;
}
