/*
 * Builds a list of WebSuggest items from a SAX stream, one per tab_info element, filling each from
 * its child elements. startElement opens a text buffer for a known field, characters appends to
 * it, and endElement trims the buffer into the current item's setter and adds the item when its
 * tab_info closes.
 */
package com.cyvolio.share.navigation;

import android.util.Log;

import com.cyvolio.share.model.WebSuggest;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.XmlResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TabDetailParser extends XmlResultHandler {
	private List<WebSuggest> items = new ArrayList<WebSuggest>();
	/**
	 * Stays null until the first tab_info opens, so field elements must sit inside a tab_info or
	 * their setters would be called on null.
	 */
	private WebSuggest currentItem = null;
	private StringBuilder text;
	Logger log = new Logger(TabDetailParser.class);

	@Override
	public Object getResult() {
		return items;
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
			currentItem = new WebSuggest();
		}
		if ("big_icon".equals(localName) || "classfication".equals(localName) || "name".equals(localName)
				|| "small_icon".equals(localName) || "url".equals(localName)) {
			text = new StringBuilder();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		log.debug("Func:endElement,localName=" + localName);
		if ("big_icon".equals(localName)) {
			currentItem.setBigIcon(text.toString().trim());
			text = null;
		} else if ("classfication".equals(localName)) {
			// Integer.parseInt on the trimmed text: " 4 " becomes 4, while empty or non-numeric
			// text throws NumberFormatException and stops the parse.
			currentItem.setClassification(Integer.parseInt(text.toString().trim()));
			text = null;
		} else if ("name".equals(localName)) {
			currentItem.setName(text.toString().trim());
			text = null;
		} else if ("small_icon".equals(localName)) {
			currentItem.setSmallIcon(text.toString().trim());
			text = null;
		} else if ("url".equals(localName)) {
			currentItem.setUrl(text.toString().trim());
			text = null;
		} else if ("tab_info".equals(localName)) {
			Log.d("web", "item=" + currentItem);
			// A new WebSuggest is only created at the next tab_info start, so each item added here
			// stays a distinct object.
			items.add(currentItem);
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		super.characters(ch, start, length);
		log.debug("Func:characters");
		String chars = new String(ch, start, length);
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
