/*
 * Control builder whose shown details come from a replaceable collection of detail providers, read
 * and set through these two accessors.
 */
package com.belmemex.workplace.ui.controls;

import com.belmemex.forms.swt.IControlBuilder;
import com.belmemex.workplace.ui.tableviewer.IDetailsProvider;

import java.util.Collection;

public interface IDetailsControlBuilder extends IControlBuilder{
	public Collection<? extends IDetailsProvider> getDetailsProviders();
	public void setDetailsProviders(Collection<? extends IDetailsProvider> detailsProviders);
}
