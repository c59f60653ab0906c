package oracle.hadoop.loader.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A handler that keeps every open element below its own on the stack, keeps the text of the
 * leaves directly under its own element, and hands back to its parent at the end of its element.
 * Subclasses pick the inner elements that child handlers take over and read the leaves they need.
 */
abstract class ElementHandler extends MetadataHandler
{
  /** The leaves directly under this handler's element, by name. */
  final Map<String, String> m_leaves = new LinkedHashMap<String, String>();

  /**
   * @param parent the handler to hand back to, or null for the root
   * @param qName the name of this handler's element, or null for the root, which gets it with
   * its first event
   * @param delegator the delegator that forwards the events
   */
  ElementHandler(MetadataHandler parent, String qName, HandlerDelegator delegator)
  {
    m_parent = parent;
    m_delegator = delegator;
    if (null != qName)
      m_parents.push(qName);
  }

  /**
   * @return the handler that takes over an inner element, or null to handle it here
   */
  MetadataHandler child(String qName)
  {
    return null;
  }

  /**
   * Takes the text of an inner element that ended.
   * @param parent the name of the element around it
   */
  void leaf(String parent, String qName, String text) throws SAXException
  {
  }

  /**
   * Called when this handler's own element ends.
   */
  void done() throws SAXException
  {
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    super.startElement(uri, localName, qName, attributes);
    MetadataHandler child = m_parents.empty() ? null : child(qName);
    if (null != child)
      setHandler(child);
    else
      m_parents.push(qName);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    m_parents.pop();
    if (m_parents.empty())
    {
      done();
      if (null != m_parent)
        setHandler(m_parent);
      return;
    }
    String text = contents.toString();
    contents.setLength(0);
    if (m_parents.size() == 1)
      m_leaves.put(qName, text);
    leaf(m_parents.peek(), qName, text);
  }

  /**
   * @return the text of a leaf directly under this handler's element, or null
   */
  String get(String qName)
  {
    return m_leaves.get(qName);
  }

  /**
   * @return the number in a leaf directly under this handler's element, or 0 when it is absent
   */
  int getInt(String qName)
  {
    String text = get(qName);
    return (null == text) ? 0 : Integer.parseInt(text.trim());
  }

  @Override
  void print()
  {
    System.out.println("    " + getClass().getSimpleName() + ": " + m_leaves);
  }
}
