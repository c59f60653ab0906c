package oracle.hadoop.loader;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.Product;

import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Converts a loader map file into the loader map settings of a Hadoop configuration file.
 * The loader map file names the target table and, per column, the input field that feeds it:
 * <pre>
 * &lt;LOADER_MAP&gt;
 *   &lt;SCHEMA&gt;S&lt;/SCHEMA&gt;                 (optional)
 *   &lt;TABLE&gt;T&lt;/TABLE&gt;
 *   &lt;COLUMN field="F0"&gt;ID&lt;/COLUMN&gt;    (field defaults to the column's name)
 * &lt;/LOADER_MAP&gt;
 * </pre>
 */
public class LoaderMap
{
  /**
   * Writes the loader map settings of a loader map file to a configuration file, with the
   * product banner at its top. Nothing is written when the map file cannot be read.
   * @param mapFile the loader map file
   * @param confFile the configuration file to write
   * @throws OraLoaderException if the map file is missing, is not XML or names no table
   * @throws IOException if the configuration file cannot be written
   * @throws ParserConfigurationException if no XML parser can be made
   */
  public static void convert(String mapFile, String confFile)
    throws OraLoaderException, IOException, ParserConfigurationException
  {
    File file = new File(mapFile);
    if (!file.isFile())
    {
      throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                   OraLoaderMessage.MSG.LOADER_MAP_NOT_FOUND, mapFile);
    }
    Element map;
    try
    {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
      map = doc.getDocumentElement();
    }
    catch (SAXException e)
    {
      throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                   OraLoaderMessage.MSG.LOADER_MAP_NOT_XML, mapFile,
                                   e.getMessage());
    }
    String table = getText(map, "TABLE");
    if (table.isEmpty())
    {
      throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                   OraLoaderMessage.MSG.LOADER_MAP_NO_TABLE, mapFile);
    }
    String schema = getText(map, "SCHEMA");

    Configuration conf = new Configuration(false);
    conf.set(OraLoaderConf.PROPERTY.LOADER_MAP_TARGET_TABLE.toString(),
             schema.isEmpty() ? table : schema + "." + table);
    NodeList columns = map.getElementsByTagName("COLUMN");
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < columns.getLength(); i++)
    {
      Element column = (Element) columns.item(i);
      String name = column.getTextContent().trim();
      String field = column.getAttribute("field").trim();
      names.add(name);
      conf.set(OraLoaderConf.getLoaderMapFieldProperty(name), field.isEmpty() ? name : field);
    }
    if (!names.isEmpty())
      conf.set(OraLoaderConf.PROPERTY.LOADER_MAP_COLUMN_NAMES.toString(), String.join(",", names));

    // The banner is a comment, so it follows the XML declaration.
    StringWriter xml = new StringWriter();
    conf.writeXml(xml);
    String text = xml.toString();
    int body = text.indexOf("?>") + 2;
    text = text.substring(0, body) + System.lineSeparator() + Product.getXMLCommentBanner()
      + text.substring(body);
    Files.write(new File(confFile).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** @return the trimmed text of the first child element of the name, or "" when none */
  private static String getText(Element parent, String name)
  {
    NodeList nodes = parent.getElementsByTagName(name);
    return (nodes.getLength() == 0) ? "" : nodes.item(0).getTextContent().trim();
  }
}
