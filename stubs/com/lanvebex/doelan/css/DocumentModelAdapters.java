/*
 * Replacement for the separate doelan CSS and parsing library, which can't be had here.
 * Only the members that the ngcsvg package calls.
 */
package com.lanvebex.doelan.css;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * How the selector evaluator reads a document model.
 */
public abstract class DocumentModelAdapters {

	/** Adapter for org.w3c.dom elements, by local name. */
	public static final DocumentModelAdapters W3C = new DocumentModelAdapters() {
		@Override
		public String getName(Object element) {
			Element e = (Element) element;
			return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		}

		@Override
		public String getAttribute(Object element, String name) {
			return ((Element) element).getAttribute(name);
		}

		@Override
		public Object getParent(Object element) {
			Node parent = ((Element) element).getParentNode();
			return parent instanceof Element ? parent : null;
		}
	};

	public abstract String getName(Object element);

	/** The attribute's value, empty when it is absent. */
	public abstract String getAttribute(Object element, String name);

	/** The parent element, or null. */
	public abstract Object getParent(Object element);
}
