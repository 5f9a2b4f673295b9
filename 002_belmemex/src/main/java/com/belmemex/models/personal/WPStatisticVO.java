package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;

/**
 * Enterprise component Warming up statistic
 */
public class WPStatisticVO extends AObjectVO{
	/**
	 * These public fields mirror the "key" and "value" properties of WPStatistic.
	 */
	public String key;
	public Integer value;
}
