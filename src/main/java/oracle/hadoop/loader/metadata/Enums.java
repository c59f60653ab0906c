/*
 * Holds the integer codes that the metadata package reads from database dictionary views and
 * tables, and enums that turn those codes into named constants. Each code-bearing enum fills a
 * private static HashMap from code to constant once its constants exist. Its static lookup then
 * returns the matching constant, or UNSUPPORTED for an unknown code; OBJ_COL_TYPE instead only
 * answers whether a code is known. COL_TYPE and OBJ_COL_TYPE are built from the DB_TYPE_*
 * constants, so editing one of those values changes a map key and any COL_TYPE predicate that
 * tests it.
 */
package oracle.hadoop.loader.metadata;

import java.sql.Types;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Special enumerations needed by the metadata package
 *
 */
public final class Enums
{
  /**
   * Each value is the map key of one COL_TYPE or OBJ_COL_TYPE constant, so values must stay
   * distinct within an enum; a repeated key would make map.put keep only the later constant.
   */
  public static final int DB_TYPE_VARCHAR2        =    1;    /* or NVARCHAR2        */
  public static final int DB_TYPE_NUMBER          =    2;
  public static final int DB_TYPE_DATE            =   12;
  public static final int DB_TYPE_RAW             =   23;
  public static final int DB_TYPE_CHAR            =   96;    /* or NCHAR            */
  public static final int DB_TYPE_BINARY_FLOAT    =  100;
  public static final int DB_TYPE_BINARY_DOUBLE   =  101;
  public static final int DB_TYPE_TIMESTAMP       =  180;
  public static final int DB_TYPE_TIMESTAMPTZ     =  181;
  public static final int DB_TYPE_INTERVALYM      =  182;
  public static final int DB_TYPE_INTERVALDS      =  183;
  public static final int DB_TYPE_TIMESTAMPLTZ    =  231;
  public static final int DB_TYPE_CLOB            =  112;
  public static final int DB_TYPE_BLOB            =  113;
  public static final int DB_TYPE_ROWID           =   69;
  public static final int DB_TYPE_UROWID          =  208;
  // Column types that are objects
  public static final int DB_TYPE_ADT             =  121;
  public static final int DB_TYPE_NESTEDTAB       =  122;
  public static final int DB_TYPE_VARRAY          =  123;
  public static final int DB_TYPE_IREF            =  111;
  public static final int DB_TYPE_OPAQUE          =   58;
  /**
   * <p>Column type as it appears in USER_TAB_COLS or ALL_TAB_COLS:<p>
   * <table border="1" cellpadding="3">
   *   <colgroup><col align="left"><col align="right"></colgroup>
   *   <tr><td>VARCHAR2/NVARCHAR2</td><td> 1</td></tr>
   *   <tr><td>NUMBER</td><td> 2</td></tr>
   *   <tr><td>DATE</td><td> 12</td></tr>
   *   <tr><td>TIMESTAMP</td><td> 180</td></tr>
   *   <tr><td>TIMESTAMP WITH TIMEZONE</td><td> 181</td></tr>
   *   <tr><td>TIMESTAMP WITH LOCAL TIMEZONE</td><td> 231</td></tr>
   *   <tr><td>INTERVAL YEAR TO MONTH</td><td> 182</td></tr>
   *   <tr><td>INTERVAL DAY TO SECOND</td><td> 183</td></tr>
   *   <tr><td>RAW</td><td> 23</td></tr>
   *   <tr><td>CHAR/NCHAR</td><td> 96</td></tr>
   *   <tr><td>BINARY_FLOAT</td><td> 100</td></tr>
   *   <tr><td>BINARY_DOUBLE</td><td> 101</td></tr>
   *   <tr><td>CLOB</td><td> 112</td></tr>
   *   <tr><td>BLOB</td><td> 113</td></tr>
   *   <tr><td>ROWID</td><td> 69</td></tr>
   *   <tr><td>UROWID</td><td> 208</td></tr>
   *   <tr><td>UNSUPPORTED</td><td> 0</td></tr>
   * </table>
   */
  public static enum COL_TYPE {
    /**
     * Each constant pairs the dictionary code, which getType looks up, with the JDBC type number
     * that getJdbcTypeNum returns. The JDBC number is never a map key, so two constants may share
     * one.
     */
    VARCHAR2(DB_TYPE_VARCHAR2, Types.VARCHAR),
    NUMBER(DB_TYPE_NUMBER, Types.NUMERIC),
    DATE(DB_TYPE_DATE, Types.DATE),
    RAW(DB_TYPE_RAW, Types.BINARY),          // -2 OracleTypes.RAW
    CHAR(DB_TYPE_CHAR, Types.CHAR),
    /**
     * These JDBC numbers are written as plain literals rather than java.sql.Types constants;
     * getJdbcTypeNum returns them unchanged.
     */
    BINARY_FLOAT(DB_TYPE_BINARY_FLOAT, 100), //OracleTypes.BINARY_FLOAT),
    BINARY_DOUBLE(DB_TYPE_BINARY_DOUBLE, 101), //OracleTypes.BINARY_DOUBLE),
    TIMESTAMP(DB_TYPE_TIMESTAMP, Types.TIMESTAMP),
    TIMESTAMPTZ(DB_TYPE_TIMESTAMPTZ, -101),  //OracleTypes.TIMESTAMPTZ),
    INTERVALYM(DB_TYPE_INTERVALYM, -103),    //OracleTypes.INTERVALYM),
    INTERVALDS(DB_TYPE_INTERVALDS, -104),    //OracleTypes.INTERVALDS),
    TIMESTAMPLTZ(DB_TYPE_TIMESTAMPLTZ, -102),//OracleTypes.TIMESTAMPLTZ),
    CLOB(DB_TYPE_CLOB, Types.CLOB),
    BLOB(DB_TYPE_BLOB, Types.BLOB),
    /**
     * ROWID and UROWID share Types.ROWID, so only getDatabaseTypeNum (69 versus 208) tells them
     * apart.
     */
    ROWID(DB_TYPE_ROWID, Types.ROWID),       //TBD: -8 OracleTypes.ROWID
    UROWID(DB_TYPE_UROWID, Types.ROWID),     //TBD: -8 OracleTypes.ROWID
    /**
     * UNSUPPORTED is itself stored under key 0, so getType(0) finds it by direct match, and it is
     * also the fallback for every code not listed.
     */
    UNSUPPORTED(0, 0);

