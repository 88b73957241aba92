/*
 * Collects one BlockRule per tab_info element of a SAX stream, keeping only the trimmed text of
 * its forbidden_url child; getResult returns the list being filled.
 */
package com.cyvolio.share.navigation;

import com.cyvolio.share.model.BlockRule;
import com.cyvolio.share.util.XmlResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TabListParser extends XmlResultHandler {

	private List<BlockRule> tabs = new ArrayList<BlockRule>();
	/**
	 * Created up front rather than left null, so a forbidden_url appearing before any tab_info
	 * lands on this object instead of failing.
	 */
	private BlockRule currentTab = new BlockRule();
	private StringBuilder text;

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
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		if ("tab_info".equals(localName)) {
			currentTab = new BlockRule();
		}
		if ("forbidden_url".equals(localName)) {
			text = new StringBuilder();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if ("forbidden_url".equals(localName)) {
			currentTab.setForbiddenUrl(text.toString().trim());
			text = null;
		} else if ("tab_info".equals(localName)) {
			// A tab_info without a forbidden_url child is still added, with its forbidden url
			// never set.
			tabs.add(currentTab);
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		String chars = new String(ch, start, length);
		// Only text inside a forbidden_url is kept; text is null everywhere else.
		if (text != null) {
			text.append(chars);
		}
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		super.error(e);
	}
}
