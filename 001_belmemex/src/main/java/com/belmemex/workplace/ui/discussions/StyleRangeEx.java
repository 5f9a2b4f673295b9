package com.belmemex.workplace.ui.discussions;

import org.eclipse.swt.custom.StyleRange;

/**
 * A style range that also carries a link: the id of the linked object, the caption shown in the
 * text and the link type. Type 1 links an object of the workspace (by its id), type 2 an external
 * link whose caption is the address; ranges made with the no-argument constructor carry no link
 * (type 0).
 */
public class StyleRangeEx extends StyleRange {

    private String id;

    private String caption;

    private int type;

    public StyleRangeEx() {
        super();
    }

    /**
     * @param id id of the linked object, or null for an external link
     * @param caption text shown for the link
     * @param type link type, 1 for an object and 2 for an external link
     */
    public StyleRangeEx(String id, String caption, int type) {
        super();
        this.id = id;
        this.caption = caption;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