    /**
     * Written only by the static block below. Java runs an enum's static initializer after all its
     * constants are constructed, so EnumSet.allOf sees every constant.
     */
    private static final HashMap<Integer, COL_TYPE> map = new HashMap<Integer, COL_TYPE>();

    static {
      for (final COL_TYPE type : EnumSet.allOf(COL_TYPE.class)) {
        // The 17 database codes are all distinct, so the map ends with 17 entries, one per
        // constant.
        map.put(type.getDatabaseTypeNum(), type);
      }
    }

    /**
     * Both numbers are set only by the constructor.
     */
    private int m_db_typenum;
    private int m_jdbc_typenum;
    COL_TYPE(int db_typenum, int jdbc_typenum)
    {
      m_db_typenum = db_typenum;
      m_jdbc_typenum = jdbc_typenum;
    }
    public int getDatabaseTypeNum() { return m_db_typenum; }
    public int getJdbcTypeNum()     { return m_jdbc_typenum; }
    /**
     * These predicates compare codes, not constants. VARCHAR2 and CHAR are the only char codes,
     * and UNSUPPORTED answers false to every predicate.
     */
    public boolean isCharType()     { return(m_db_typenum == 
                                             Enums.DB_TYPE_VARCHAR2 || 
                                             m_db_typenum ==
                                             Enums.DB_TYPE_CHAR); }
    /**
     * BINARY_FLOAT and BINARY_DOUBLE count as numbers alongside NUMBER.
     */
    public boolean isNumberType()   { return(m_db_typenum ==
                                             Enums.DB_TYPE_NUMBER ||
                                             m_db_typenum ==
                                             Enums.DB_TYPE_BINARY_FLOAT ||
                                             m_db_typenum ==
                                             Enums.DB_TYPE_BINARY_DOUBLE); }
    /**
     * Covers DATE and the three timestamp kinds; the interval codes are left to isIntervalType.
     * RAW, ROWID, UROWID, CLOB and BLOB answer false to all four group tests.
     */
    public boolean isDateTimeType() { return(m_db_typenum ==
                                             Enums.DB_TYPE_DATE ||
                                             m_db_typenum ==
                                             Enums.DB_TYPE_TIMESTAMP ||
                                             m_db_typenum ==
                                             Enums.DB_TYPE_TIMESTAMPTZ ||
                                             m_db_typenum ==
                                             Enums.DB_TYPE_TIMESTAMPLTZ); }
    public boolean isIntervalType() { return(m_db_typenum ==
                                             Enums.DB_TYPE_INTERVALYM ||
                                             m_db_typenum ==
                                             Enums.DB_TYPE_INTERVALDS); }
    public boolean isClob() { return(m_db_typenum ==
                                     Enums.DB_TYPE_CLOB); }
    public boolean isBlob() { return(m_db_typenum ==
                                     Enums.DB_TYPE_BLOB); }
    /**
     * Resolves a dictionary code through the map. For example, getType(181) returns TIMESTAMPTZ,
     * while getType(121), an object type code, is not a key and returns UNSUPPORTED, as does any
     * negative or unlisted code.
     */
    public static COL_TYPE getType(int db_typenum)
    {
      try {
          return map.containsKey(db_typenum)
            ? map.get(db_typenum) : UNSUPPORTED;
        } catch (Throwable e) {
          // Any Throwable raised by the lookup becomes UNSUPPORTED instead of reaching the caller.
          return UNSUPPORTED;
        }
    }
  }

