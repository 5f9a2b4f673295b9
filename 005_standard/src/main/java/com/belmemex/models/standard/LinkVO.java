/*
 * Value object for a link: name, description and URL, all held as public strings.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.BObjectVO;

public class LinkVO extends BObjectVO {
	
	public String description;
	public String name;
	public String url;
}
