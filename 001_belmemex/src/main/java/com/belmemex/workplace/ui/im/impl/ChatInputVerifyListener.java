/*
 * Keeps the start offsets of smileys and links in a StyledText in step with edits, before each
 * change is applied. Each tracked element either keeps its offset, is shifted by the change's net
 * length, or, when the change touches a link, loses its link text while the change is cancelled.
 * Both maps are cleared and refilled in place, so anyone holding the same map objects sees the new
 * offsets.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.analyzer.ChatSmiley;
import com.belmemex.workplace.services.analyzer.BelmemexObjectLinkElement;
import com.belmemex.workplace.services.analyzer.IMessageElement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

public class ChatInputVerifyListener implements VerifyListener
{

	private Map<Integer, IMessageElement> smileMap = new HashMap<Integer, IMessageElement>();
	private Map<Integer, IMessageElement> linksMap = new HashMap<Integer, IMessageElement>();
	private StyledText textArea;

	public ChatInputVerifyListener(StyledText textArea,
			Map<Integer, IMessageElement> smileMap, Map<Integer, IMessageElement> linksMap)
	{
		super();
		this.smileMap = smileMap;
		this.linksMap = linksMap;
		this.textArea = textArea;
	}

	public void verifyText(VerifyEvent e)
	{
		String intertedText = e.text;

		int intertedTextStart = e.start;
		int intertedTextLength = e.end - e.start;
		// Net change in length: replacing 2 characters with 5 gives 3, and deleting 4 characters
		// gives -4.
		int replaceTextLength = intertedText.length() - intertedTextLength;

		Map<Integer,IMessageElement> ComplexMap = new HashMap<Integer,IMessageElement>();
		Integer[] keys = new Integer[smileMap.keySet().size()]; 
		ComplexMap.putAll(linksMap);
		ComplexMap.putAll(smileMap);
		Integer[] ComplexMapKeys = ComplexMap.keySet().toArray(keys);
		// Sorted ascending so that links removed further left are added into
		// inputNotIntersectedOffset before later elements are moved.
		Arrays.sort(ComplexMapKeys);
		
		linksMap.clear();
		smileMap.clear();

		int inputNotIntersectedOffset = 0;
		for (Integer key : ComplexMapKeys)
		{
			int elementStart = key;
			IMessageElement element = ComplexMap.get(key);
			int elementLength = element.getPresentationString().length();

			// An element is untouched when the edit starts at or after its end, or ends at or
			// before its start. For a 4-character element at 10, typing at 14 or deleting 8 to 10
			// leaves it alone, while typing at 12 intersects it.
			if (!((intertedTextStart > elementStart && (intertedTextStart < elementStart
					|| intertedTextStart > elementStart + elementLength - 1)) || (intertedTextStart
					+ intertedTextLength <= elementStart)))
			{
				// Only links are removed; an intersected element of any other type is not put back
				// into either map.
				if (element instanceof BelmemexObjectLinkElement){

					// Earlier removals have already shortened the text, so the stored start is
					// reduced by their total; setting doit to false keeps the typed text out.
					textArea.replaceTextRange(elementStart - inputNotIntersectedOffset, elementLength, "");
					e.doit = false;
					inputNotIntersectedOffset += elementLength;
				}
			}
			else
			{
				// Elements before the edit keep their offset. Later ones move by the net length
				// only while the edit still goes through, less the length of links removed so far.
				if (elementStart >= intertedTextStart)
				{
					elementStart += (e.doit ? replaceTextLength : 0)
							- inputNotIntersectedOffset;
				}
				if (element instanceof ChatSmiley)
				{
					smileMap.put(elementStart, (ChatSmiley) element);
				}
				else
				{
					linksMap.put(elementStart, element);
				}
			}
		}
	}
}
