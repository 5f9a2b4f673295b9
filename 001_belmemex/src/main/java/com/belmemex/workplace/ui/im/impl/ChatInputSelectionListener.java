/*
 * Snaps a StyledText selection so that neither end stays strictly inside a link. Links are held in
 * a map from start offset to element, and an end that lands inside one is moved to the link's
 * start or end, depending on the drag direction. The map is the caller's object, so offsets
 * changed elsewhere are seen here.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.analyzer.IMessageElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class ChatInputSelectionListener implements SelectionListener
{

	private int xLastSelection = 0;
	private int yLastSelection = 0;
	private StyledText inputArea;

	private Map<Integer, IMessageElement> linksMap = new HashMap<Integer, IMessageElement>();

	public ChatInputSelectionListener(StyledText inputArea,
			Map<Integer, IMessageElement> linksMap)
	{
		super();
		this.inputArea = inputArea;
		this.linksMap = linksMap;
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{

	}

	public void widgetSelected(SelectionEvent e)
	{

		// A caret sitting at e.x means a backward selection, so the snapped range is applied with
		// its ends swapped to keep the caret on the moving end.
		boolean backwardsCaret = inputArea.getCaretOffset() == e.x;
		boolean linkFound = false;
		for (Integer elementIndex : linksMap.keySet())
		{
			int start = elementIndex;
			int end = start
					+ linksMap.get(elementIndex).getPresentationString().length();

			// Example: a link at 10 with 6 characters spans 10 to 16. An e.x of 12 moves to 10 if
			// the previous x was larger, otherwise to 16. The offsets 10 and 16 themselves are
			// left alone.
			if (e.x > start && e.x < end)
			{
				if (xLastSelection > e.x)
				{
					e.x = start;
				}
				else
				{
					e.x = end;
				}
				linkFound = true;
			}

			if (e.y > start && e.y < end)
			{
				if (yLastSelection > e.y)
				{
					e.y = start;
				}
				else
				{
					e.y = end;
				}
				linkFound = true;
			}

		}
		if (linkFound)
		{
			if (!backwardsCaret)
			{
				inputArea.setSelection(e.x, e.y);
			}
			else
			{
				inputArea.setSelection(e.y, e.x);
			}
		}

		xLastSelection = e.x;
		yLastSelection = e.y;

	}
}
