package com.zentevo.ui.xml;

import com.zentevo.framework.Configurator;
import com.zentevo.framework.SequencedConfigurator;
import com.zentevo.framework.TFProcess;
import com.zentevo.util.BASE64Decoder;

import java.io.IOException;
import java.util.Stack;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class is a ContentHandler for elements coming from a SAX parser. it
 * creates a Configurator according the XML description and will provides to
 * other parsers.
 */

public class ConfiguratorBuilder implements ContentHandler,ErrorHandler {

	protected static final Category cat = Category
			.getInstance(ConfiguratorBuilder.class.getName());

	public ConfiguratorBuilder(Configurator cfg) {
		this.conf = cfg;
		TFProcess pc = TFProcess.getProcess();
		if (pc == null) {
			isClient = true;
		} else {
			isClient = !pc.isServer();
		}
	}

	public void startPrefixMapping(java.lang.String prefix, java.lang.String uri)
			throws SAXException {
		// Nothing for this time.
	}

	public void endPrefixMapping(java.lang.String prefix) throws SAXException {
		// Nothing for this time.
	}

	public void skippedEntity(java.lang.String string) throws SAXException {
		// Nothing for this time.
	}

	public void setDocumentLocator(Locator locator) {
		// Nothing for this time.
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
		// Nothing for this time
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// Nothing for this time.
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// if root is not set, this mean XML configuration is the configurator
		// itself and not inside.
		if (stack.size() == 0) {
			// The first element, whatever its name, maps onto the supplied Configurator instead of
			// creating a child.
			stack.push(conf);
		} else if (localName.equals(DEVICE_TAG)) {
			// An existing Device child is reused, so several Device elements merge into one
			// Configurator.
			if (((Configurator) stack.peek()).getData(DEVICE_TAG) != null)
				stack.push(((Configurator) (((Configurator) stack.peek())
						.getData(DEVICE_TAG))));
			else
				stack.push(addConfigurator(((Configurator) stack.peek()), localName));

		} else if (attributes.getValue(ATT_COLLECTIONNAME) != null // Sequence attribute
		) {
			String collectionName = attributes.getValue(ATT_COLLECTIONNAME);
			stack.push(addSequencedConfigurator(((Configurator) stack.peek()),
					localName, collectionName));

		} else if (attributes.getValue(ATT_ID) != null) { //  Sequence Element
			// currentID is a single field, so nested id elements overwrite it and endElement uses
			// the latest one.
			currentID = attributes.getValue(ATT_ID);
			stack.push(addConfigurator(((Configurator) stack.peek()), currentID));

		} else {
			stack.push(addConfigurator(((Configurator) stack.peek()), localName));
		}
		// Reset on every start tag, so only text after the last child start is kept for a parent.
		stringBuffer = new StringBuffer();
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Closing a sequence adds no parameter to its parent.
		if (stack.peek() instanceof SequencedConfigurator) {
			stringBuffer = null;
		}
		stack.pop();

		// stringBuffer should not be null if there was some content elements; the root element
		// has no parent to take its text.
		if (stringBuffer != null && !stack.isEmpty()) {
			// A leaf element was pushed as an empty Configurator; removing it lets the string
			// value replace it under the same key.
			if (stack.peek() instanceof SequencedConfigurator) {
				((SequencedConfigurator) stack.peek()).remove(currentID);
			} else {
				((Configurator) stack.peek()).remove(localName);
			}

			if (localName.equals(BINARY_TAG)) {

				Object decoded = null;
				if (stringBuffer != null) {
					try {
						decoded = decode(stringBuffer.toString());
					} catch (IOException e) {
						// Undecodable Base64 stores a null binary parameter instead of failing the
						// parse.
						decoded = null;
					}
					stringBuffer = null;
					addBinaryParameter(((Configurator) stack.peek()),
								localName, decoded);
				}
			} else {
				if (stack.peek() instanceof SequencedConfigurator) {
					addParameter(((SequencedConfigurator) stack.peek()),
							currentID, stringBuffer.toString());

				} else {
					addParameter(((Configurator) stack.peek()), localName,
							stringBuffer.toString());
				}
			}
		} 
		stringBuffer = null;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {

		/**
		 * @todo Why binary use stringBuffer, it's not clean.
		 */
		if (stringBuffer == null) {
			return;
		}
		if (cat.isDebugEnabled())
			cat.debug("binary parameter length=" + length + ") ch=" +
					new String(ch, start, length));

		// Zero-length chunks are skipped; whitespace-only text is still appended.
		if (length == 0) {
			return;
		}
		stringBuffer.append(ch, start, length);
	}

	// ----- Are these Endding methods should be only debugged --//
	public void warning(SAXParseException e) throws SAXException {
		cat.debug("SAXParseException : " + e.getMessage(), e);
	}

	/**
	 * Parse errors are only logged at debug level and never rethrown, so parsing goes on past
	 * recoverable errors.
	 */
	public void error(SAXParseException e) throws SAXException {
		cat.debug("SAXParseException : " + e.getMessage(), e);
	}

	public void fatalError(SAXParseException e) throws SAXException {
		cat.debug("SAXParseException : " + e.getMessage(), e);
	}

	// --- by XML ------------//
	protected void addParameter(Configurator cfg, String key, String value) {
		cfg.setString(key, value);
	}

	protected void addBinaryParameter(Configurator cfg, String key, Object value) {
		cfg.setObject(key, value);
	}

	protected Configurator addConfigurator(Configurator cfg, String key) {
		Configurator newCfg = new Configurator();
		cfg.setData(key, newCfg);
		return newCfg;
	}

	protected Configurator addSequencedConfigurator(Configurator cfg,
			String key, String name) {
		SequencedConfigurator newCfg = new SequencedConfigurator(name);
		cfg.setData(key, newCfg);
		return newCfg;
	}

	// ---- Private -------------//
	private byte[] decode(String value) throws IOException {
		BASE64Decoder decoder = new BASE64Decoder();
		return decoder.decodeBuffer(value);
	}

	protected static final String TAG_OBJECT = "object";
	protected Configurator conf;
	protected Stack stack = new Stack();
	protected StringBuffer stringBuffer = null;
	/**
	 * Initialised before the constructor assigns conf, so this is always null here.
	 */
	protected Configurator currentConf = conf;
	protected boolean isClient;

	public static final String BINARY_TAG = "binary";

	// ----- Tag --------//

	public static final String ATT_COLLECTIONNAME = "collectionName";

	public static final String ATT_ID = "id";

	public static final String DEVICE_TAG = "Device";

	String currentID = "";
}
