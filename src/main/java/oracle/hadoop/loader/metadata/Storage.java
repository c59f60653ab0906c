package oracle.hadoop.loader.metadata;

/**
 * A STORAGE element: the storage attributes of a segment, kept as they are.
 */
public class Storage extends ElementHandler
{
  Storage(MetadataHandler parent, String qName, HandlerDelegator delegator)
  {
    super(parent, qName, delegator);
  }
}