  /**
   * <p>Object Column type as it appears in USER_TAB_COLS or ALL_TAB_COLS:<p>
   * <table border="1" cellpadding="3">
   *   <colgroup><col align="left"><col align="right"></colgroup>
   *   <tr><td>ADT</td><td> 121</td></tr>
   *   <tr><td>NESTED TABLE</td><td> 122</td></tr>
   *   <tr><td>VARRAY</td><td> 123</td></tr>
   *   <tr><td>IREF</td><td> 111</td></tr>
   *   <tr><td>OPAQUE</td><td> 58</td></tr>
   * </table>
   */
  public static enum OBJ_COL_TYPE {
    /**
     * None of these codes is a COL_TYPE key, so COL_TYPE.getType maps them all to UNSUPPORTED.
     * This enum has no UNSUPPORTED member.
     */
    ADT(DB_TYPE_ADT),
    NESTEDTAB(DB_TYPE_NESTEDTAB),
    VARRAY(DB_TYPE_VARRAY),
    IREF(DB_TYPE_IREF),
    OPAQUE(DB_TYPE_OPAQUE);
    /**
     * Holds five entries, one per constant, filled once by the static block.
     */
    private static final HashMap<Integer, OBJ_COL_TYPE> lookup = new HashMap<Integer, OBJ_COL_TYPE>();
    static {
      for (final OBJ_COL_TYPE type : EnumSet.allOf(OBJ_COL_TYPE.class)) {
        lookup.put(type.getTypeNum(), type);
      }
    }
    private int type_num;
    OBJ_COL_TYPE(int type_num)
    {
      this.type_num = type_num;
    }
    public int getTypeNum() { return type_num; }

    /**
     * Answers membership only. For example, isObjCol(122) is true and isObjCol(2) is false, and
     * any Throwable during the lookup yields false.
     */
    public static boolean isObjCol(int db_typenum)
    {
      try {
        return lookup.containsKey(db_typenum);
      } catch (Throwable e) {
        return false;
      }
    }
  }

  /**
   * <p>Constraint types as they appear in SYS.CDEF$:<p>
   * <table border="1" cellpadding="3">
   *   <colgroup><col align="left"><col align="right"></colgroup>
   *   <tr><td>PRIMARY</td><td> 2</td></tr>
   *   <tr><td>UNIQUE</td><td> 3</td></tr>
   *   <tr><td>NOT NULL</td><td> 7</td></tr>
   *   <tr><td>UNSUPPORTED</td><td> 0</td></tr>
   * </table>
   */
  public static enum CONSTRAINT_TYPE {
    /**
     * Code 0 belongs to UNSUPPORTED and is itself a map key.
     */
    PRIMARY(2),
    UNIQUE(3),
    NOTNULL(7),
    UNSUPPORTED(0);
    private static final HashMap<Integer, CONSTRAINT_TYPE> lookup =
      new HashMap<Integer, CONSTRAINT_TYPE>();
    static {
      for (final CONSTRAINT_TYPE type : EnumSet.allOf(CONSTRAINT_TYPE.class)) {
        lookup.put(type.getTypecode(), type);
      }
    }
    private final int m_typecode;
    CONSTRAINT_TYPE(int typecode)
    {
      this.m_typecode = typecode;
    }
    public int getTypecode() { return m_typecode; }

    /**
     * Unknown codes such as 1 or 5 return UNSUPPORTED, the same result as code 0, so a caller
     * cannot tell them apart.
     */
    public static CONSTRAINT_TYPE getName(int typecode)
    {
      try {
        return lookup.containsKey(typecode) ? lookup.get(typecode) : UNSUPPORTED;
      } catch (Throwable e) {
        return UNSUPPORTED;
      }
    }
  }

