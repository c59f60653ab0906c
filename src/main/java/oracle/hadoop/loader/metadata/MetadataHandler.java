package oracle.hadoop.loader.metadata;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The base of the handlers that parse the table metadata file. Each handler is in charge of one
 * element and the elements within it; HandlerDelegator forwards the SAX events to the handler in
 * charge. A handler hands an inner element over to a child handler with setHandler(), and the
 * child hands back to its parent when its own element ends.
 */
public abstract class MetadataHandler extends DefaultHandler
{
  /** The handler that takes over again when this handler's element ends. */
  MetadataHandler m_parent = null;

  /** The names of the open elements this handler is in charge of; the top is the innermost. */
  final Stack<String> m_parents = new Stack<String>();

  /** The delegator that forwards the SAX events. */
  HandlerDelegator m_delegator = null;

  /** The text of the current element. */
  final StringBuilder contents = new StringBuilder();

  /**
   * Makes a handler the one in charge of the next events.
   */
  void setHandler(MetadataHandler handler)
  {
    m_delegator.setHandler(handler);
  }

  /**
   * Starts the text of a new element.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    contents.setLength(0);
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException
  {
    contents.append(ch, start, length);
  }

  /**
   * Prints what the handler parsed.
   */
  abstract void print();
}
