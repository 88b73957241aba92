/*
 * Collects the trimmed text of each title element in a SAX stream into a list, one entry per
 * movie_info element, which getResult returns. startElement opens a buffer, characters fills it
 * and endElement stores it, so the three callbacks share the text and title fields.
 */
package com.cyvolio.share.navigation;

import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.XmlResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MovieTitleParser extends XmlResultHandler{
	private List<String> titles = new ArrayList<String>();
	private StringBuilder text;
	/**
	 * Reset to empty at each movie_info start, so a movie_info with no title adds an empty string
	 * rather than the previous movie's title.
	 */
	private String title = "" ;
	Logger log = new Logger(MovieTitleParser.class);

	@Override
	public Object getResult() {
		return titles;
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
		if ("movie_info".equals(localName)) {
			title = new String();
		}
		if ("title".equals(localName)) {
			text = new StringBuilder();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if ("title".equals(localName)) {
			title = text.toString().trim();
			text = null;
		} else if ("movie_info".equals(localName)) {
			titles.add(title);
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		log.debug("Func:characters");
		String chars = new String(ch, start, length);
		// text is null outside a title element, so whitespace between elements and the text of
		// other elements are dropped.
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
