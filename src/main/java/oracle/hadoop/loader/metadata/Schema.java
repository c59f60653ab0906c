package oracle.hadoop.loader.metadata;

/**
 * A SCHEMA_OBJ element: the owner and the name of a database object.
 */
public class Schema extends ElementHandler
{
  Schema(MetadataHandler parent, String qName, HandlerDelegator delegator)
  {
    super(parent, qName, delegator);
  }

  /** @return the owner of the object */
  public String getOwnerName()
  {
    return get("OWNER_NAME");
  }

  /** @return the name of the object */
  public String getName()
  {
    return get("NAME");
  }
}
