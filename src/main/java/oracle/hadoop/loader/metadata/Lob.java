/*
 * Gathers one LOB column's metadata from SAX events and exposes it through getters. A parent
 * handler creates it with the name of the enclosing element, which seeds m_parents. While that
 * name (LOBMD or LOBS_ITEM) is on top, leaf element text is stored in fields, and SCHEMA_OBJ,
 * STORAGE and DEFERRED_STG start child handlers through setHandler. A LOBINDEX element is pushed
 * so its contents are skipped until it closes. When the enclosing element ends, it is popped and
 * setHandler receives m_parent.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class contains the metadata for a LOB column in a table
 */
public class Lob extends MetadataHandler
{
  /**
   * qName must be LOBMD or LOBS_ITEM, or processChildren never returns true and nothing is
   * recorded.
   */
  Lob(MetadataHandler parent, String qName, HandlerDelegator delegator)
  {
    m_parent = parent;
    m_parents.push(qName);
    m_delegator = delegator;
  }

  public int getPartNum()             { return part_num; }
  public int getColNum()              { return col_num; }
  public Schema getSchema()           { return schema_obj; }
  public Storage getStorage()         { return storage; }
  public DeferredStorage getDeferredStorage() { return deferred_stg; }
  public String getTablespaceName()   { return ts_name; }
  public int getBlocksize()           { return blocksize; }
  public int getChunk()               { return chunk; }
  public int getPctVersion()          { return pctversion; }
  public int getFlags()               { return flags; }
  public int getProperty()            { return property; }
  public int getRetentionTime()       { return retention; }
  public int getFreepools()           { return freepools; }
  public int getSpare1()              { return spare1; }
  public int getSpare2()              { return spare2; }
  public String getSpare3()           { return spare3; }
  public int getSpare3Num()           { return spare3_num; }

  /**
   * PART_NUM decides how SPARE3 is stored and printed, so it must precede SPARE3 in the XML.
   */
  public boolean isPartitioned()
  {
    return((0 != getPartNum()));
  }

  /**
   * Writes to standard output. Nested objects print only if their element was seen, and spare3
   * prints in numeric or text form according to isPartitioned.
   */
  void print()
  {
    System.out.println("   Lob: LOBMD or LOBS_ITEM");
    System.out.println("    col_num: " + getColNum());
    if (null != getSchema())
      getSchema().print();
    if (null != getStorage())
      getStorage().print();
    if (null != getDeferredStorage())
      getDeferredStorage().print();
    System.out.println("    part_num: " + getPartNum());
    System.out.println("    ts_name: " + getTablespaceName());
    System.out.println("    blocksize: " + getBlocksize());
    System.out.println("    chunk: " + getChunk());
    System.out.println("    pctversion: " + getPctVersion());
    System.out.println("    flags: " + getFlags());
    System.out.println("    property: " + getProperty());
    System.out.println("    retention: " + getRetentionTime());
    System.out.println("    freepools: " + getFreepools());
    System.out.println("    spare1: " + getSpare1());
    System.out.println("    spare2: " + getSpare2());
    if (isPartitioned())
      System.out.println("    spare3: " + getSpare3Num());
    else System.out.println("    spare3: " + getSpare3());
  }

  // Returns null if the stack is empty
  private CHILD_ELEMENTS getTopofStack()
  {
    // peek leaves the stack unchanged, and a name on top that is not a CHILD_ELEMENTS constant
    // maps to TAG_NOTPARSED.
    if (false == m_parents.empty())
      return CHILD_ELEMENTS.getName(m_parents.peek());
    else return(null);
  }

  private boolean processChildren(CHILD_ELEMENTS child)
  {
    // A null argument from an empty stack gives false, so nothing is parsed after this handler's
    // own element has been popped.
    return((child == CHILD_ELEMENTS.LOBMD) ||
           (child == CHILD_ELEMENTS.LOBS_ITEM));
  }

  @Override
  public void startElement(String uri, String localName, String qName,
                           Attributes attributes)
    throws SAXException
  {
    // Only LOBINDEX is pushed here. Elements nested inside any other unrecognised element are
    // therefore still judged as if they sat directly under LOBMD or LOBS_ITEM.
    super.startElement(uri, localName, qName, attributes);
    if (processChildren(getTopofStack())) {
      switch (CHILD_ELEMENTS.getName(qName)) {
      case SCHEMA_OBJ:
        // Kept for getSchema and made the current handler. STORAGE and DEFERRED_STG below follow
        // the same pattern.
        schema_obj = new Schema(this, qName, m_delegator);
        setHandler(schema_obj);
        break;
      case STORAGE:
        storage = new Storage(this, qName, m_delegator);
        setHandler(storage);
        break;
      case DEFERRED_STG:
        deferred_stg = new DeferredStorage(this, qName, m_delegator);
        setHandler(deferred_stg);
        break;
      case LOBINDEX:
        // While LOBINDEX is on top, processChildren is false, so COL_NUM, SCHEMA_OBJ and any other
        // elements inside the index are not taken as this LOB's values.
        m_parents.push(qName);
        // Nothing to do for this node, children are the ones that will be considered
        break;
      default:
        break;
      }
    }
  }

