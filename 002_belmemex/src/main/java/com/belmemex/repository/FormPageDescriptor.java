/*
 * Describes one page of a form: its position among the pages and the form attributes placed on it,
 * keyed by attribute name. load and save read and write the order attribute and one attribute-ref
 * child per attribute, and pages sort by order.
 */
package com.belmemex.repository;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FormPageDescriptor extends NamedDescriptor implements Comparable {

    private FormDescriptor parentDescriptor;
    /**
     * Integer.MAX_VALUE means no order was given. save then omits the attribute, and compareTo
     * sorts such pages after all pages that have an order.
     */
    private int order = Integer.MAX_VALUE;
    private Map attributes;

    public FormPageDescriptor(FormDescriptor parentDescriptor) {
        this.attributes = new HashMap();
        this.parentDescriptor = parentDescriptor;
    }

    public RepositoryDescriptor getRepositoryDescriptor() {
        return parentDescriptor.getRepositoryDescriptor();
    }

    public int getOrder() {
        return order;
    }

    public Map getAttributes() {
        return attributes;
    }

    public String getTagName() {
        return "form-page";
    }

    /**
     * The body is empty, so any name is accepted.
     */
    public void checkName(String name) throws RepositoryException {
    }

    public int compareTo(Object p) {
        return new Integer(order).compareTo(new Integer(((FormPageDescriptor) p).getOrder()));
    }

    public void setOrder(int order) {
        this.order = order;
    }

    protected void load(Element element) throws RepositoryException {
        super.load(element);
        if (element.hasAttribute("order")) {
            setOrder(Integer.parseInt(element.getAttribute("order")));
        }
        // getElementsByTagName finds attribute-ref elements at any depth. A repeated name replaces
        // the earlier entry, and entries already in the map are kept.
        NodeList list = element.getElementsByTagName("attribute-ref");
        for (int i = 0; i < list.getLength(); i++) {
            FormAttributeDescriptor d = new FormAttributeDescriptor(this);
            d.load((Element) list.item(i));
            this.attributes.put(d.getName(), d);
        }
    }

    protected void save(Element element) throws RepositoryException {
        super.save(element);
        if (getOrder() != Integer.MAX_VALUE) {
            element.setAttribute("order", Integer.toString(getOrder()));
        }
        // Children are written in the HashMap's key order, which need not match the order in which
        // attributes were loaded or added.
        Iterator it = attributes.keySet().iterator();
        while(it.hasNext()) {
            FormAttributeDescriptor d = (FormAttributeDescriptor) attributes.get(it.next());
            Element el = element.getOwnerDocument().createElement("attribute-ref");
            element.appendChild(el);
            d.save(el);
        }
    }

    public void addAttribute(FormAttributeDescriptor attribute) {
        attributes.put(attribute.getName(), attribute);
    }

    public void clearAttributes() {
        attributes.clear();
    }

}
