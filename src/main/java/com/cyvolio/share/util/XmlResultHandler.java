package com.cyvolio.share.util;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base for the navigation parsers: after parsing, getResult() returns what the
 * handler collected. The parsers match on localName, so the reader must be namespace-aware.
 */
public abstract class XmlResultHandler extends DefaultHandler {

	public abstract Object getResult();
}
