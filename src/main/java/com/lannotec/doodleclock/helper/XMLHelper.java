package com.lannotec.doodleclock.helper;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the doodle feed and reads the values of its items.
 */
public class XMLHelper {

	/**
	 * The context is ignored, so null may be passed, as the tests do.
	 */
	public XMLHelper(Context context) {
		super();
	}

	/**
	 * Returns null when the text is not well-formed XML, so callers must check for null.
	 */
	public Document XMLFromString(String strXML) {
		try {
			// A default factory is not namespace aware, so getValue matches tags by the name as
			// written, prefix included.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(strXML)));
		} catch (ParserConfigurationException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Text of the item's first element named tag, with entities decoded; "" when there is none.
	 */
	public String getValue(Element item, String tag) {
		// This searches all descendants, not only direct children, in document order.
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return "";
		}
		// The text of any nested elements is joined, and an empty element gives "".
		return nodes.item(0).getTextContent();
	}
}
