/*
 * Represents a reference from a form page to an attribute, with an optional display order that is
 * stored as an XML attribute and used for sorting. An unset order is kept as Integer.MAX_VALUE and
 * is not written out.
 */
package com.belmemex.repository;

import org.w3c.dom.Element;

public class FormAttributeDescriptor extends NamedDescriptor implements Comparable {
    private FormPageDescriptor parentDescriptor;

    /**
     * Integer.MAX_VALUE means no order was given; such attributes sort after all ordered ones.
     */
    private int order = Integer.MAX_VALUE;

    public FormAttributeDescriptor(FormPageDescriptor parentDescriptor) {
        this.parentDescriptor = parentDescriptor;
    }

    public RepositoryDescriptor getRepositoryDescriptor() {
        return parentDescriptor.getRepositoryDescriptor();
    }

    public String getTagName() {
        return "attribute-ref";
    }

    /**
     * Accepts any name, so no validation or uniqueness check applies.
     */
    public void checkName(String name) throws RepositoryException {
        // do nothing.
    }

    protected void load(Element element) throws RepositoryException {
        super.load(element);
        if (element.hasAttribute("order"))
            setOrder(Integer.parseInt(element.getAttribute("order")));
    }

    protected void save(Element element) throws RepositoryException {
        super.save(element);
        // Omitting the attribute for the unset value means reloading leaves the order at
        // MAX_VALUE.
        if (getOrder() != Integer.MAX_VALUE)
            element.setAttribute("order", Integer.toString(getOrder()));
    }

	public int compareTo(Object other) {
		// Uses Integer.compareTo, so extreme orders such as MAX_VALUE compare correctly without
		// subtraction.
		return new Integer(order).compareTo(new Integer(((FormAttributeDescriptor)other).getOrder()));
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
