/*
 * Holds the five parts of a message: title, subject, salutation index, main text and add-on text.
 * It is built either from explicit values or from a string array read by position. Null or missing
 * parts become "" or 0, so the getters return non-null text.
 */
package com.belmemex.workplace.ui.dialog;

public class MessageTemplate {
	private String title;
	private String subjectMessage;
	private Integer salutationMessageIndex;
	private String messageTextMessage;
	private String addonTextMessage;

	public MessageTemplate(String title, String subjectMessage,
			int salutationMessageIndex, String messageTextMessage) {
		// Delegates with an empty add-on text.
		this(title, subjectMessage, salutationMessageIndex, messageTextMessage, "");
	}
	
	public MessageTemplate(String title, String subjectMessage,
			int salutationMessageIndex, String messageTextMessage, String addonTextMessage) {
		this.title = title;
		this.subjectMessage = subjectMessage;
		this.salutationMessageIndex = salutationMessageIndex;
		// Calls equals on subjectMessage, so the subject must be non-null. An empty subject also
		// empties the message text, whatever text was passed.
		if (subjectMessage.equals("")){
			this.messageTextMessage = "";
		} else {
			this.messageTextMessage = messageTextMessage;
		}
		if (addonTextMessage!=null){
			this.addonTextMessage = addonTextMessage;
		} else {
			this.addonTextMessage = "";
		}
	}

	/**
	 * Positions 0 to 4 map to title, subject, salutation index, text and add-on. For example,
	 * {"T", "S", "x"} gives index 0 because "x" does not parse, and gives empty text and add-on.
	 * Unlike the explicit constructor, an empty subject does not clear the text here.
	 */
	public MessageTemplate(String[] fields) {
		int fieldsLength = fields.length;
		int index = 0;
		if (fieldsLength > 0 && fields[index] != null) {
			title = fields[index];
		} else {
			title = "";
		}

		index++;
		if (fieldsLength > index && fields[index] != null) {
			subjectMessage = fields[index];
		} else {
			subjectMessage = "";
		}

		index++;
		if (fieldsLength > index && fields[index] != null) {
			try {
				salutationMessageIndex = Integer.parseInt(fields[index]);
			} catch (NumberFormatException e) {
				salutationMessageIndex = 0;
			}
		} else {
			salutationMessageIndex = 0;
		}

		index++;
		messageTextMessage = "";
		if (fieldsLength > index && fields[index] != null) {
			messageTextMessage = fields[index];
		}
		index++;
		addonTextMessage = "";
		if (fieldsLength > index && fields[index] != null) {
			addonTextMessage = fields[index];
		}
	}

	public String getTitle() {
		return title;
	}

	public String getSubjectMessage() {
		return subjectMessage;
	}
	
	public int getSalutationMessageIndex() {
		return salutationMessageIndex;
	}

	public String getMessageTextMessage() {
		return messageTextMessage;
	}

	public String getAddonTextMessage() {
		return addonTextMessage;
	}
}