  /**
   * <p>All database properties that the loader is interested in.<p>
   */
  public static enum DB_PROPERTY {
    /**
     * Unlike the other enums here, this one has no code or lookup map. Enum.valueOf on a name not
     * listed throws IllegalArgumentException rather than returning a fallback.
     */
    DBTIMEZONE, NLS_CALENDAR, NLS_CHARACTERSET, NLS_CHARACTERSET_ID,
    NLS_COMP, NLS_CURRENCY, NLS_DATE_FORMAT, NLS_DATE_LANGUAGE,
    NLS_DUAL_CURRENCY, NLS_ISO_CURRENCY, NLS_LANGUAGE, NLS_LENGTH_SEMANTICS,
    NLS_NCHAR_CHARACTERSET, NLS_NCHAR_CHARACTERSET_ID, NLS_NCHAR_CONV_EXCP,
    NLS_NUMERIC_CHARACTERS, NLS_RDBMS_VERSION, NLS_SORT, NLS_TERRITORY,
    NLS_TIMESTAMP_FORMAT, NLS_TIMESTAMP_TZ_FORMAT, NLS_TIME_FORMAT,
    NLS_TIME_TZ_FORMAT,
    CHAR_PAD, NCHAR_PAD, PORT_STRING;
  }

  /**
   * <p>Partitioning Types as they appear in <p>
   * <p>USER_PART_TABLES/ALL_PART_TABLES or <br>
   * USER_PART_INDEXES/ALL_PART_INDEXES or <br>
   * USER_IND_PARTITIONS/ALL_IND_PARTITIONS<p>
   * <table border="1" cellpadding="3">
   *   <colgroup><col align="left"><col align="right"></colgroup>
   *   <tr><td>RANGE</td><td> 1</td></tr>
   *   <tr><td>HASH</td><td> 2</td></tr>
   *   <tr><td>LIST</td><td> 4</td></tr>
   *   <tr><td>UNSUPPORTED</td><td> 0</td></tr>
   * </table>
   */
  public static enum PARTITION_TYPE {
    /**
     * The codes skip 3, so getName(3) returns UNSUPPORTED, while getName(4) returns LIST.
     */
    RANGE(1), HASH(2), LIST(4), UNSUPPORTED(0);
    private static final HashMap<Integer, PARTITION_TYPE> lookup = new HashMap<Integer, PARTITION_TYPE>();
    static {
      for (final PARTITION_TYPE type : EnumSet.allOf(PARTITION_TYPE.class)) {
        lookup.put(type.getType(), type);
      }
    }
    private int part_type;
    PARTITION_TYPE(int part_type)
    {
      this.part_type = part_type;
    }
    public int getType() { return part_type; }

    /**
     * Unlisted codes fall back to UNSUPPORTED; any Throwable from the lookup does the same.
     */
    public static PARTITION_TYPE getName(int partition_type)
    {
      try {
        return lookup.containsKey(partition_type) ? lookup.get(partition_type) : UNSUPPORTED;
      } catch (Throwable e) {
        return UNSUPPORTED;
      }
    }
  }

  /**
   * <p>Schema types from dictionary table TYPE_MD:<p>
   * <table border="1" cellpadding="3">
   *   <colgroup><col align="left"><col align="right"></colgroup>
   *   <tr><td>TABLE</td><td> 2</td></tr>
   *   <tr><td>TABLE_PARTITION</td><td> 19</td></tr>
   *   <tr><td>TABLE_SUBPARTITION</td><td> 34</td></tr>
   *   <tr><td>LOB</td><td> 21</td></tr>
   *   <tr><td>LOB_PARTITION</td><td> 40</td></tr>
   *   <tr><td>LOB_SUBPARTITION</td><td> 41</td></tr>
   *   <tr><td>UNSUPPORTED</td><td> 0</td></tr>
   * </table>
   */
  public static enum SCHEMA_TYPE {
    /**
     * Lookup example: getName(40) returns LOB_PARTITION and getName(20) returns UNSUPPORTED.
     */
    TABLE(2), TABLE_PARTITION(19), TABLE_SUBPARTITION(34), LOB(21),
    LOB_PARTITION(40), LOB_SUBPARTITION(41), UNSUPPORTED(0);
    private static final HashMap<Integer, SCHEMA_TYPE> lookup = new HashMap<Integer, SCHEMA_TYPE>();
    static {
      for (final SCHEMA_TYPE type : EnumSet.allOf(SCHEMA_TYPE.class)) {
        lookup.put(type.getType(), type);
      }
    }
    private int m_typecode;
    SCHEMA_TYPE(int typecode)
    {
      this.m_typecode = typecode;
    }
    public int getType() { return m_typecode; }

    public static SCHEMA_TYPE getName(int schema_type)
    {
      try {
        return lookup.containsKey(schema_type) ? lookup.get(schema_type) : UNSUPPORTED;
      } catch (Throwable e) {
        return UNSUPPORTED;
      }
    }
  }

  /**
   * Table Compression settings
   */
  public static enum COMPRESSION_TYPE {
    /**
     * Carries no codes and no lookup map; the constants differ only by name and by declared order,
     * from ordinal 0 for NONE to 6 for ARCHIVE_HIGH.
     */
    NONE, BASIC, OLTP, QUERY_LOW, QUERY_HIGH, ARCHIVE_LOW, ARCHIVE_HIGH
  }
}
