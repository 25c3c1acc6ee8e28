/*
 * Parses the child element of a notification IQ into a SacIQ. The text of each known child tag is
 * copied into the matching field, and parsing stops at the first end tag that next() returns.
 */
package com.syrerel.rice.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SacIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		SacIQ _iq = new SacIQ();
		boolean done = false;
		String eName = null;
		String val = null;
		while (!done) {
			int eventType = parser.next();
			eName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				// nextText consumes the child's text and its end tag. The next END_TAG reached by
				// next() is therefore the enclosing element's, which ends the loop. Unknown tags
				// are read and discarded.
				val = parser.nextText();
				if (eName != null && val != null) {
					if ("id".equals(eName)) {
						_iq.setId(val);
					} else if ("apiKey".equals(eName)) {
						_iq.setApiKey(val);
					} else if ("title".equals(eName)) {
						_iq.setTitle(val);
					} else if ("message".equals(eName)) {
						_iq.setMessage(val);
					} else if ("number".equals(eName)) {
						_iq.setNumber(val);
					} else if ("uri".equals(eName)) {
						_iq.setUri(val);
					}
				}
			}
			if (eventType == XmlPullParser.END_TAG) {
				done = true;
			}
		}
		return _iq;
	}

}
