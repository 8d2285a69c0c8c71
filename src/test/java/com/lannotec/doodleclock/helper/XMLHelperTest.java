/*
 * Checks that XMLHelper reads the text of a feed item's title, link and description. It also
 * checks that text which is not well-formed XML gives null instead of throwing.
 */
package com.lannotec.doodleclock.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLHelperTest {

	/**
	 * The XMLHelper constructor ignores its context, so null is enough here.
	 */
	private final XMLHelper helper = new XMLHelper(null);

	@Test
	public void readsTheValuesOfAFeedItem() {
		Document feed = helper.XMLFromString("<rss><channel><item><title>First Snow</title>"
				+ "<link>http://host/first-snow</link>"
				+ "<description>&lt;img src=\"//host/a.png\"&gt;</description></item></channel></rss>");
		Element item = (Element) feed.getElementsByTagName("item").item(0);

		assertEquals("First Snow", helper.getValue(item, "title"));
		assertEquals("http://host/first-snow", helper.getValue(item, "link"));
		// The escaped markup in the description comes back decoded, as real angle brackets.
		assertEquals("<img src=\"//host/a.png\">", helper.getValue(item, "description"));
	}

	@Test
	public void textThatIsNotXmlGivesNull() {
		// An unclosed tag and plain text both fail to parse.
		assertNull(helper.XMLFromString("<html><body>Not found"));
		assertNull(helper.XMLFromString("ERR:404"));
	}
}
