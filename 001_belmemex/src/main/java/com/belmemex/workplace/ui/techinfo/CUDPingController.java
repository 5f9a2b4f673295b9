/*
 * Drives a text-and-button control that pings the CUD. manipulateControl records the control,
 * writes start and waiting messages, starts the ping through TechInfoProvider and disables the
 * button. handleCUDPingInfo then formats the response time and, on the SWT display thread, appends
 * it and re-enables the button. Both methods share the set of recorded controls, so a single
 * result is written to every control recorded so far.
 */
package com.belmemex.workplace.ui.techinfo;

import com.belmemex.workplace.services.techinfo.ICUDPingConsumer;
import com.belmemex.workplace.services.techinfo.TechInfoProvider;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.controls.ITextAndButtonControlManipulator;
import com.belmemex.workplace.ui.controls.TextAndButtonControlBuilder;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Implementation of ITextAndButtonControlManipulator controller that pings the CUD
 * and shows the ping result in the text component.
 *
 */
public class CUDPingController implements ITextAndButtonControlManipulator, ICUDPingConsumer {
	
	private static final IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(CUDPingController.class.getName());
	
	private Set<TextAndButtonControlBuilder> updateControls = new HashSet<TextAndButtonControlBuilder>();

	@Override
	public void manipulateControl(TextAndButtonControlBuilder controlBuilder) {
		if (controlBuilder == null) {
			return;
		}
		updateControls.add(controlBuilder);

		Text textComponent = controlBuilder.getText();
		if ((null != textComponent) && !(textComponent.isDisposed())) {
			// Blank lines separate a new run from earlier output only when the text already holds
			// something.
			if (!("".equals(textComponent.getText()))) {
				textComponent.append("\n\n");
			}
			textComponent.append(propertyGetter.getBundleProperty("ping.start"));
			// The ping is started between the start and awaiting messages, and its outcome comes
			// back through handleCUDPingInfo.
			TechInfoProvider.pingCUD(this);
			textComponent.append("\n");
			textComponent.append(propertyGetter.getBundleProperty("ping.awaiting"));
		}
		
		Button button = controlBuilder.getButton();
		if ((null != button) && !(button.isDisposed())){
			button.setEnabled(false);
		}
	}

	@Override
	public void handleCUDPingInfo(final Integer responseTimeMs) {
		String resultPattern = propertyGetter.getBundleProperty("ping.result.pattern");
		// Integer.MAX_VALUE marks a failed ping and swaps in the error pattern in place of the
		// result pattern.
		if (responseTimeMs.equals(Integer.MAX_VALUE)) {
			resultPattern = propertyGetter.getBundleProperty("ping.error");
		}
		// MessageFormat puts the time into the pattern's first placeholder and groups large
		// numbers by locale. For example, 1234 appears as 1,234 in an English locale.
		final String message = MessageFormat.format(resultPattern, responseTimeMs);
		for (final TextAndButtonControlBuilder control : updateControls) {
			// Widgets are updated through asyncExec because SWT allows widget access only on the
			// display thread, and this callback may arrive on another thread.
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					if (control != null) {
						Text textComponent = control.getText();
						if ((null != textComponent) && !(textComponent.isDisposed())){
							textComponent.append("\n");
							textComponent.append(message);
						}
						
						Button button = control.getButton();
						if ((null != button) && !(button.isDisposed())){
							button.setEnabled(true);
						}
					}
					
				}
			});
		}
		
	}

}
