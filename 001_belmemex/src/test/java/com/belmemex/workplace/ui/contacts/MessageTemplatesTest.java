package com.belmemex.workplace.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmemex.workplace.ui.dialog.MessageTemplate;

import org.junit.Test;

/**
 * The invitation templates shipped in the dialog texts, as the add-contact and invite-member
 * dialogs read them: split into title, subject, salutation and text, with the sender's name (and
 * the workspace name) put in.
 */
public class MessageTemplatesTest {

	@Test
	public void shippedInvitationTemplatesSplitIntoSubjectAndText() {
		DefaultMessageTemplateProvider provider = new DefaultMessageTemplateProvider();
		provider.setReplacement(new String[] { "Ann Smith" });

		MessageTemplate[] templates = provider.getTemplates("en");

		// the add-contact dialog's template area starts on template 1; template 0 is the empty one
		assertTrue(templates.length >= 2);
		assertEquals("", templates[0].getTitle());
		assertEquals("", templates[0].getSubjectMessage());
		assertEquals("Invitation", templates[1].getTitle());
		assertEquals("Invitation to Belmemex", templates[1].getSubjectMessage());
		assertEquals(0, templates[1].getSalutationMessageIndex());
		assertEquals("Ann Smith invites you to work together in Belmemex.", templates[1].getMessageTextMessage());

		DefaultMessageTemplateProvider workspace = new DefaultMessageTemplateProvider("workspace.template.root");
		workspace.setReplacement(new String[] { "Ann Smith", "Project X" });
		MessageTemplate invite = workspace.getTemplates("en")[0];
		assertEquals("Invitation to the workspace Project X", invite.getSubjectMessage());
		assertEquals("Ann Smith invites you to join the workspace Project X in Belmemex.",
				invite.getMessageTextMessage());
	}
}
