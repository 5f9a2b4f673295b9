package com.belmemex.forms;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs a form's event handler: calls the public method of that name on the form's runtime
 * class by reflection, as UICommand.execute does for commands.
 */
public class UIEventRunner
{
  /**
   * Calls the public no-argument method methodName on the form. A null or empty name means no
   * handler is set, and nothing is called.
   */
  public static void run(UIForm form, String methodName) throws UIFormException
  {
    run(form, methodName, new Class[0], new Object[0]);
  }

  /**
   * Calls the public method methodName with the given parameter types on the form. A null or
   * empty name means no handler is set, and nothing is called.
   *
   * @throws UIFormException if the method is missing or fails; a UIFormException thrown by the
   *         handler itself is passed on as it is
   */
  public static void run(UIForm form, String methodName, Class[] parameterTypes, Object[] args)
    throws UIFormException
  {
    if (methodName == null || methodName.length() == 0)
      return;
    try {
      Method m = form.getClass().getMethod(methodName, parameterTypes);
      m.invoke(form, args);
    }
    catch (InvocationTargetException e) {
      if (e.getCause() instanceof UIFormException)
        throw (UIFormException)e.getCause();
      throw new UIFormException(e.getCause());
    }
    catch (Exception e) {
      throw new UIFormException(e);
    }
  }
}
