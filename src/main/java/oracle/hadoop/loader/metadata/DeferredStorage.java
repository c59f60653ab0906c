package oracle.hadoop.loader.metadata;

/**
 * A DEFERRED_STG element: the deferred segment creation attributes, kept as they are.
 */
public class DeferredStorage extends ElementHandler
{
  DeferredStorage(MetadataHandler parent, String qName, HandlerDelegator delegator)
  {
    super(parent, qName, delegator);
  }
}