  /**
   * We process the data returned for leaf items. Others are just ignored.
   * As we finish processing a child, we reset the parser to point to the
   * cached parent object.
   * @param uri
   * @param localName
   * @param qName
   * @throws SAXException
   */
  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    super.endElement(uri, localName, qName);
    if (processChildren(getTopofStack())) {
      // Non-leaf end tags, including LOBMD itself, map to TAG_NOTPARSED and fall to default.
      // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and nothing
      // here catches it.
      switch (LEAF_ELEMENTS.getName(qName)) {
      case COL_NUM:
        col_num =  Integer.parseInt(contents.toString());
        break;
      case PART_NUM:
        part_num =  Integer.parseInt(contents.toString());
        break;
      case TS_NAME:
        ts_name =  contents.toString();
        break;
      case BLOCKSIZE:
        blocksize =  Integer.parseInt(contents.toString());
        break;
      case CHUNK:
        chunk =  Integer.parseInt(contents.toString());
        break;
      case PCTVERSION:
        pctversion =  Integer.parseInt(contents.toString());
        break;
      case FLAGS:
        flags =  Integer.parseInt(contents.toString());
        break;
      case PROPERTY:
        property =  Integer.parseInt(contents.toString());
        break;
      case RETENTION:
        retention =  Integer.parseInt(contents.toString());
        break;
      case FREEPOOLS:
        freepools =  Integer.parseInt(contents.toString());
        break;
      case SPARE1:
        spare1 =  Integer.parseInt(contents.toString());
        break;
      case SPARE2:
        spare2 =  Integer.parseInt(contents.toString());
        break;
      case SPARE3:
        // If PART_NUM 3 was seen earlier, text "12" becomes spare3_num 12; otherwise the text is
        // kept as the string spare3.
        if (isPartitioned())
          spare3_num = Integer.parseInt(contents.toString());
         else spare3 =  contents.toString();
        break;
      default:
        // Ignore children that have been processed already
        break;
      } // switch
    }
    // Close node
    if (getTopofStack() == CHILD_ELEMENTS.getName(qName)) {
      // Means we are done with the current child, set the handler to point back to the current ROOT object
      switch (CHILD_ELEMENTS.getName(qName)) {
      // Pops the stack only, leaving this object as handler so parsing resumes under LOBMD or
      // LOBS_ITEM.
      case LOBINDEX:
        m_parents.pop();              // Pop the stack
        break;
      // Closing the element this handler was built for is the only place control passes back to
      // m_parent.
      case LOBMD:
      case LOBS_ITEM:
        // Moving out of current node
        m_parents.pop();              // Pop the stack
        setHandler(m_parent);         // Set parser to parent
        break;
      default:
        // Ignore children that have been processed already
        break;
      }
    }
  }

  /**
   * Tags are matched by valueOf, so they must equal these names exactly, case included.
   */
  enum CHILD_ELEMENTS {
    SCHEMA_OBJ, STORAGE, DEFERRED_STG, LOBINDEX,
    LOBMD, LOBS_ITEM, TAG_NOTPARSED;
    static CHILD_ELEMENTS getName(String name)
    {
      try {
        // An unknown name throws IllegalArgumentException and a null name throws
        // NullPointerException; both are caught and become TAG_NOTPARSED.
        return valueOf(name);
      } catch (Throwable t) {
        // Ignore exception, we dont understand the tag and dont want to
        // parse it.
        return TAG_NOTPARSED;
      }
    }
  }

  /**
   * Names of leaves whose text endElement stores, with the same exact-name matching and
   * TAG_NOTPARSED fallback.
   */
  enum LEAF_ELEMENTS {
    COL_NUM, PART_NUM, TS_NAME, BLOCKSIZE, CHUNK,
    PCTVERSION, FLAGS, PROPERTY, RETENTION, FREEPOOLS,
    SPARE1, SPARE2, SPARE3, TAG_NOTPARSED;
    static LEAF_ELEMENTS  getName(String name)
    {
      try {
        return valueOf(name);
      } catch (Throwable t) {
        return TAG_NOTPARSED;
      }
    }
  }

  // The element object
  private int part_num = 0;
  /**
   * Fields keep these defaults when their element never appears, so an absent value reads as 0 or
   * null. A part_num of 0 also means not partitioned.
   */
  private int col_num = 0;
  private Schema schema_obj = null;
  private Storage storage = null;
  private DeferredStorage deferred_stg = null;
  private String ts_name = null;
  private int blocksize = 0;
  private int chunk = 0;
  private int pctversion = 0;
  private int flags = 0;
  private int property = 0;
  private int retention = 0;
  private int freepools = 0;
  private int spare1 = 0;
  private int spare2 = 0;
  /**
   * Only one of spare3 and spare3_num is set, chosen by isPartitioned at the moment SPARE3 ends.
   */
  private String spare3 = null;
  private int spare3_num = 0;
}
