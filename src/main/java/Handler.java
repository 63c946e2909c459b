import dependency.DTree;

import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the character data of a document and parses it at each element boundary: every
 * sentence of the text gathered since the last boundary goes to DepTreeParser's writer.
 */
public class Handler extends DefaultHandler {
	
	private StringBuilder text = new StringBuilder();
	
	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes) throws SAXException {
		flushText();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		flushText();
	}
	
	@Override
	public void endDocument() throws SAXException {
		try {
			DepTreeParser.twriter.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
	
	private void flushText() throws SAXException {
		String paragraph = text.toString();
		text.setLength(0);
		if (paragraph.trim().isEmpty()) return;
		try {
			for (String sentence : DepTreeParser.sentences(paragraph)) {
				DTree tree = DepTreeParser.parse(sentence);
				DepTreeParser.twriter.write(tree);
			}
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
