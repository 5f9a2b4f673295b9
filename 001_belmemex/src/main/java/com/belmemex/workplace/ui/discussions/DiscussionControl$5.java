/*
 * Handles mouse presses on a discussion's StyledText: a press with any button other than 1 enables
 * or disables the text's menu items depending on the click position and the object buffer. A
 * release of button 1 opens the link under the caret unless the control's access$9 flag is set.
 * mouseDown passes true to access$8 and mouseUp passes false, so the two calls bracket each press.
 * Link ranges are StyleRangeEx entries of type 1, the same type DiscussionItemXMLSerializer.load
 * gives them.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.ObjectBuffer;

import java.util.Iterator;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;

/**
 * Mouse listener bound to one DiscussionControl, whose accessors it calls for the flags, the
 * dynamic-space holder and the display.
 */
final class DiscussionControl$5
extends MouseAdapter
{
    final DiscussionControl this$0;

    DiscussionControl$5(DiscussionControl discussioncontrol)
    {
        this$0 = discussioncontrol;
       
    }

    public void mouseDown(MouseEvent e)
    {
        // Only presses with a button other than 1 rebuild the menu state; every press still
        // reaches the access$8 call at the end.
        if(e.button != 1)
        {
            int offset = -1;
            StyledText text = (StyledText)e.widget;
            boolean bEnabled = false;
            try
            {
                offset = text.getOffsetAtLocation(new Point(e.x, e.y));
                // A point past the last character maps to -1 (no character), so with text "abc" a
                // click right of "c" gives 3, which becomes -1.
                if(offset >= text.getText().length())
                    offset = -1;
                text.setCaretOffset(offset);
                if(text.getCharCount() > offset && text.getStyleRangeAtOffset(offset) != null)
                    for(int i = 0; i < text.getStyleRanges().length; i++)
                    {
                        StyleRangeEx linkItem = (StyleRangeEx)text.getStyleRanges()[i];
                        // The end test is inclusive, so a range starting at 1 with length 2
                        // matches offsets 1, 2 and 3. Every style range must be a StyleRangeEx for
                        // the cast to succeed.
                        if(linkItem.getType() != 1 || linkItem.start > offset || linkItem.start + linkItem.length < offset)
                            continue;
                        bEnabled = true;
                        break;
                    }

            }
            catch(IllegalArgumentException illegalargumentexception) { 
            	// Nothing is to do there
            }
            // Menu items are told apart only by caption, compared case-insensitively with the
            // localized "paste as link" text.
            for(int i = 0; i < text.getMenu().getItemCount(); i++)
            {
                if(text.getMenu().getItem(i).getText().compareToIgnoreCase(WorkplacePlugin.getResourceString("DiscussionControl.menuPasteAsLink")) == 0)
                {
                    boolean bEnableLinkPaste = false;
                    if(ObjectBuffer.getObjects().length > 0)
                    {
                        DynamicSpace dsa;
                        // Only the first buffered object is checked; pasting is allowed if any of
                        // its dynamic spaces equals the control's current one.
                        for(Iterator iter = ObjectBuffer.getObjects()[0].getDynamicSpaces().iterator(); iter.hasNext();) 
                        {
	                        // check if it can paste the item
	                        dsa = (DynamicSpace)iter.next();
	                        if(dsa.equals(DiscussionControl.access$7(this$0).getDynamicSpace()))
	                        {
	                            bEnableLinkPaste = true;
	                            break;
	                        }
                        }
                    }
                    // Paste-as-link is enabled only off a link and with a matching buffered
                    // object; every other item is enabled only when the press is on a link.
                    text.getMenu().getItem(i).setEnabled(!bEnabled && bEnableLinkPaste);
                    continue;
                }
                text.getMenu().getItem(i).setEnabled(bEnabled);
            }

        }
        DiscussionControl.access$8(this$0, true);
    }

    public void mouseUp(MouseEvent e)
    {
        DiscussionControl.access$8(this$0, false);
        if(e.button != 1)
            return;
        StyledText text = (StyledText)e.widget;
        int offset = text.getCaretOffset();
        // While access$9 is true, this release only clears the flag and sets cursor 21 over a
        // link; the link is not followed.
        if(DiscussionControl.access$9(this$0))
        {
            DiscussionControl.access$10(this$0, false);
            if(text.getCharCount() > offset && text.getStyleRangeAtOffset(offset) != null && ((StyleRangeEx)text.getStyleRangeAtOffset(offset)).getType() == 1)
                text.setCursor(text.getDisplay().getSystemCursor(21));
        } else
        if(text.getCharCount() > offset && text.getStyleRangeAtOffset(offset) != null)
        {
            // The temporary cursor is shown while the link action runs and is disposed afterwards,
            // because SWT cursors must be freed explicitly.
            Cursor waitCursor = new Cursor(DiscussionControl.access$1(this$0).getDisplay(), 1);
            text.setCursor(waitCursor);
            for(int i = 0; i < text.getStyleRanges().length; i++)
            {
                StyleRangeEx linkItem = (StyleRangeEx)text.getStyleRanges()[i];
                if(linkItem.getType() != 1 || linkItem.start > offset || linkItem.start + linkItem.length < offset)
                    continue;
                // Only the first matching link is opened, using its id and the object from
                // access$7.
                new ShowLinkInMasterPaneAction(DiscussionControl.access$7(this$0), linkItem.getId()).run();
                break;
            }

            text.setCursor(null);
            waitCursor.dispose();
        }
    }
}
