package com.zentevo.ui.xml;

import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.data.IMultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.SequencedConfigurator;
import com.zentevo.util.BASE64Encoder;
import com.zentevo.util.Encode;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * XML to Configurator converter.
 * 
 */
public abstract class AbstractXMLConverter implements IXMLConverter {
	
	/**
	 * A child under this key is always written after every other child of the same object.
	 */
	private static final String NOT_FOR_SERVICE_USE_TAG = "not_for_service_use";

	// Keys corresponding to XML tags
	/**
	 * The TAG to put object in
	 */
	public static final String TAG_OBJECT = "object";

	/**
	 * The TAG to put parameter in
	 */
	public static final String TAG_PARAMETER = "parameter";

	/**
	 * The ATTribute NAME to use for parameter key
	 */
	public static final String ATT_NAME = "name";

	/**
	 * The ATTribute VALUE to use for parameter key
	 */
	public static final String ATT_VALUE = "value";

	/**
	 * The Tag used to distinguish binary keys.
	 */
	public static final String BINARY = "binary";

	protected static final String INDENT = "\t";
	/**
	 * Indent state is held per instance, so one converter must not export from two threads at
	 * once.
	 */
	protected Stack stack = new Stack();
	protected int indentLevel = 0;

	/**
	 * 
	 * {@inheritDoc}
	 */
	public Configurator getConfiguratorFromFile(String path)
			throws MethodNotImplementedException, ConfigurationParsingException {
		throw new AbstractMethodError("mothod must be implemented in subclass");
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public Configurator getConfiguratorFromStream(InputStream xmlStream)
			throws MethodNotImplementedException, ConfigurationParsingException {
		throw new AbstractMethodError("mothod must be implemented in subclass");
	}

	/**
	 * Turn Configurator to InputStream.
	 * 
	 * @param config -
	 *            the configuration to export to XML
	 * @throws ConfigurationParsingException
	 *             in case of problem during export
	 * @return the XML description of the specified {@link Configurator}
	 */
	public InputStream getXMLStreamFromConfigurator(Configurator config)
			throws MethodNotImplementedException, ConfigurationParsingException {

		StringBuffer buffer = new StringBuffer();
		try {
			// Export the Configurator to an outputStream
			this.exportRecursively(config, null, buffer, null);

		} catch (Exception e) {
			// The cause is not chained; only the partial output is kept in the message.
			throw new ConfigurationParsingException(
					"Writing Problem. Partial buffer:" + buffer.toString());
		}

		// UTF-8, as writeConfiguratorToStream writes.
		return new ByteArrayInputStream(buffer.toString().getBytes(StandardCharsets.UTF_8));

	}

	/**
	 * Write the configuration to an {@link OutputStream}.
	 * 
	 * @param config
	 *            The configurator to write to stream
	 * @param outputStream
	 *            The destination output stream
	 * @throws ConfigurationParsingException
	 *             If the export or the writing fails
	 * @see #exportRecursively(IMultiData, String, StringBuffer, String)
	 */
	public void writeConfiguratorToStream(Configurator config,
			OutputStream outputStream) throws MethodNotImplementedException,
			ConfigurationParsingException {
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		StringBuffer writerBuffer = new StringBuffer();

		try {
			// Export the Configurator to an outputStream
			this.exportRecursively(config, null, writerBuffer, null);

		} catch (Exception e) {
			throw new ConfigurationParsingException(
					"Reading Problem. Partial buffer:"
							+ writerBuffer.toString());
		}

		/**
		 * Send exported buffer to output stream.
		 */
		try {
			// Write file in UTF-8
			osw = new OutputStreamWriter(outputStream, "UTF-8");
			// buffering
			bw = new BufferedWriter(osw);
			// Written through osw, not bw, so the buffered writer adds nothing; the flush here
			// reports a failed write, and closing bw closes osw and the caller's stream.
			osw.write(writerBuffer.toString());
			osw.flush();

		} catch (IOException e) {
			throw new ConfigurationParsingException(
					"Writing Problem. Partial buffer:"
							+ writerBuffer.toString());
		} finally {
			try {
				if (bw != null)
					bw.close();
				if (osw != null)
					osw.close();

			} catch (Exception e) {
				// ignore
			}
		}

	}

	/**
	 * Convert binary object to String.
	 * 
	 * XML leaf content must be String. <code>key</code> is used to identify
	 * binary object, <code>value</code> must be used as binary object.
	 * Returned string corresponds to the "computed" object conversion into
	 * String content.
	 * 
	 * @param key -
	 *            to use, to identify binary object container
	 * @param value -
	 *            Binary object to convert into string
	 * @return Binary object encoded as a string
	 * @see com.zentevo.ui.xml.AbstractXMLConverter#BINARY
	 */
	protected String filterValueToPutInXML(String key, Object value) {
		// Only called for the "binary" key, whose object must be a byte array or a
		// ClassCastException ends the export.
		byte[] b = (byte[]) value;
		return new BASE64Encoder().encode(b);
	}

	/**
	 * Recursively exports the configurations datas to a StringBuffer according
	 * to the XML protocol.
	 * 
	 * @param datas
	 *            the Configurator to be parsed recursively
	 * @param collectionTag
	 *            the name of the collection tag if datas is a
	 *            SequencedConfigurator
	 * @param buffer
	 *            the buffer to be filled up in by this method
	 * @param parentTag
	 *            the name of the object tag
	 * @exception Exception
	 *                when occurring during convertion
	 * @see AbstractXMLConverter#filterValueToPutInXML
	 * @see BASE64Encoder#encode
	 */
	private void exportRecursively(IMultiData datas, String collectionTag,
			StringBuffer buffer, String parentTag) throws Exception {
		boolean isSequencedConfigurator = false;

		// A null collection tag marks the root, wrapped in an object element.
		if (collectionTag == null) { // Tag Object
			startingTag(buffer, AbstractXMLConverter.TAG_OBJECT);
			buffer.append("\n");

		} else {
			if (datas instanceof SequencedConfigurator) {
				isSequencedConfigurator = true;
				startingTagAtt(buffer, collectionTag, "collectionName",
						((SequencedConfigurator) datas).getSequenceName());
				// Children of a sequence are written with the sequence name as tag and their key
				// as id attribute, e.g. key "a" in sequence "s" gives s with id="a".
				parentTag = ((SequencedConfigurator) datas).getSequenceName();

			} else if (parentTag != null) { // Sequenced Element
				startingTagAtt(buffer, parentTag, "id", collectionTag);

			} else { // Ordinary
				startingTag(buffer, collectionTag);
				buffer.append("\n");
			}
		}

		indentLevel++;
		// Leaf values are written first, then nested containers, so all simple parameters of an
		// object precede its sub-objects. HashSet order makes container order unstable between
		// runs.
		Set container = new HashSet();
		for (Object obj : datas.getMap().keySet()) {
			IData data = datas.getData(obj);
			if (data instanceof Data) {
				String encodedStr;
				// Only the exact key "binary" is Base64 encoded; all other leaves go through
				// Encode.encodeString.
				if (obj.equals(BINARY)) {
					encodedStr = filterValueToPutInXML((String) obj,
							((Data) data).getObject());
				} else {
					encodedStr = Encode.encodeString(((Data) data).getString());
				}
				if (isSequencedConfigurator) {
					writeSimpleTagAtt(buffer, parentTag, "id", (String) obj,
							encodedStr);
				} else {
					writeSimpleTag(buffer, (String) obj, encodedStr);
				}
			} else {
				container.add(obj);
			}
		}

		IMultiData multiData = null;
		String dataKey = null;
		for (Object obj : container) {
			if (isSequencedConfigurator) {
				exportRecursively((IMultiData) datas.getData(obj), (String) obj,
						buffer, parentTag);
			} else if (((String) obj).equals(NOT_FOR_SERVICE_USE_TAG)) {
				multiData = (IMultiData) datas.getData(obj);
				dataKey = (String) obj;
			} else {
				exportRecursively((IMultiData) datas.getData(obj), (String) obj,
						buffer, null);
			}
		}

		// generate not_for_service_use configuration section at the end
		if ((multiData != null) && (dataKey != null)) {
			exportRecursively(multiData, dataKey, buffer, null);
		}

		indentLevel--;

		String finalTag;
		if (collectionTag == null) {
			finalTag = TAG_OBJECT;
		} else {
			// A sequence element closes with the sequence name it opened with; a sequence itself
			// closes with its collection tag.
			if (parentTag != null && !isSequencedConfigurator) {
				finalTag = parentTag;
			} else {
				finalTag = collectionTag;
			}

		}
		this.closingTag(buffer, finalTag, true);

	}

	/**
	 * Generate an indent depending on the indentLevel application variable.
	 * 
	 * @param b
	 *            The string buffer to write xml to
	 */
	protected void generateIndent(StringBuffer b) {
		int n = indentLevel;
		String indentString = "";

		for (int i = 0; i < n; i++) {
			// Concatenation per level; depth is the current nesting, so the cost stays small.
			indentString += INDENT;
		}

		b.append(indentString);

	}

	/**
	 * Write XML starting tag.
	 * 
	 * @param buffer
	 *            The XML will be added to this buffer.
	 * @param tag
	 *            The XML tag
	 */
	protected void startingTag(StringBuffer buffer, String tag) {
		generateIndent(buffer);
		buffer.append("<" + tag + ">");
	}

	/**
	 * Write XML starting tag with a single attribute.
	 * 
	 * @param buffer
	 *            The XML will be added to this buffer.
	 * @param tag
	 *            The XML tag
	 * @param attName
	 *            The attribute name
	 * @param attValue
	 *            The attribute value
	 */
	protected void startingTagAtt(StringBuffer buffer, String tag,
			String attName, String attValue) {
		generateIndent(buffer);
		// The attribute value is inserted unescaped.
		buffer.append("<" + tag + " " + attName + "=\"" + attValue + "\">\n");
	}

	/**
	 * Write a simple XML tag containing String content but having an attribute.
	 * 
	 * <pre>
	 * &lt;tag attName=&quot;attValue&quot;&gt;Content&lt;/tag&gt;
	 * </pre>
	 * 
	 * @param buffer
	 *            The buffer to write XML tag to
	 * @param tag
	 *            The XML tag to write
	 * @param attName
	 *            The attribute name
	 * @param attValue
	 *            The attribute value
	 * @param content
	 *            The tag content
	 */
	protected void writeSimpleTagAtt(StringBuffer buffer, String tag,
			String attName, String attValue, String content) {
		generateIndent(buffer);
		buffer.append("<" + tag + " " + attName + "=\"" + attValue + "\">");
		buffer.append(content);
		this.closingTag(buffer, tag, false);
	}

	protected void writeSimpleTag(StringBuffer buffer, String tag,
			String content) {
		this.startingTag(buffer, tag);
		buffer.append(content);
		this.closingTag(buffer, tag, false);
	}

	/**
	 * Write closing XML tag.
	 * 
	 * @param buffer
	 *            The buffer to write the tag to
	 * @param tag
	 *            The XMl tag
	 * @param indented
	 *            Does the closing tag should be indented or not when writing
	 *            IN the buffer
	 */
	protected void closingTag(StringBuffer buffer, String tag, boolean indented) {
		if (indented) {
			this.generateIndent(buffer);
		}
		buffer.append("</" + tag + ">\n");
	}

}
