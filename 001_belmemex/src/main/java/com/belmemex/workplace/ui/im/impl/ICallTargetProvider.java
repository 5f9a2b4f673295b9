/*
 * Supplies one call target, which callers check for null, and the list of selected targets.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

public interface ICallTargetProvider {
	UserVO getCallTarget();
	List<UserVO> getSelectedCallTargets();
}
