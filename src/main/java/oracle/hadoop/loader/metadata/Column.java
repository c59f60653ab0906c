package oracle.hadoop.loader.metadata;

import oracle.hadoop.loader.database.IColumn;

/**
 * A COL_LIST_ITEM element: a column of the table, with its LOBMD when it is a LOB column.
 */
public class Column extends ElementHandler implements IColumn
{
  private Lob m_lob = null;

  Column(MetadataHandler parent, String qName, HandlerDelegator delegator)
  {
    super(parent, qName, delegator);
  }

  @Override
  MetadataHandler child(String qName)
  {
    if (m_parents.size() != 1 || !"LOBMD".equals(qName))
      return null;
    m_lob = new Lob(this, qName, m_delegator);
    return m_lob;
  }

  /** @return the number of the column in the table, from 1 */
  public int getColNum()
  {
    return getInt("COL_NUM");
  }

  @Override
  public String getName()
  {
    return get("NAME");
  }

  @Override
  public Enums.COL_TYPE getType()
  {
    return Enums.COL_TYPE.getType(getInt("TYPE_NUM"));
  }

  @Override
  public int getScale()
  {
    return getInt("SCALE");
  }

  @Override
  public boolean isLobType()
  {
    return getType().isClob() || getType().isBlob();
  }

  /** @return the LOB metadata of a LOB column, or null */
  public Lob getLob()
  {
    return m_lob;
  }
}
