package oracle.hadoop.loader.metadata;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class acts as a handler delegator during parsing of the metadata
 * XML. SAX events are forwarded to the handler most recently set with
 * setHandler().
 */
public class HandlerDelegator extends DefaultHandler
{
  public HandlerDelegator()
  {
  }

  /**
   * m_handler starts as null, so this must be called before the first SAX event arrives. Each call
   * redirects all later events.
   */
  void setHandler(MetadataHandler m_handler)
  {
    this.m_handler = m_handler;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
                           Attributes attributes)
    throws SAXException
  {
    // The check keeps the message from being built when tracing is off.
    if (LOG.isTraceEnabled()) {
      LOG.trace("HandlerDelegator: got startElement event: " + qName);
    }
    m_handler.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if (LOG.isTraceEnabled()) {
      LOG.trace("HandlerDelegator: got endElement event: " + qName);
    }
    m_handler.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char ch[], int start, int length)
    throws SAXException
  {
    // Per SAX, text may arrive in several chunks for one element. Each chunk is forwarded
    // unchanged.
    m_handler.characters(ch, start, length);
  }

  private MetadataHandler m_handler =  null;
  static Log LOG = LogFactory.getLog(HandlerDelegator.class.getName());
} // class HandlerDelegator
