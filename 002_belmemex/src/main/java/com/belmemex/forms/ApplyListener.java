/*
 * Passes an apply event to a form method chosen by name: doApply wraps the event as the single
 * argument of a one-parameter ApplyEvent signature and hands both to UIEventRunner.run. Any
 * failure is logged and handed to addException instead of being rethrown.
 */
package com.belmemex.forms;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.forms.events.ApplyEvent;
import com.belmemex.forms.events.IApplyListener;

public class ApplyListener
  implements IApplyListener
{
  UIForm form;
  String methodName;
  private static final Log log = LogService.getLog(ApplyListener.class);

  public ApplyListener(UIForm form, String methodName)
  {
    this.form = form;
    this.methodName = methodName;
  }

  public void doApply(ApplyEvent e) {
    try {
      Class[] cls = { ApplyEvent.class };
      Object[] arg = { e };
      UIEventRunner.run(form, methodName, cls, arg);
    } catch (Exception e1) {
      log.error("doApply()", e1);
      form.getForm().addException(e1);
    }
  }
}
