/*
 * Stand-in for the MinML2 XML parser (uk.co.wilson.xml): a SAX2 parser that hands the document on
 * to the JDK's namespace-aware SAX parser.
 */
package uk.co.wilson.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SAX2 parser: reports the document read from a Reader to a content handler, with namespace
 * processing (elements carry their local name), and parse errors to an error handler.
 */
public class MinML2 {

    private ContentHandler contentHandler = null;
    private ErrorHandler errorHandler = null;

    public MinML2() {
    }

    /**
     * Sets the handler that receives the document's elements and text.
     */
    public void setContentHandler(ContentHandler handler) {
        contentHandler = handler;
    }

    /**
     * Sets the handler that receives warnings and errors; a malformed document reaches its
     * fatalError before parse throws.
     */
    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    /**
     * Parses the document.
     *
     * @param in the document
     * @exception SAXException malformed document, or a handler threw
     * @exception IOException reading failed
     */
    public void parse(Reader in) throws SAXException, IOException {
        XMLReader reader;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        if (contentHandler != null) {
            reader.setContentHandler(contentHandler);
        }
        if (errorHandler != null) {
            reader.setErrorHandler(errorHandler);
        }
        reader.parse(new InputSource(in));
    }
}
