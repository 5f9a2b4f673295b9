/*
 * Value object holding WebApplication's properties, with the nested-application global space
 * carried both as its ObjectId and as a GlobalSpaceInfoVO.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.repository.ObjectId;

/**
 * Enterprise component WebApplication
 * @see WebApplication
 */
public class WebApplicationVO extends AObjectVO{
	public String appWarPath;
	public String contextName;
	public ObjectId	gsByNestedApplication__id;
	public GlobalSpaceInfoVO gsByNestedApplication;
}
