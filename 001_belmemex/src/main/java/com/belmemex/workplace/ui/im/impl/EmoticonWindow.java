/*
 * JFace pop-up window that shows smileys as a grid of flat image buttons, six columns wide.
 * Releasing the mouse on a button records that smiley and closes the window, after which callers
 * read the choice with getChosenChatSmiley. The window can be placed just above a given point.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.analyzer.ChatSmiley;
import com.belmemex.workplace.ui.ImageFactory;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EmoticonWindow extends Window
{
	/**
	 * Null means the default placement from Window.
	 */
	Point location = null;
	ChatSmiley[] smiles = null;
	ChatSmiley chosenSmiley;

	/**
	 * One listener is shared by all buttons, and it takes the smiley from the data each button was
	 * given. It reacts only to a mouse release, since no selection listener is added.
	 */
	MouseListener buttonListener = new MouseAdapter()
	{
		public void mouseUp(MouseEvent e)
		{
			Object eventData = e.getSource();
			if (eventData instanceof Button)
			{
				Button btn = (Button) eventData;

				setChosenChatSmiley((ChatSmiley) btn.getData());
				close();
			}
		}
	};

	public EmoticonWindow(Shell shell, ChatSmiley[] aChatSmiley, Point location)
	{
		super(shell);
		
		// Replaces Window's default shell style with SWT.CLOSE alone.
		setShellStyle(SWT.CLOSE);
		setEmoticons(aChatSmiley);
		this.location = location;
	}

	protected Control createContents(Composite parent)
	{
		Composite composite = (Composite) super.createContents(parent);

		// Six equal-width columns with one-pixel gaps; for example, 14 smileys fill two rows and
		// two cells of a third.
		GridLayout layout = new GridLayout(6, true);
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 1;
		composite.setLayout(layout);

		ChatSmiley[] chatSmiley = getEmoticons();
		// The array is read without a null check, so it must be set before the window opens. When
		// it is empty, no buttons are made and the chosen smiley is reset to null.
		if (chatSmiley.length > 0)
		{

			Button[] button = new Button[getEmoticons().length];
			for (int i = 0; i < getEmoticons().length; i++)
			{
				ChatSmiley cs = chatSmiley[i];
				Image image = ImageFactory.getImage(cs.getFilePath());
				button[i] = new Button(composite, SWT.FLAT);
				button[i].setImage(image);
				button[i].setData(cs);
				button[i].addMouseListener(buttonListener);
				// The tooltip is the smiley's own tooltip text, followed by a space and its first
				// pattern when it has one.
				StringBuilder sb = new StringBuilder(cs.getToolTip());
				List patterns = cs.getPatterns();
				if (patterns != null && patterns.size() > 0)
					sb.append(" ").append((String) patterns.get(0));
				button[i].setToolTipText(sb.toString());
			}
		}
		else
		{

			setChosenChatSmiley(null);
		}

		return composite;
	}

	public static void main(String[] args)
	{
	}

	public ChatSmiley[] getEmoticons()
	{
		return smiles;
	}

	public void setEmoticons(ChatSmiley[] aChatSmiley)
	{
		this.smiles = aChatSmiley;
	}

	public ChatSmiley getChosenChatSmiley()
	{
		return chosenSmiley;
	}

	public void setChosenChatSmiley(ChatSmiley aChatSmiley)
	{
		this.chosenSmiley = aChatSmiley;
	}

	protected Point getInitialLocation(Point initialSize)
	{
		if(location == null){
			return super.getInitialLocation(initialSize);
		}
		// Places the window's bottom edge 7 pixels above the point and its left edge 7 pixels to
		// the left. For example, a 100-pixel-tall window at point (200, 300) opens at (193, 193).
		return new Point(location.x - 7, location.y - initialSize.y - 7);
	}
}
