/*
 * An empty plug-in class; all its behavior is inherited from the Eclipse runtime Plugin.
 */
package com.belmemex.forms.swt.plugin;

import org.eclipse.core.runtime.Plugin;

public class SwtFormsPlugin extends Plugin {
}
