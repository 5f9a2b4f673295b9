/*
 * SWT composite that serves as the base for warning panels. It holds an image, a main message, an
 * additional message, a font for each message and a width hint, and each of these can be read or
 * replaced through accessors. Subclasses build their widgets in buildControl and expose them
 * through getControl. The setters only store values, and nothing here redraws or rebuilds when
 * they change.
 */
package com.belmemex.workplace.ui.im.impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * All panels for display warnings to the user in the Chat must extend this
 * class.
 */

public abstract class AbstractWarningPanel extends Composite
{

	private Image image;
	private String message;
	private String additionalMessage;
	private int widthHint;
	private Font messageFont;
	private Font additionalMessageFont;

	public AbstractWarningPanel(Composite parent, int style, Image image,
			String message, String additionalMessage, Font messageFont,
			Font additionalMessageFont, int widthHint)
	{
		super(parent, style);
		this.image = image;
		this.message = message;
		this.additionalMessage = additionalMessage;
		this.messageFont = messageFont;
		this.additionalMessageFont = additionalMessageFont;
		this.widthHint = widthHint;

		// Each resize of the panel makes the parent take its own preferred size again, so the
		// parent grows or shrinks along with the warning.
		addControlListener(new ControlAdapter()
		{
			public void controlResized(ControlEvent e)
			{
				getParent().setSize(getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}

		});

	}

	public AbstractWarningPanel(Composite parent, int style)
	{
		// The short form starts with no image or fonts, empty messages and a width hint of 0.
		this(parent, style, null, "", "", null, null, 0);
	}

	public String getMessage()
	{
		return message;
	}

	public String getAdditionalMessage()
	{
		return additionalMessage;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setAdditionalMessage(String additionalMessage)
	{
		this.additionalMessage = additionalMessage;
	}

	public int getWidthHint()
	{
		return widthHint;
	}

	public Font getMessageFont()
	{
		return messageFont;
	}

	public void setWidthHint(int widthHint)
	{
		this.widthHint = widthHint;
	}

	public void setMessageFont(Font messageFont)
	{
		this.messageFont = messageFont;
	}

	/**
	 * The constructors shown do not call this, so a subclass or its user must invoke it to create
	 * the widgets.
	 */
	abstract void buildControl(Composite parent);

	public Image getImage()
	{
		return image;
	}

	public Font getAdditionalMessageFont()
	{
		return additionalMessageFont;
	}

	public void setImage(Image image)
	{
		this.image = image;
	}

	public void setAdditionalMessageFont(Font additionalMessageFont)
	{
		this.additionalMessageFont = additionalMessageFont;
	}

	/**
	 * Returned as Object, so callers must know which concrete control a subclass exposes.
	 */
	public abstract Object getControl();
}
