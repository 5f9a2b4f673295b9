/*
 * Maps form lifecycle callbacks to form methods looked up by event name. Each before-handle asks
 * the form for the method registered under beforeClose, onSave, beforeCancel or beforeShow and
 * runs it through UIEventRunner, and every after-handle does nothing. A UIFormException from a
 * handler is logged and added to the form instead of reaching the caller, while other exception
 * types still propagate.
 */
package com.belmemex.forms;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

class FormChangeListener
  implements IUIFormChangeListener
{
  UIForm form;
  private static final Log log = LogService.getLog(FormChangeListener.class);

  FormChangeListener(UIForm form) {
    this.form = form;
  }

  public void beforeCloseHandle() {
    try {
      UIEventRunner.run(form, form.getEventName("beforeClose"));
    } catch (UIFormException e) {
      log.error("beforeCloseHandle()", e);
      form.addException(e);
    }
  }

  public void afterCloseHandle() {
  }

  public void beforeSaveHandle() {
    try {
      // The save step is looked up under the key onSave, not beforeSave.
      UIEventRunner.run(form, form.getEventName("onSave"));
    } catch (UIFormException e) {
      log.error("beforeSaveHandle()",e);
      form.addException(e);
    }
  }

  public void afterSaveHandle() {
  }

  public void beforeCancelHandle() {
    try {
      UIEventRunner.run(form, form.getEventName("beforeCancel"));
    } catch (UIFormException e) {
      log.error("beforeCancelHandle", e);
      form.addException(e);
    }
  }

  public void afterCancelHandle() {
  }

  public void beforeShowHandle() {
    try {
      UIEventRunner.run(form, form.getEventName("beforeShow"));
    } catch (UIFormException e) {
      log.error("beforeShowHandle()", e);
      form.addException(e);
    }
  }

  public void afterShowHandle() {
  }
}
