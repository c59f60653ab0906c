package oracle.hadoop.loader;

import java.io.IOException;
import java.io.InputStream;
import java.time.DateTimeException;

import javax.xml.parsers.ParserConfigurationException;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.xml.sax.SAXException;

/**
 * The description of the target table that a load needs, read from the table metadata file that
 * the job's configuration names.
 */
public class LoaderMetadata
{
  private final DBMetadata m_dbMetadata;

  /**
   * Reads the table metadata file of a task's job.
   * @param context the task's context
   * @throws OraLoaderException if the file is not set, can't be read or is not valid
   */
  public LoaderMetadata(TaskAttemptContext context) throws OraLoaderException
  {
    this(context.getConfiguration());
  }

  /**
   * Reads the table metadata file of a job.
   * @param conf the job's configuration
   * @throws OraLoaderException if the file is not set, can't be read or is not valid
   */
  public LoaderMetadata(Configuration conf) throws OraLoaderException
  {
    String file = conf.get(OraLoaderConf.PROPERTY.TABLE_METADATA_FILE.toString());
    if (null == file)
      throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                   OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
                                   OraLoaderConf.PROPERTY.TABLE_METADATA_FILE);
    Path path = new Path(file);
    try (InputStream in = path.getFileSystem(conf).open(path))
    {
      m_dbMetadata = DBMetadata.parse(in, conf);
    }
    catch (IOException | SAXException | ParserConfigurationException |
           IllegalArgumentException | DateTimeException e)
    {
      OraLoaderException x =
        new OraLoaderException(OraLoaderException.CODE.CONFIG,
                               OraLoaderMessage.MSG.TABLE_METADATA_INVALID, file, e.getMessage());
      x.initCause(e);
      throw x;
    }
  }

  /** @return the target table and the database's NLS context */
  public DBMetadata getDBMetadata()
  {
    return m_dbMetadata;
  }
}
