package oracle.hadoop.loader.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.xml.sax.SAXException;

/**
 * The root of the table metadata file: the TABLE, and the database properties, one element per
 * Enums.DB_PROPERTY, in DB_PROPERTIES.
 */
public class DBMetadata extends ElementHandler
{
  private Table m_table = null;
  private final Map<Enums.DB_PROPERTY, String> m_properties =
    new EnumMap<Enums.DB_PROPERTY, String>(Enums.DB_PROPERTY.class);
  private NLSContext m_nls = null;

  private DBMetadata(HandlerDelegator delegator)
  {
    super(null, null, delegator);
  }

  /**
   * Parses a table metadata file.
   * @param in the file's content
   * @param conf the job's configuration: session zone, input settings, loader map column names
   * @return the metadata
   * @throws OraLoaderException if a column to load is not a column of the table
   */
  public static DBMetadata parse(InputStream in, Configuration conf)
    throws IOException, SAXException, ParserConfigurationException, OraLoaderException
  {
    HandlerDelegator delegator = new HandlerDelegator();
    DBMetadata dbmd = new DBMetadata(delegator);
    delegator.setHandler(dbmd);
    SAXParserFactory.newInstance().newSAXParser().parse(in, delegator);
    if (null == dbmd.m_table)
      throw new SAXException("The file has no TABLE element");

    dbmd.m_nls = new NLSContext(dbmd.m_properties, conf);
    dbmd.m_table.setColumnsToLoad(
      conf.getTrimmedStrings(OraLoaderConf.PROPERTY.LOADER_MAP_COLUMN_NAMES.toString()));
    return dbmd;
  }

  @Override
  MetadataHandler child(String qName)
  {
    if (m_parents.size() != 1 || !"TABLE".equals(qName))
      return null;
    m_table = new Table(this, qName, m_delegator);
    return m_table;
  }

  @Override
  void leaf(String parent, String qName, String text)
  {
    if ("DB_PROPERTIES".equals(parent))
    {
      for (Enums.DB_PROPERTY p : Enums.DB_PROPERTY.values())
      {
        if (p.name().equals(qName))
          m_properties.put(p, text);
      }
    }
  }

  /** @return the target table */
  public Table getTable()
  {
    return m_table;
  }

  /** @return the database's NLS properties and the session's zone */
  public NLSContext getNLSContext()
  {
    return m_nls;
  }
}
