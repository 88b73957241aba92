/*
 * Parses a SAX stream of tab_info elements into SiteNavigation tabs, reading the type, title, icon
 * and page_url children and numbering tabs in document order. A shared text buffer is opened in
 * startElement for those four fields, filled by characters and consumed in endElement, where the
 * tab is added once its tab_info closes.
 */
package com.cyvolio.share.navigation;

import com.cyvolio.share.model.SiteNavigation;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.XmlResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TabTypeParser extends XmlResultHandler {
	private List<SiteNavigation> tabs = new ArrayList<SiteNavigation>();
	/**
	 * Null until the first tab_info opens; field elements outside a tab_info would hit a null tab.
	 */
	private SiteNavigation currentTab = null;
	private StringBuilder text;
	Logger log = new Logger(TabTypeParser.class);

	@Override
	public Object getResult() {
		return tabs;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);

		if ("tab_info".equals(localName)) {
			currentTab = new SiteNavigation();
		}
		if ("type".equals(localName)) {
			text = new StringBuilder();
		}
		if ("title".equals(localName)) {
			text = new StringBuilder();
		}
		if ("icon".equals(localName)) {
			text = new StringBuilder();
		}
		if ("page_url".equals(localName)) {
			text = new StringBuilder();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		log.debug("Func:endElement,localName=" + localName);
		if ("type".equals(localName)) {
			// The type must be an integer: "2" yields 2, and empty or non-numeric text throws
			// NumberFormatException out of the parse.
			currentTab.setType(Integer.parseInt(text.toString().trim()));
			text = null;
		} else if ("title".equals(localName)) {
			currentTab.setName(text.toString().trim());
			text = null;
		} else if ("icon".equals(localName)) {
			currentTab.setIconString(text.toString().trim());
			text = null;
		} else if ("page_url".equals(localName)) {
			currentTab.setUrl(text.toString().trim());
			text = null;
		} else if ("tab_info".equals(localName)) {
			// The index is the list size before adding, so tabs are numbered 0, 1, 2 in the order
			// they close.
			currentTab.setIndex(tabs.size());
			tabs.add(currentTab);
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		super.characters(ch, start, length);
		log.debug("Func:characters");
		String chars = new String(ch, start, length);
		// Whitespace between elements is dropped because text is only non-null inside one of the
		// four fields.
		if (text != null) {
			text.append(chars);
		}
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		super.error(e);
		log.error("Func:error SAXParseException " + e);
	}
}
