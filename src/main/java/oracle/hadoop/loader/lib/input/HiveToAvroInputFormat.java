/*
 * Exposes a Hive table, looked up in the metastore by the database and table names in the job
 * configuration, as MapReduce input whose values are Avro IndexedRecords. getSplits checks the
 * table type and applies either a row filter or the deprecated partition filter. It then asks each
 * selected partition's (or the table's) own mapred or mapreduce input format for splits and wraps
 * each one in a HiveInputSplit. If the row filter leaves a residual predicate, that predicate is
 * serialized into the configuration; createRecordReader then drops rows that
 * HiveToAvroRecordReader rejects by returning null. The reader deserializes each row with the
 * split's SerDe, appends partition values cached once per split, and serves the row through a
 * reused lazy Avro wrapper. The wrapper's schema and per-field transformations come from
 * getNullableField and translateHiveType.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.utils.FilterRecordReader;
import oracle.hadoop.utils.HiveUtils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluator;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.PlanUtils;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.lazy.ByteArrayRef;
import org.apache.hadoop.hive.serde2.lazy.LazyFactory;
import org.apache.hadoop.hive.serde2.lazy.LazyObject;
import org.apache.hadoop.hive.serde2.lazy.objectinspector.primitive.LazyPrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StandardStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.UnionObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveWritableObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BooleanObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;
import org.apache.thrift.TException;

/**
 * Hive based input format.
 * Used to read Hive's metastore, determine splits and create the
 * underlying splits of the table's input format.
 */
public class HiveToAvroInputFormat extends InputFormat<Object, IndexedRecord>
{
  protected static final Log LOG = LogFactory.getLog(HiveToAvroInputFormat.class);

  /**
   * Property prefix for Hive related properties.
   */
  protected static final String PROPERTY_BASE = "oracle.hadoop.loader.input.hive";

  /**
   * Target Hive database name.
   */
  public static final String PROPERTY_DB_NAME = PROPERTY_BASE + ".databaseName";

  /**
   * Target Hive table name.
   */
  public static final String PROPERTY_TABLE_NAME = PROPERTY_BASE + ".tableName";

  /**
   * Partition filter expression.
   * Example: part_col between 1 and 3
   * @deprecated
   */
  @Deprecated
  public static final String PROPERTY_PART_FILTER = PROPERTY_BASE + ".partitionFilter";

  /**
   * Row filter expression.
   *         Example: part_col between 1 and 3
   */
  public static final String PROPERTY_ROW_FILTER = PROPERTY_BASE + ".rowFilter";

  /**
   * Internal key that getSplits fills with the serialized residual row predicate. A non-empty
   * value makes createRecordReader add the null-dropping wrapper, and the reader's initialize
   * deserializes it into an evaluator.
   */
  public static final String PROPERTY_RR_FILTER = PROPERTY_BASE + ".internalFilter";

  /**
   * These are the "TableType"s that can be processed.
   * Virtual views are not supported.
   */
  static final EnumSet<TableType> SUPPORTED_HIVE_TABLE_TYPES = 
    EnumSet.of(TableType.MANAGED_TABLE, TableType.EXTERNAL_TABLE);

  /**
   * When true, getCurrentValue keeps a single wrapper per reader and swaps in each new row, so a
   * returned record is only meaningful until the next getCurrentValue call.
   */
  protected static final boolean REUSE_INDEXED_RECORD = true;

  /**
   * Returns the Avro reader, wrapped only when a residual predicate is configured. Unfiltered jobs
   * pay no per-record wrapper check.
   */
  @Override
  public RecordReader<Object, IndexedRecord> createRecordReader(InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException
  {
    // getCurrentValue returns null for a row the residual predicate turns down. acceptKeyValue
    // below therefore reports exactly those records as not accepted.
    RecordReader<Object, IndexedRecord> rr = new HiveToAvroRecordReader();
    Configuration conf = context.getConfiguration();
    if(isRRFilterSet(conf)) {
      rr = new FilterRecordReader<Object, IndexedRecord>(rr) {
        @Override
          protected boolean acceptKeyValue(Record record) throws IOException, InterruptedException {
          return null != record.getValue();
        }
      };
    }
    return rr;
  }

  /**
   * Builds splits by resolving the table, deciding how partitions are pruned, and delegating split
   * computation to the storage format of each partition or of the table. Every failure, including
   * the IOExceptions thrown for missing names, leaves this method wrapped in a new IOException by
   * the catch at the end.
   */
  @Override
  public List<InputSplit> getSplits(JobContext ctx) throws IOException, InterruptedException
  {
    List<InputSplit> splits = new ArrayList<InputSplit>();
    Configuration conf = ctx.getConfiguration();

    // The Hive configuration is derived from the job configuration; the row filter is read from
    // it, while the residual predicate is written back to the job configuration.
    HiveConf hiveConf = HiveUtils.newHiveConf(conf);

    HiveMetaStoreClient mClient = null;

    try {
      mClient = HiveUtils.newHiveMetaStoreClient(hiveConf); 

      String dbName;
      String tName;

      dbName = conf.get(PROPERTY_DB_NAME);
      // A null or empty database name is rejected before any metastore lookup; the table name gets
      // the same check below.
      if(dbName == null || dbName.length() == 0)
        throw new IOException(OraLoaderMessage.getString(OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
              PROPERTY_DB_NAME));

      tName = conf.get(PROPERTY_TABLE_NAME);
      if(tName == null || tName.length() == 0)
        throw new IOException(OraLoaderMessage.getString(OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
              PROPERTY_TABLE_NAME));

      Table  hTbl = mClient.getTable(dbName, tName);

      // Check Hive's table type
      String  tableTypeName = hTbl.getTableType();
      // Enum.valueOf throws IllegalArgumentException for a type string not in TableType. The catch
      // at the end of the method turns it into an IOException, just like an unsupported type such
      // as a view.
      TableType t = Enum.valueOf(TableType.class, tableTypeName);
      if (!SUPPORTED_HIVE_TABLE_TYPES.contains(t)) {
        throw new IOException(OraLoaderMessage.getString(OraLoaderMessage.MSG.HIVE_TABLE_TYPE_NOT_SUPPORTED, tableTypeName));
      }

      // Configure the storage handler's job properties from the table description
      org.apache.hadoop.hive.ql.metadata.Table qlTable = new org.apache.hadoop.hive.ql.metadata.Table(hTbl);

      TableDesc tDesc = Utilities.getTableDesc(qlTable);

      // Fills the table descriptor's job properties from its storage handler before they are
      // copied, so handler-specific settings reach the split configurations.
      configureJobPropertiesForStorageHandler(tDesc);

      // JobConf(false) loads no default resources, so tmpJobProps holds only the table's job
      // properties. Those are later overlaid onto each split's configuration by copyConf.
      JobConf tmpJobProps = new JobConf(false);
      copyTableJobPropertiesToConf(tDesc, tmpJobProps);

      // Comma-separated list of the fields the load uses, or null; it drives either the filter
      // call or projection pushdown below.
      String colsStr = OraLoaderConf.getReferencedFields(conf);
      Collection<Partition> parts = null;

      String rowFilter = hiveConf.get(PROPERTY_ROW_FILTER);

      LOG.info("Row filter: " + rowFilter);

      if(null != rowFilter) {
        long timeMS = System.currentTimeMillis();
        // parts is given a fresh list here and handed to applyFilter. On the row-filter path, the
        // partitions iterated later come from that list instead of from getPartitions.
        ExprNodeDesc rowFilterNode = HiveUtils.applyFilter(hiveConf, qlTable, StringUtils.getStrings(colsStr), rowFilter, true, Collections.emptyList(), tmpJobProps, parts=new LinkedList<Partition>());

        if(LOG.isDebugEnabled() && null != rowFilterNode)
          LOG.debug("residualPredicate=" + rowFilterNode.getExprString());
        
        // Only a non-null residual predicate is stored. When the filter is fully handled during
        // pruning, readers get no per-row evaluation and no wrapper.
        if(null != rowFilterNode) {
          setRRFilter(conf, rowFilterNode);
        }
        timeMS = System.currentTimeMillis() - timeMS;
        if(LOG.isInfoEnabled()) {
          LOG.info("Hive row filtering time=" + MiscUtils.formatMilliseconds(timeMS) + 
              " (" + timeMS + " ms)");
        }
      }

      // Projection is pushed here only without a row filter; with a filter, the referenced columns
      // were already given to applyFilter.
      if(null == rowFilter && colsStr != null)
        HiveUtils.pushProjections(tmpJobProps, hTbl.getSd(), colsStr);

      if(LOG.isDebugEnabled()) {
        for(Iterator<Map.Entry<String, String>> it = tmpJobProps.iterator(); it.hasNext(); ) {
          Map.Entry<String,String> entry = it.next();
          LOG.debug("StorageHandler job property: " + entry.getKey( ) + '=' + entry.getValue());
        }
      }

      // Partitioned table: each partition may use its own input format, so the format is resolved
      // per partition.
      if(hTbl.getPartitionKeysSize() > 0) {

        // It is a partitioned table

        if(null == rowFilter) {
          //
          //"Legacy" part pruning
          //
          parts = getPartitions(hiveConf, mClient, hTbl);
        }

        // parts is non-null here: it is either the list filled on the row-filter path or the
        // result of getPartitions.
        int partCount = parts.size();
        ArrayList<Partition> partsInputFormat = new ArrayList<Partition>(partCount);

        for(Partition p : parts) {
          if(LOG.isDebugEnabled())
            LOG.debug(p.toString());

          StorageDescriptor psd = p.getSd();
          Class<?> inputFormatClass;

          // A partition with no input format of its own inherits the table's. The name is written
          // back into its descriptor so the second loop can resolve the class by name.
          if(null != psd.getInputFormat()) {
            inputFormatClass = conf.getClassByName(psd.getInputFormat());
          } else {
            inputFormatClass = qlTable.getInputFormatClass();
            psd.setInputFormat(inputFormatClass.getName());
          }

          // mapred partitions are only collected so the requested split count can be shared among
          // them below, whereas mapreduce formats get their splits right away.
          if(org.apache.hadoop.mapred.InputFormat.class.isAssignableFrom(inputFormatClass)) {

            partsInputFormat.add(p);

          } else if(org.apache.hadoop.mapreduce.InputFormat.class.isAssignableFrom(inputFormatClass)) {

            addSplits(new JobConf(conf), splits, (Class<? extends InputFormat<?, ?>>) inputFormatClass, psd.getLocation(), p, hTbl, tmpJobProps);
            
          } else {
            // Only these two input format APIs can produce splits, so any other class aborts the
            // job.
            throw new IOException(inputFormatClass.getName() + " is neither mapred nor mapreduce");
          }
        }

        if(!partsInputFormat.isEmpty()) {

          // The configured map task count is a hint that is divided evenly across the mapred
          // partitions, the remainder going to later ones.
          int numSplitsOld = new JobConf(conf).getNumMapTasks();
          int remainedPartitions = partsInputFormat.size();

          if(LOG.isDebugEnabled())
            LOG.debug("Divvying up " + numSplitsOld + " split(s) to " + remainedPartitions + " partition(s)");
              
          for(Partition p : partsInputFormat) {
            // Example: 10 requested splits over 3 partitions gives 10/3 = 3 (7 left), then 7/2 = 3
            // (4 left), then 4/1 = 4, totalling 10. The input format may still return a different
            // number, which the debug log shows.
            int numPartSplits = numSplitsOld / remainedPartitions--;
            numSplitsOld -= numPartSplits;

            StorageDescriptor psd = p.getSd();
            int sizeOld = splits.size();
            
            Class<? extends org.apache.hadoop.mapred.InputFormat<?, ?>> inputFormatClass = 
              (Class<? extends org.apache.hadoop.mapred.InputFormat<?, ?>>)conf.getClassByName(psd.getInputFormat());
            
            // Each call gets a fresh JobConf, so the input path set inside addSplits does not
            // carry over to the next partition.
            addSplits(new JobConf(conf), splits, inputFormatClass, psd.getLocation(), p, hTbl, tmpJobProps, numPartSplits);

            if(LOG.isDebugEnabled()) {
              int sizeNew = splits.size();
              LOG.debug("Partition " + p.getValues() + " was assigned " + numPartSplits +
                  " splits, it actually got " + (sizeNew - sizeOld));
            }
          }
        }
      } else {
        // It is an un-partitioned table

        StorageDescriptor psd = hTbl.getSd();
        // Unpartitioned table: the table's own descriptor and input format class are used, with
        // the same mapred/mapreduce dispatch as for partitions.
        Class<?> inputFormatClass = qlTable.getInputFormatClass();

        if(psd.getInputFormat() == null) {
          // Keeps the descriptor's input format name consistent with the class actually used when
          // none was stored.
          psd.setInputFormat(inputFormatClass.getName());
        }

        // Use the mapred or mapreduce InputFormat according to implements
        if(org.apache.hadoop.mapred.InputFormat.class.isAssignableFrom(inputFormatClass)) {

          JobConf job = new JobConf(conf);
          // A null partition is passed, so the resulting HiveInputSplits carry only the table; the
          // map task count is the split hint.
          addSplits(job, splits, (Class<? extends org.apache.hadoop.mapred.InputFormat<?,?>>)inputFormatClass, psd.getLocation(), null, hTbl, tmpJobProps, job.getNumMapTasks());

        } else if(org.apache.hadoop.mapreduce.InputFormat.class.isAssignableFrom(inputFormatClass)) {
          addSplits(new JobConf(conf), splits, (Class<? extends InputFormat<?, ?>>) inputFormatClass, psd.getLocation(), null, hTbl, tmpJobProps);
        } else {
          throw new IOException(inputFormatClass.getName() + " neither mapred not mapreduce");
        }
      }
    } catch (Exception e) {
      // Wraps every exception type, including IOExceptions raised above, so callers see a single
      // checked exception type.
      throw new IOException(e);
    } finally {
      // The metastore client is closed on success and on failure alike.
      if(mClient != null)
        mClient.close();
    }

    if(LOG.isDebugEnabled())
      LOG.debug(splits.size() + " splits.");

    return splits;
  }

  /**
   * Get all the partitions in the table matching the partition filter.
   *
   * @param hiveConf Hive configuration containing the partition filter.
   * @param mClient Hive metastore client.
   * @param hTbl Hive table metadata.
   * @return Collection of partitions.
   * @throws HiveException
   * @throws TException
   */
  @Deprecated
  @SuppressWarnings("deprecation")
  private Collection<Partition> getPartitions(HiveConf hiveConf, HiveMetaStoreClient mClient,
      Table hTbl)
      throws HiveException, TException
  {
    // The deprecated partition filter is used only when no row filter is set, and it may be absent
    // from the configuration.
    String partFilter = hiveConf.get(PROPERTY_PART_FILTER);

    long timeMs = System.currentTimeMillis();
    // Partition selection is delegated to HiveUtils, and its wall-clock time is measured for the
    // info log that follows.
    Collection<Partition> parts = HiveUtils.getPartitions(mClient, hiveConf, hTbl, partFilter);
    timeMs = System.currentTimeMillis() - timeMs;
    if(LOG.isInfoEnabled()) {
      LOG.info("Hive partition filtering time=" + MiscUtils.formatMilliseconds(timeMs) +
          " (" + timeMs + " ms)");
      LOG.info("Partition filter: " + partFilter);
      LOG.info(parts.size() + " partition(s) selected:");
      for(Partition part : parts) {
        LOG.info(" Partition " + part.getValues());
      }
    }
    return parts;
  }
  
  /**
   * Thin wrapper so getSplits configures the storage handler properties in one named step.
   */
  private static void configureJobPropertiesForStorageHandler(TableDesc tableDesc)
  {
    PlanUtils.configureInputJobPropertiesForStorageHandler(tableDesc);
  }

  /**
   * mapreduce variant: overlays the table job properties on the given conf, points the job at the
   * single location, and instantiates the format through ReflectionUtils so it receives conf.
   * Every split it returns is wrapped with the partition (null for an unpartitioned table), the
   * table and the properties.
   */
  protected void addSplits(JobConf conf, List<InputSplit> splits, Class<? extends InputFormat<?, ?>> mapredInputFormatClass,
      String location, Partition partition, Table hTable, Configuration hiveConf) throws IOException, InterruptedException
  {
    copyConf(hiveConf, conf);
    Job job = Job.getInstance(conf);

    // The location is the partition's or the table's storage path, so exactly one directory is
    // read per call.
    FileInputFormat.setInputPaths(job, new Path(location));

    InputFormat<?, ?> inputFormat = ReflectionUtils.newInstance(mapredInputFormatClass, conf);

    List<InputSplit> hs = inputFormat.getSplits(job);
    for(InputSplit h : hs) {
      if(LOG.isDebugEnabled())
        LOG.debug(h);

      splits.add(new HiveInputSplit(conf, partition, hTable, hiveConf, h));
    }
  }

  /**
   * mapred variant of addSplits: partitionSplits is passed to the old API's getSplits as its
   * desired split count.
   */
  protected void addSplits(JobConf conf, List<InputSplit> splits,
      Class<? extends org.apache.hadoop.mapred.InputFormat<?,?>> mapredInputFormatClass, 
      String location, Partition partition, Table hTable, Configuration hiveConf, int partitionSplits) throws IOException, InterruptedException
  {
    copyConf(hiveConf, conf);
    // The input path is set on the same JobConf given to the format, after the table properties
    // are copied, so a table property cannot overwrite it.
    org.apache.hadoop.mapred.FileInputFormat.setInputPaths(conf, new Path(location));

    org.apache.hadoop.mapred.InputFormat<?,?> inputFormat = ReflectionUtils.newInstance(mapredInputFormatClass, conf);

    org.apache.hadoop.mapred.InputSplit[] hs = inputFormat.getSplits(conf, partitionSplits);
    for(org.apache.hadoop.mapred.InputSplit h : hs) {
      if(LOG.isDebugEnabled())
        LOG.debug(h);

      splits.add(new HiveInputSplit(conf, partition, hTable, hiveConf, h));
    }
  }

  /**
   * Copies every entry of from into to, overwriting keys present in both; keys only in to are left
   * alone.
   */
  protected void copyConf(Configuration from, Configuration to)
  {
    for(Iterator<Map.Entry<String, String>> i = from.iterator(); i.hasNext(); ) {
      Map.Entry<String,String> entry = i.next();
      to.set(entry.getKey(), entry.getValue());
    }
  }
  
  /**
   * Copies the table's job properties into job. The reflective fallback handles a Hive library in
   * which only the variant declared with a Configuration parameter exists.
   */
  public static void copyTableJobPropertiesToConf(
      TableDesc tbl,
      JobConf job) {
    try {
      org.apache.hadoop.hive.ql.exec.Utilities.copyTableJobPropertiesToConf(tbl, job);
    } catch(NoSuchMethodError e) {
      // retry with the variant taking a Configuration
      try {
        Method method = org.apache.hadoop.hive.ql.exec.Utilities.class.
            getDeclaredMethod("copyTableJobPropertiesToConf",
                new Class[]{TableDesc.class, Configuration.class});
        
        method.invoke(null, tbl, job);
      } catch (NoSuchMethodException e1) {
        // Any failure to find or call the fallback becomes an unchecked exception, since the
        // method declares none.
        throw new RuntimeException(e1);
      } catch (InvocationTargetException e1) {
        throw new RuntimeException(e1);
      } catch (IllegalAccessException e1) {
        throw new RuntimeException(e1);
      }
    }
  }

  /**
   * Parses a Hive type string such as "int" or "map<string,int>" and reports whether its category
   * is primitive.
   */
  private static boolean isHivePrimitiveColumnType(String hiveTypeName) {
    
    TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(hiveTypeName);
    
    return typeInfo.getCategory() == ObjectInspector.Category.PRIMITIVE;
  }

  /**
   * Looks up TypeInfoFactory.getPrimitiveTypeInfo(String) by reflection and turns every lookup or
   * invocation failure into an IOException.
   */
  private static PrimitiveTypeInfo getHivePrimitiveTypeInfo(String hiveTypeName) throws IOException {
    try {
      Method method = TypeInfoFactory.class.getDeclaredMethod("getPrimitiveTypeInfo", String.class);
      try {
        return (PrimitiveTypeInfo)method.invoke(null, hiveTypeName);
      } catch (IllegalAccessException e) {
        throw new IOException(e);
      } catch (InvocationTargetException e) {
        throw new IOException(e);
      }
    } catch (NoSuchMethodException e) {
      throw new IOException(e);
    }
  }

  /**
   * Object inspector and value of a Hive partition column.
   */
  public static class HivePartitionValueStruct {

    public final ObjectInspector objectInspector;
    public final Object          object;
    /**
     * Optional per-column transformation. createHivePartitionValueStruct only uses the
     * two-argument constructor, so it is null for the structs built there.
     */
    public final AbstractTransformation transformation;
    public HivePartitionValueStruct(ObjectInspector objectInspector, Object object,  AbstractTransformation transformation) {
      this.objectInspector = objectInspector;
      this.object = object;
      this.transformation = transformation;
    }
    public HivePartitionValueStruct(ObjectInspector objectInspector, Object object) {
      this(objectInspector, object, null);
    }
  }

  /**
   * Get a lazy primitive object inspector for a Hive primitive type name.
   */
  public static PrimitiveObjectInspector getWritblePrimitiveObjectInspector(final String hiveTypeName) 
      throws IOException {

    // Delegates with extBoolean false and extByte 0 as the extra lazy-parsing arguments.
    return getWritblePrimitiveObjectInspector(hiveTypeName, false, (byte)0);
  }

  /**
   * Resolves the primitive type info first, then tries the two known reflective signatures in
   * turn. An invocation error, or finding neither signature, ends in IOException.
   */
  public static PrimitiveObjectInspector getWritblePrimitiveObjectInspector(final String hiveTypeName, 
      boolean extBoolean, byte extByte) throws IOException {

    PrimitiveTypeInfo p = getHivePrimitiveTypeInfo(hiveTypeName);

    // LazyPrimitiveObjectInspectorFactory.getLazyObjectInspector is invoked
    // reflectively since its signature differs between Hive versions

    try {
      try {
        Method lpofGetLazyObjectInspector = LazyPrimitiveObjectInspectorFactory.class.
            getDeclaredMethod("getLazyObjectInspector", PrimitiveTypeInfo.class,
                boolean.class, byte.class);
        return (PrimitiveObjectInspector)lpofGetLazyObjectInspector.invoke(null, p,
            extBoolean, extByte);
      } catch (NoSuchMethodException e) {

        try {

          // Fallback signature keyed by primitive category rather than type info; the category
          // comes from the type info resolved above.
          Method lpofGetLazyObjectInspector = LazyPrimitiveObjectInspectorFactory.class.
              getDeclaredMethod("getLazyObjectInspector", 
                  PrimitiveObjectInspector.PrimitiveCategory.class, boolean.class, byte.class);

          PrimitiveObjectInspector.PrimitiveCategory pc = 
            p.getPrimitiveCategory();

          return (PrimitiveObjectInspector)lpofGetLazyObjectInspector.
            invoke(null, pc, extBoolean, extByte);
        } catch(NoSuchMethodException inner_e) {
          throw new IOException("Could not invoke LazyPrimitiveObjectInspectorFactory.getLazyObjectInspector: no known signature found");
        }
      }
    } catch(IllegalAccessException e) {
      throw new IOException(e);
    } catch (InvocationTargetException e) {
      throw new IOException(e);
    }
  }

  /**
   * Turns a partition value string into an inspector/object pair matching its Hive type.
   * Non-primitive types are rejected, string values stay Java strings, binary values are parsed
   * from hex tokens, and other primitives are parsed lazily from text.
   */
  public static HivePartitionValueStruct createHivePartitionValueStruct(
      String hiveTypeName, String hivePartitionValue) throws IOException {

    if (!isHivePrimitiveColumnType(hiveTypeName)) {
      throw new IOException(
        OraLoaderMessage.getString(OraLoaderMessage.MSG.HIVE_COL_TYPE_NOT_SUPPORTED, hiveTypeName));
    }

    // String values need no parsing: the value itself (possibly null) is paired with the Java
    // string inspector.
    if (hiveTypeName.equalsIgnoreCase("string")) {
      return new HivePartitionValueStruct(PrimitiveObjectInspectorFactory.javaStringObjectInspector,
          hivePartitionValue);
    } else {
      // Binary partition values are represented as whitespace separated hex bytes
      if(hiveTypeName.equalsIgnoreCase("binary")) {
        String[] hex_bytes = hivePartitionValue.split("\\s");
        // Capacity is the text's character count. bw.set copies only the first position() bytes
        // written, so unused capacity is dropped.
        ByteBuffer b = ByteBuffer.allocate(hivePartitionValue.length());
        for(String hex_byte : hex_bytes) {
          b.put(MiscUtils.hexStringToByte(hex_byte));
        }

        BytesWritable bw = new BytesWritable();
        bw.set(b.array(), 0, b.position());

        // Binary values are writables, so they are paired with the writable inspector for the
        // binary category rather than a lazy one.
        PrimitiveObjectInspector.PrimitiveCategory pc = 
          getHivePrimitiveTypeInfo(hiveTypeName).getPrimitiveCategory();
        AbstractPrimitiveWritableObjectInspector pwoi = 
          PrimitiveObjectInspectorFactory.
          getPrimitiveWritableObjectInspector(pc);

        return new HivePartitionValueStruct(pwoi, bw);
      } else {
        PrimitiveObjectInspector ostringoi =
            getWritblePrimitiveObjectInspector(hiveTypeName);
        Text partText;

        // A missing value becomes empty text, which the lazy object parses like any other field
        // text.
        if (hivePartitionValue == null)
          partText = new Text();
        else
          partText = new Text(hivePartitionValue);

        // Parse the partition value text into a lazy Hive object
        LazyObject<?> lo = LazyFactory.createLazyObject(ostringoi);
        ByteArrayRef bar = new ByteArrayRef();
        // Text's backing array can be longer than its content, so the lazy object is initialized
        // over only the first getLength() bytes.
        bar.setData(partText.getBytes());
        lo.init(bar, 0, partText.getLength());

        // The parsed object is returned with the same lazy inspector it was created from, which is
        // what cachePartitionValues uses to read it.
        return new HivePartitionValueStruct(ostringoi, lo.getObject());
      }
    }
  }

  private static boolean isRRFilterSet(Configuration conf)
  {
    // An unset or empty internal filter property means no residual predicate was produced.
    return !MiscUtils.isNullOrEmpty(conf.get(PROPERTY_RR_FILTER));
  }

  private static ExprNodeDesc getRRFilter(Configuration conf) 
  {
    String v = conf.get(PROPERTY_RR_FILTER);
    if(MiscUtils.isNullOrEmpty(v))
      return null;
    else {
      // Reverses setRRFilter's serialization into an expression tree for the reader to evaluate.
      return HiveUtils.deserialize(v);
    }
  }

  private static void setRRFilter(Configuration conf, ExprNodeDesc en)
  {
    // Stored as a string so it can travel with the job configuration to the readers.
    conf.set(PROPERTY_RR_FILTER, HiveUtils.serialize(en));
  }

  /**
   * Wraps a Hive/Hadoop RecordReader with OLH-Avro RecordReader.
   */
  class HiveToAvroRecordReader extends RecordReader<Object, IndexedRecord>
  {
    /**
     * Record schema built in initialize: one nullable field per data column, then one per
     * partition column, with names uppercased.
     */
    Schema              avroSchema = null;
    /**
     * Reader created by the split over the table's storage format; key, value, progress and close
     * all delegate to it.
     */
    private RecordReader<?, ? extends Writable> innerRR; // hive reader
    private HiveToAvroLazyRecordWrapper lazyIndexedRecord; //avro wrapper around hive record
    /**
     * Transformation per original (not uppercased) column name, filled in initialize and shared
     * with every wrapper.
     */
    private Map<String, AbstractTransformation> transfMap;
    /**
     * Original column names in schema order: data columns first, then partition columns.
     */
    private String[]              fieldNames; // output schema names
    private Deserializer          deserializer = null;
    private boolean partitioned = false;
    /**
     * Slot 0 receives each deserialized row, and slot 1 holds the partition value list fixed in
     * initialize. The same array is handed out for every row.
     */
    private Object[] recordHalves = new Object[2];
    /**
     * Starts as the SerDe's row inspector; for partitioned splits it is replaced by a union
     * inspector over the row and the partition values.
     */
    private StructObjectInspector structObjectInspector = null;
    protected StructObjectInspector std_structObjectInspector = null;
    /**
     * Returned as the key. The same instance is updated for every record, so it reflects the
     * current split position.
     */
    RecordInfo recordInfo;
    /**
     * Residual predicate evaluator; null when no filter property is set, in which case every row
     * is returned.
     */
    ExprNodeEvaluator<ExprNodeDesc> rowFilter = null;
    private BooleanObjectInspector rowFilterObjectInspector = null;

    private TaskAttemptContext context;

    /**
     * Step order matters: the schema and field names must exist before partition values are
     * cached, and the final inspector must exist before the predicate is initialized against it.
     * That lets the predicate refer to partition columns.
     */
    @SuppressWarnings("deprecation")
    public void initialize(InputSplit split, TaskAttemptContext ctx) throws IOException, InterruptedException
    {
      context = ctx;
      recordInfo = new RecordInfo();
      recordInfo.split = split;
      
      HiveInputSplit hsplit = (HiveInputSplit)split;
      Configuration conf = ctx.getConfiguration();

      deserializer = hsplit.getDeserializer(conf);

      ObjectInspector objInsp = null;
      try {
        objInsp = deserializer.getObjectInspector();
      } catch (SerDeException e) {
        throw new IOException("Error getting serde's object inspector");
      }
      
      // The union with partition columns and the per-field mapping both need a struct, so any
      // other row shape is refused.
      if(objInsp.getCategory() != ObjectInspector.Category.STRUCT) {
        throw new IOException("Can only deserialize struct types, but got: "
            + objInsp.getTypeName());
      }

      structObjectInspector = (StructObjectInspector) objInsp;
      
      List<? extends StructField> allStructFieldRefs = structObjectInspector.getAllStructFieldRefs();
      
      List<String> partitionColumnNames   = hsplit.getPartitionColumnNames();

      int partitionColumnsCount = partitionColumnNames.size();
      partitioned = partitionColumnsCount > 0;
      
      int capacity = allStructFieldRefs.size() + partitionColumnsCount;
      
      // Fields translated from Hive to Avro to allow nullable semantics
      List<Schema.Field> fields = new ArrayList<Schema.Field>(capacity);
      transfMap = new HashMap<String, AbstractTransformation>(capacity);

      // Fields are added in the inspector's order, which the field name array and the union
      // inspector repeat, so indexes line up.
      for(StructField f : allStructFieldRefs) {

        String fn = f.getFieldName();
        ObjectInspector foi = f.getFieldObjectInspector();

        if(LOG.isDebugEnabled()) {
          String fot = foi.getTypeName();
          LOG.debug("StructObjInsp field" + fields.size() + ": " + fn + '\t' + fot);
        }
        fields.add(getNullableField(fn, foi, transfMap));
      }

      fieldNames = new String[allStructFieldRefs.size() + partitionColumnsCount];
      
      int fieldIndex = 0;
      
      for(StructField f : allStructFieldRefs) {
        fieldNames[fieldIndex++] = f.getFieldName();
      }

      for(String partCol : partitionColumnNames) {
        fieldNames[fieldIndex++] = partCol;
      }

      // Names, values and types are advanced in lockstep, and the loop is driven by the value
      // list. The three lists are expected to have equal length.
      if (partitioned) {
        Iterator<String> partColValue = hsplit.getPartitionColumnValues().iterator();
        Iterator<String> partColType  = hsplit.getPartitionColumnTypes().iterator();
        Iterator<String> partColName  = partitionColumnNames.iterator();
        List<Object>        partitionColumnValues       = new ArrayList<Object>(partitionColumnsCount);
        List<ObjectInspector> partitionColumnInspectors = new ArrayList<ObjectInspector> (partitionColumnsCount);

        while (partColValue.hasNext()) {
          String pcv;
          String hiveType;
          String avroCompatibleName;

          avroCompatibleName = partColName.next();
          pcv = partColValue.next();
          hiveType = partColType.next();
          HivePartitionValueStruct partValueStruct = createHivePartitionValueStruct(hiveType, pcv);

          partitionColumnValues.add(partValueStruct.object); // can be lazy hive object too

          partitionColumnInspectors.add(partValueStruct.objectInspector);
          
          // getNullableField records a transformation derived from the value's inspector. It is
          // replaced below only when the struct brings its own, which the structs built here do
          // not.
          fields.add(getNullableField(avroCompatibleName, partValueStruct.objectInspector, transfMap));

          if(null != partValueStruct.transformation)
            transfMap.put(avroCompatibleName, partValueStruct.transformation);
        }

        if(LOG.isDebugEnabled()) {
          LOG.debug("Before cache partition values");
          logTransformationMap(transfMap);
        }

        // Transforms each partition value once per split and replaces its value, inspector and
        // transformation entry in place. It must run before the standard struct inspector is built
        // from those same lists.
        cachePartitionValues(partitionColumnNames, 
            partitionColumnInspectors, partitionColumnValues, 
            transfMap, SimplePrimitiveTransform.getInstance(TYPE.UNKNOWN));

        
        // Built from the inspector list as cachePartitionValues left it, so it describes the
        // cached values rather than the original lazy objects.
        StandardStructObjectInspector std_structObjectInspector =
          ObjectInspectorFactory.getStandardStructObjectInspector(partitionColumnNames,
              partitionColumnInspectors);
        
        recordHalves[1] = partitionColumnValues;
        
        // Combine the data columns and the partition columns into one struct

        List<StructObjectInspector> structObjectInspectors = new ArrayList<StructObjectInspector>(2);

        structObjectInspectors.add(structObjectInspector);
        structObjectInspectors.add(std_structObjectInspector);

        // The union inspector reads recordHalves as the data columns followed by the partition
        // columns, matching fieldNames and the schema.
        structObjectInspector = ObjectInspectorFactory.getUnionStructObjectInspector(structObjectInspectors);
      }
      
      // A record named hive_schema with no namespace or doc; false marks it as not an error type.
      avroSchema = Schema.createRecord("hive_schema",null,null,false);
      avroSchema.setFields(fields);

      if(LOG.isDebugEnabled()) {
        LOG.debug("avroSchema:\t" + avroSchema.toString(true));
        logTransformationMap(transfMap);
      }

      // The inner reader is opened only after schema setup, so a schema or partition-value failure
      // leaves innerRR null, which close tolerates.
      try {
        innerRR = hsplit.getRecordReader(ctx);
      } catch (IllegalStateException e) {
        String errorMessage = e.getMessage();
        // Only an IllegalStateException whose message contains both fragments, while
        // HIVEOPTINDEXFILTER is enabled, is turned into an IOException naming the setting to
        // unset; every other one is rethrown unchanged.
        if(errorMessage != null &&
            errorMessage.contains("InputStream#read(byte[]) returned invalid result:") &&
            errorMessage.contains("\nThe InputStream implementation is buggy.") &&
            HiveConf.getBoolVar(conf, HiveConf.ConfVars.HIVEOPTINDEXFILTER)) {
          throw new IOException("Hive issue detected. To workaround the problem, unset " + 
              HiveConf.ConfVars.HIVEOPTINDEXFILTER.varname + ". " + 
              "See bug 28917222 in <OLH_HOME>/doc/README.txt for more information.", e);
        } else
          throw e;
      }


      if(LOG.isDebugEnabled()) {
        Configuration jc = ctx.getConfiguration();

        LOG.debug("");
        LOG.debug("*********************************");
        LOG.debug(deserializer.getClass().getSimpleName());
        LOG.debug("hive.io.file.read.all.columns=" + jc.get("hive.io.file.read.all.columns"));
        LOG.debug("hive.io.file.readcolumn.ids=" + jc.get("hive.io.file.readcolumn.ids"));
        LOG.debug("columns" + '=' + jc.get("columns"));
        LOG.debug("hive.io.file.readcolumn.names=" + jc.get("hive.io.file.readcolumn.names"));
      } 

      // Deserialized per reader from the configuration that getSplits wrote the residual predicate
      // into.
      ExprNodeDesc rrFilterNode = getRRFilter(conf);
      if(null != rrFilterNode) {
        try {
          if(LOG.isDebugEnabled())
            LOG.debug("Residual predicate: " + rrFilterNode.getExprString());

          rowFilter = HiveUtils.getExprEvaluator(rrFilterNode);

          // Initialized against the final inspector, so for partitioned splits it sees both data
          // and partition columns. The result inspector is cast to BooleanObjectInspector, so the
          // predicate must yield a boolean.
          Object o = rowFilter.initialize(structObjectInspector);
          if(LOG.isDebugEnabled())
            LOG.debug("rowFilter.initialize -> " + o.getClass().getName());

          rowFilterObjectInspector = (BooleanObjectInspector)o;

        } catch (HiveException e) {
          throw new IOException(e);
        }
      }
    }

    public boolean nextKeyValue() throws IOException, InterruptedException
    {
      // recordsInSplit counts every record the inner reader advances to, including those the
      // filter rejects later. It is therefore the 1-based position within the split.
      boolean b = innerRR.nextKeyValue();
      if(b)
        recordInfo.recordsInSplit++;
        
      return b;
    }

    /**
     * Deserializes the current writable, adds partition values, applies the predicate, and hands
     * back the shared lazy wrapper. A null return signals a rejected row.
     */
    @SuppressWarnings("unchecked")
    public IndexedRecord getCurrentValue() throws IOException, InterruptedException
    {
      Writable value = (Writable)innerRR.getCurrentValue();
      try {
        Object preparedForDeserialized = prepareDeserializedInputValue(deserializer.deserialize(value));

        // Row filtering
        if(rowFilter != null) {
            try {
              Object filterObject = rowFilter.evaluate(preparedForDeserialized);
              Boolean resb = (Boolean)rowFilterObjectInspector.getPrimitiveJavaObject(filterObject);
              // A null predicate result counts as rejection, as does false; only true passes the
              // row.
              boolean b = null != resb && resb.booleanValue();
              if(LOG.isDebugEnabled()) {
                // These counters are updated only when debug logging is on, so they do not add
                // per-row cost otherwise.
                String counterName = "records " + (b?"accepted":"rejected") + " by OLH RR";
                context.getCounter("DEBUG", counterName).increment(1L);
              }
              if(!b) {
                return null;
              }

            } catch (HiveException e) {
              throw new IOException(e);
            }
        }

        // The first accepted row builds the wrapper, and later rows only swap its inner object,
        // reusing the schema, names and transformations.
        if(REUSE_INDEXED_RECORD && lazyIndexedRecord != null)
          lazyIndexedRecord.setInnerDeserializedObject(preparedForDeserialized);
        else
          lazyIndexedRecord = new HiveToAvroLazyRecordWrapper(preparedForDeserialized, structObjectInspector, avroSchema, fieldNames, transfMap, SimplePrimitiveTransform.getInstance(TYPE.UNKNOWN));

        return lazyIndexedRecord;
      } catch(SerDeException e) {
        throw new IOException(e);
      }
    }

    /**
     * Unpartitioned rows pass through as is. Partitioned rows become the shared two-slot array
     * expected by the union inspector, with slot 1 unchanged since initialize.
     */
    private Object prepareDeserializedInputValue(Object o) {
      if(!partitioned)
        return o;
      recordHalves[0] = o;
      return recordHalves;
    }

    public Object getCurrentKey() throws IOException, InterruptedException
    {
      // Refreshes the shared RecordInfo with the inner key and returns that same object, not a
      // copy.
      recordInfo.underlyingKey = innerRR.getCurrentKey();
      return recordInfo;
    }

    public float getProgress() throws IOException, InterruptedException
    {
      // Progress is reported as the inner reader reports it.
      return innerRR.getProgress();
    }

    public void close() throws IOException
    {
      // Guards the case where initialize failed before the inner reader was opened.
      if(innerRR != null)
        innerRR.close();
    }
  }

  /**
   * Caches the partition values.
   *
   * @param partColNameCol List of partition column names.
   */
  @SuppressWarnings("unchecked")
  public static void cachePartitionValues(
      List<String>                    partColNameCol, 
      List<ObjectInspector>           partValInsCol, 
      List<Object>                    partValObjCol, 
      Map<String, AbstractTransformation> transf, 
      AbstractTransformation          fallbackTransf)
  {
    // The three lists are walked by position. ListIterators let each value and inspector be
    // replaced in place, so callers see the cached forms in the same lists.
    Iterator<String>                    partitionNameIter  = partColNameCol.iterator();
    ListIterator<Object>                   partitionValueIter = partValObjCol.listIterator();
    ListIterator<ObjectInspector>  partitionOIIter     = partValInsCol.listIterator();

    while(partitionNameIter.hasNext()) {
      String colName = partitionNameIter.next();
      Object partitionValue = partitionValueIter.next();
      ObjectInspector partitionInspector = partitionOIIter.next();

      // Columns without an entry in the map use the fallback transformation passed by the caller.
      AbstractTransformation tr = transf.get(colName);
      if(tr == null)
        tr = fallbackTransf;

      Object v;
      TYPE type;

      try {
        // Identity check against the singleton: binary values are cached as a copied byte array
        // typed BYTES, not as a ByteBuffer over the writable's storage.
        if(tr == BytesWritableToByteBuffer.INSTANCE) {
          v = BytesWritableToByteBuffer.INSTANCE.getByteArray(partitionInspector, partitionValue);
          type = TYPE.BYTES;
        } else {
          v = tr.transform(partitionInspector, partitionValue);
          type = tr.getType();
        }

        // Replace the value with its transformed form, which is then passed through as is
        partitionValueIter.set(v);
        // After caching, the column's transformation becomes a pass-through carrying the original
        // result type, so the per-row lookup returns v unchanged.
        transf.put(colName, CachedValueTransform.getInstance(type));
        // The new inspector is derived from the cached value's class; a null result gets the void
        // inspector.
        partitionOIIter.set(v == null ? PrimitiveObjectInspectorFactory.javaVoidObjectInspector :
            PrimitiveObjectInspectorFactory.getPrimitiveObjectInspectorFromClass(v.getClass()));
      } catch(Exception e) {
        if(LOG.isDebugEnabled()) {
          LOG.debug("Caching value for part col " + colName + " failed", e);
        }
      }
    }
  }

  /**
   * Key object of HiveToAvroRecordReader; toString yields, for example, "Record 3 in split {...};
   * key {...}" for the third record read.
   */
  public static class RecordInfo
  {
    InputSplit      split;
    Object          underlyingKey;
    
    int             recordsInSplit = 0;

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder(50);
      sb.append("Record ").append(recordsInSplit).append(" in split {");
      sb.append(split).append("}; key {").append(underlyingKey).append('}');
      return sb.toString();
    }
  }

  /**
   * Returns field description which supports "nullable" semantics
   * using Avro's union of NULL and data type.
   *
   * @param name Input field name.
   * @param foi Hive object inspector for an input field.
   * @return Output field.
   */
  @SuppressWarnings("boxing") // trivial
  static Schema.Field getNullableField(String name, ObjectInspector foi,
                                       Map<String, AbstractTransformation> transf)
  {
    // Translates the Hive type, records its transformation under the original name (overwriting
    // any earlier entry), then makes the Avro schema accept null.
    HiveToAvroStruct avroStruct =
      translateHiveType(name, foi, new HiveToAvroStruct());
    transf.put(name, avroStruct.transformation);
    
    Schema schema = avroStruct.avroSchema;
    
    // A union gets NULL appended only if it lacks one. For example, [int, string] becomes [int,
    // string, null].
    if(schema.getType() == Schema.Type.UNION) {

      List<Schema> schemaCol = schema.getTypes();
      boolean nullable = false;

      for(Schema schemaComp : schemaCol) {
        if(schemaComp.getType() == Schema.Type.NULL) {
          nullable = true;
          break;
        }
      }

      if(nullable)
        // Already a union, contains NULL
        ;
      else {
        // Union of other types, but does not contain NULL 
        List<Schema> newSchemas = new ArrayList<Schema>(schemaCol.size() + 1);
        newSchemas.addAll(schemaCol);
        newSchemas.add(Schema.create(Schema.Type.NULL));
        schema = Schema.createUnion(newSchemas);
      }
    } else if (schema.getType() == Schema.Type.NULL)
      // Already NULL, leave it be
      ;
    else {
      // Just a type, not union; convert to union, type/NULL
      List<Schema> unionOfTwo = new ArrayList<Schema>(2);
      unionOfTwo.add(schema);
      unionOfTwo.add(Schema.create(Schema.Type.NULL));

      schema = Schema.createUnion(unionOfTwo);
    }

    // The field name is uppercased, the doc holds the Hive type name, and the final argument
    // leaves the default value as null.
    return new Schema.Field(name.toUpperCase(), schema, foi.getTypeName(), null);
  }
  
  /**
   * Mutable result pair filled by the translate methods; one instance is passed down and returned
   * again through recursive calls.
   */
  static class HiveToAvroStruct {
    Schema avroSchema;
    AbstractTransformation  transformation;
  }
  
  /**
   * Maps a primitive Hive type name to an Avro type, plus the transformation that converts the
   * Hive value to that type; unmatched names throw IllegalArgumentException.
   */
  static HiveToAvroStruct translatePrimitiveHiveType(String hiveType, HiveToAvroStruct ht) {
    Schema.Type avroType = null;
    
    AbstractTransformation tr;
    
    tr = SimplePrimitiveTransform.getInstance(TYPE.UNKNOWN);
    
    // Hive string to Avro type.
    if (hiveType.toLowerCase().endsWith("int")) {
      if (hiveType.equalsIgnoreCase("bigint")) {
        avroType = Schema.Type.LONG;
      } else {
        avroType = Schema.Type.INT;
      }
    } else if (hiveType.equalsIgnoreCase("string")) {
      avroType = Schema.Type.STRING;
    } else if (hiveType.equalsIgnoreCase("double")) {
      avroType = Schema.Type.DOUBLE;
    } else if (hiveType.equalsIgnoreCase("float")) {
      avroType = Schema.Type.FLOAT;
    }else if (hiveType.equalsIgnoreCase("boolean")) {
      avroType = Schema.Type.BOOLEAN;
    }
    // timestamp
    else if (hiveType.equalsIgnoreCase("timestamp")) {
      // Returned as string
      tr = TimestampToString.INSTANCE;
      avroType = Schema.Type.STRING;
    }
    // date
    else if (hiveType.equalsIgnoreCase("date")) {
      tr = DateToString.INSTANCE;
      avroType = Schema.Type.STRING;
    }
    // decimal(precision, scale)
    else if (hiveType.startsWith("decimal")) {
      tr = DecimalToString.INSTANCE;
      avroType = Schema.Type.STRING;
    }
    //  varchar(length)
    //  char(length)
    else if (hiveType.startsWith("char") ||
        hiveType.startsWith("varchar")) {
      tr = CharToString.INSTANCE;
      avroType = Schema.Type.STRING;
    }
    // binary
    else if (hiveType.equalsIgnoreCase("binary")) {
      // Binary is the only type mapped to Avro BYTES, and its values are read as writables.
      tr = BytesWritableToByteBuffer.INSTANCE;
      avroType = Schema.Type.BYTES;
    }

    if(avroType == null)
      throw new IllegalArgumentException(
          OraLoaderMessage.getString(OraLoaderMessage.MSG.HIVE_COL_TYPE_NOT_SUPPORTED, hiveType));
    
    ht.avroSchema = Schema.create(avroType);
    ht.transformation = tr;
    return ht;
  }

  
  /**
   * Map, list and struct columns get a NULL schema and a container transformation with no inner
   * transformations, so their values pass through as containers. Unions are translated member by
   * member; any other category is rejected.
   */
  @SuppressWarnings("boxing")
  static HiveToAvroStruct translateHiveType(String hiveColumnName, ObjectInspector foi, 
      HiveToAvroStruct ht)
  {
    ObjectInspector.Category fcat = foi.getCategory();
    
    if(fcat == ObjectInspector.Category.PRIMITIVE)
      return translatePrimitiveHiveType(foi.getTypeName(), ht);
    else if(fcat == ObjectInspector.Category.MAP) {
      
      // With both inner transformations null, MapTransform returns the inspector's map itself.
      ht.transformation = new MapTransform(null, null);
      ht.avroSchema = Schema.create(Schema.Type.NULL);
      return ht;
      
    } else if(fcat == ObjectInspector.Category.LIST) {
      
      ht.transformation = new ListTransform(null);
      ht.avroSchema = Schema.create(Schema.Type.NULL);
      
      return ht;
    } else if(fcat == ObjectInspector.Category.STRUCT) {
      
      ht.transformation = new StructTransform(null, null);
      ht.avroSchema =  Schema.create(Schema.Type.NULL);
      
      return ht;
    } else if(fcat == ObjectInspector.Category.UNION) {
      
      // Member names are the column name plus "_U" and the member index. For column c of
      // uniontype<int,string>, these are c_U0 and c_U1, both translated to a
      // SimplePrimitiveTransform.
      String baseName = hiveColumnName + "_U";
      
      UnionObjectInspector unoi = (UnionObjectInspector)foi;
      List<? extends ObjectInspector> unoiCol = unoi.getObjectInspectors();
      
      AbstractTransformation[] transforms = new AbstractTransformation[unoiCol.size()];
      
      int idx = -1;
      
      for(ObjectInspector oi : unoiCol) {
        ++idx;
        
        String column = baseName + idx;
        
        // ht is reused: each member overwrites it, so its transformation is read back right after
        // every recursive call.
        ht = translateHiveType(column, oi, ht);
        
        transforms[idx] = ht.transformation;

      }
        // do this after creating all the transformers
        ht.avroSchema = Schema.create(Schema.Type.NULL);
        ht.transformation = new UnionTransform(transforms);
      
      return ht;
    } else {
      throw new IllegalArgumentException(OraLoaderMessage.getString(OraLoaderMessage.MSG.HIVE_COL_TYPE_NOT_SUPPORTED, foi.getTypeName() + " (" + foi.getCategory() + ')'));
    }
  }
  
  /**
   * Prints each column's transformation class to the debug log.
   */
  private static void logTransformationMap(Map<String, AbstractTransformation> im) {
    for(Map.Entry<String, AbstractTransformation> e : im.entrySet())
      LOG.debug(e.getKey() + "->" + e.getValue().getClass().getName());
  }

  /**
   * Value types a transformation can report; cachePartitionValues records them in the
   * CachedValueTransform it installs.
   */
  public static enum TYPE
  { UNKNOWN, ERROR, STRING, TEXT, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, BIGDECIMAL, BYTES, BYTEBUFFER, BOOLEAN, DATE, TIMESTAMP }

  /**
   * Base of the per-column converters: transform maps a Hive value, read through its inspector, to
   * the output value, and getType reports the output type.
   */
  public static abstract class AbstractTransformation {
    private TYPE type;
    public abstract Object transform(ObjectInspector oi, Object o);
    protected void setType(TYPE type)
    { this.type = null==type?TYPE.UNKNOWN:type;}
    protected AbstractTransformation(TYPE type)
    { setType(type); }
    public TYPE getType()
    { return type;}
  }
  
  public static class SimplePrimitiveTransform extends AbstractTransformation 
  {
    protected SimplePrimitiveTransform(TYPE type) {
      super(type);
    }

    /**
     * Returns the inspector's Java object for the value; values seen through a non-primitive
     * inspector give null.
     */
    @Override
    public Object transform(ObjectInspector oi, Object o) {
      if(oi instanceof PrimitiveObjectInspector)
        return ((PrimitiveObjectInspector)oi).getPrimitiveJavaObject(o);
      
      LOG.debug("Ignoring hive value with non-PrimitiveObjectInspector");
      return null;
    }
    
    /**
     * One shared instance per TYPE. getInstance is synchronized because EnumMap itself is not safe
     * for concurrent updates.
     */
    private static EnumMap<TYPE, SimplePrimitiveTransform> instanceMap = 
      new EnumMap<TYPE, SimplePrimitiveTransform>(TYPE.class);
    
    public static synchronized SimplePrimitiveTransform getInstance(TYPE type) {
      SimplePrimitiveTransform spt = instanceMap.get(type);
      if(null == spt) {
        spt = new SimplePrimitiveTransform(type);
        instanceMap.put(type, spt);
      }
      return spt;
    }
  }
  
  public final static class TimestampToString extends SimplePrimitiveTransform 
  {
    private TimestampToString() {
      super(TYPE.STRING);
    }

    /**
     * Renders a java.sql.Timestamp in its toString (JDBC escape) form; null stays null, and any
     * other Java class throws IllegalArgumentException.
     */
    @Override
    public Object transform(ObjectInspector foi, Object foiv) {
      Object pjo = super.transform(foi, foiv);
      if(pjo == null)
        return null;
      if(pjo instanceof Timestamp) {
        // to string
        return pjo.toString();
      }
      else {
        throw new IllegalArgumentException("Got " + pjo.getClass().getName() + " instead of java.sql.Timestamp");
      }
    }
    public final static TimestampToString INSTANCE = new TimestampToString();
  }

  public final static class DateToString extends SimplePrimitiveTransform 
  {
    private DateToString() {
      super(TYPE.STRING);
    }

    /**
     * Renders a java.sql.Date in its toString form; null stays null, and any other class throws
     * IllegalArgumentException.
     */
    @Override
    public Object transform(ObjectInspector foi, Object foiv) {
      Object pjo = super.transform(foi, foiv);
      if(pjo == null)
        return null;
      if(pjo instanceof java.sql.Date) {
        // to string
        return pjo.toString();
      }
      else {
        throw new IllegalArgumentException("Got " + pjo.getClass().getName() + " instead of java.sql.Date");
      }
    }
    public final static DateToString INSTANCE = new DateToString();
  }
  
  public final static class CharToString extends SimplePrimitiveTransform 
  {
    private CharToString() {
      super(TYPE.STRING);
    }

    /**
     * Converts whatever non-null Java object the inspector yields to its string form, with no
     * class check, unlike the timestamp and date variants.
     */
    @Override
    public Object transform(ObjectInspector foi, Object foiv) {
      Object pjo = super.transform(foi, foiv);
      if(pjo == null)
        return null;
      return pjo.toString();
    }
    public final static CharToString INSTANCE = new CharToString();
  }

  public final static class DecimalToString extends SimplePrimitiveTransform 
  {
    private DecimalToString() {
      super(TYPE.STRING);
    }

    /**
     * Same string conversion for decimal values; null stays null.
     */
    @Override
    public Object transform(ObjectInspector foi, Object foiv) {
      Object pjo = super.transform(foi, foiv);
      if(pjo == null)
        return null;
      return pjo.toString();
    }
    public final static DecimalToString INSTANCE = new DecimalToString();
  }

  public final static class BytesWritableToByteBuffer extends AbstractTransformation 
  {
    private BytesWritableToByteBuffer() {
      super(TYPE.BYTEBUFFER);
    }

    @Override
    public Object transform(ObjectInspector oi, Object o) {
      return getByteBuffer(oi, o);
    }
    
    /**
     * Reads the writable form, not the Java form, so the bytes come straight from the
     * BytesWritable. Non-primitive inspectors or a null writable give null.
     */
    ByteBuffer getByteBuffer(ObjectInspector oi, Object o) 
    {
      if(!(oi instanceof PrimitiveObjectInspector)) {
        LOG.debug("Ignoring hive value with non-PrimitiveObjectInspector");
        return null;
      }

      PrimitiveObjectInspector poi = (PrimitiveObjectInspector)oi;

      Object pjo = poi.getPrimitiveWritableObject(o);

      if(pjo == null)
        return null;

      if(pjo instanceof BytesWritable) {
        BytesWritable bw = (BytesWritable)pjo;
        // BytesWritable's backing array may be longer than its content, so only the first
        // getLength() bytes are exposed. The buffer shares that array rather than copying it.
        return ByteBuffer.wrap(bw.getBytes(), 0, bw.getLength());
      } else {
        throw new IllegalArgumentException("Got " + pjo.getClass().getName() + " instead of BytesWritable");
      }
    }

    /**
     * Copies the remaining bytes into a new array, so the result no longer shares the writable's
     * storage; cachePartitionValues relies on this for binary partition values.
     */
    byte[] getByteArray(ObjectInspector oi, Object o) 
    {
      ByteBuffer bb = getByteBuffer(oi, o);
      byte[] arr = new byte[bb.remaining()];
      bb.get(arr); // advances positions by remaining
      return arr;
    }

    public final static BytesWritableToByteBuffer INSTANCE = new BytesWritableToByteBuffer();
  }

  /**
   * Passes through values that have already been transformed and cached,
   * keeping the type of the original transformation.
   */
  public final static class CachedValueTransform extends AbstractTransformation 
  {
    private CachedValueTransform(TYPE type) {
      super(type);
    }

    // nop
    @Override
    public Object transform(ObjectInspector oi, Object o) {
      // Values reaching this transformation were already converted by cachePartitionValues, so
      // they are returned untouched.
      return o;
    }
    
    private static EnumMap<TYPE, CachedValueTransform> instanceMap = 
      new EnumMap<TYPE, CachedValueTransform>(TYPE.class);
    
    /**
     * Same per-type singleton scheme as SimplePrimitiveTransform, with its own map.
     */
    public static synchronized CachedValueTransform getInstance(TYPE type) {
      CachedValueTransform result = instanceMap.get(type);
      if(null == result) {
        result = new CachedValueTransform(type);
        instanceMap.put(type, result);
      }
      return result;
    }
  }
  
  public static class MapTransform extends AbstractTransformation
  {
    final AbstractTransformation keyTransform;
    final AbstractTransformation valTransform;
    public MapTransform(AbstractTransformation ktrans, AbstractTransformation vtrans) {
      super(TYPE.UNKNOWN);
      keyTransform = ktrans;
      valTransform = vtrans;
    }

    @Override
    public Object transform(ObjectInspector oi, Object o) {      
      if(!(oi instanceof MapObjectInspector)) {
        LOG.debug("Ignoring hive value with non-MapObjectInspector");
        return null;
      }
      
      MapObjectInspector moi = (MapObjectInspector)oi;
            
      Map<?, ?> m = moi.getMap(o);
      // A null or empty map, or one with no inner transformations, is returned as given rather
      // than copied.
      if(m == null || m.size() <= 0 || ( keyTransform == null && valTransform == null ))
        return m;
      
      ObjectInspector koi = moi.getMapKeyObjectInspector();
      ObjectInspector voi = moi.getMapValueObjectInspector();

      // Otherwise a new map is built. Two keys that transform to equal values collapse to one
      // entry, and the last one iterated wins.
      Map<Object, Object> retval = new HashMap<Object, Object>(m.size());
      
      for(Map.Entry<?, ?> e : m.entrySet()) {
        Object ke = e.getKey();
        Object ve = e.getValue();
        
        retval.put(keyTransform == null ? ke : keyTransform.transform(koi, ke), 
            valTransform == null ? ve : valTransform.transform(voi, ve));
      }
      
      return retval;
    }
  }
  
  public static class ListTransform extends AbstractTransformation
  {
    final AbstractTransformation elementTranform;
    public ListTransform(AbstractTransformation elementTranform) {
      super(TYPE.UNKNOWN);
      this.elementTranform = elementTranform;
    }

    @Override
    public Object transform(ObjectInspector oi, Object o) {
      if(!(oi instanceof ListObjectInspector)) {
        LOG.debug("Ignoring hive value with non-ListObjectInspector");
        return null;
      }
      
      ListObjectInspector loi = (ListObjectInspector)oi;
      
      // A null list, or one with no element transformation, is returned as given.
      List<?> l = loi.getList(o);
      if(l == null || elementTranform == null)
        return l;
      
      ObjectInspector eloi = loi.getListElementObjectInspector();
      
      // Elements are replaced in place through the list the inspector returned, so that list
      // itself is changed.
      ListIterator<Object> i = (ListIterator<Object>) l.listIterator();
      while(i.hasNext( )) {
        Object v = i.next();
        Object v_x = elementTranform.transform(eloi, v);
        i.set(v_x);
      }
      
      return l;
    }
  }
  
  public static class StructTransform extends AbstractTransformation
  {
    final List<AbstractTransformation> fieldTransforms;
    final List<ObjectInspector> fieldInspectors;

    public StructTransform(List<ObjectInspector> fieldInspectors, List<AbstractTransformation> fieldTransforms) {
      super(TYPE.UNKNOWN);
      // Inspector and transformation lists must both be null, or both present with equal size; two
      // inspectors with three transformations, for example, throw here.
      if(fieldTransforms != null && fieldInspectors == null
          || fieldTransforms == null && fieldInspectors != null
          || fieldTransforms != null && fieldTransforms.size() != fieldInspectors.size())
        throw new IllegalArgumentException("Arguments must be of equal size, or both null");
      this.fieldInspectors = fieldInspectors;
      this.fieldTransforms = fieldTransforms;
    }
    
    @Override
    public Object transform(ObjectInspector oi, Object o) {
      if(!(oi instanceof StructObjectInspector)) {
        LOG.debug("Ignoring hive value with non-StructObjectInspector");
        return null;
      }
      
      StructObjectInspector soi = (StructObjectInspector)oi;
      
      List<?> l = soi.getStructFieldsDataAsList(o);
      
      if(l == null || fieldTransforms == null)
        return l;
      // On a size mismatch the values are logged and returned unconverted rather than failing the
      // record.
      if(l.size() != fieldTransforms.size()) {
        // not enough to throw just yet, issue a warning
        LOG.warn("Expecting " + fieldTransforms.size() + "fields, got " + l.size());
        return l;
      }
      
      Iterator<AbstractTransformation> ti = fieldTransforms.iterator();
      Iterator<ObjectInspector> oi_i = fieldInspectors.iterator();
      ListIterator<Object> i = (ListIterator<Object>) l.listIterator();
      while(i.hasNext()) {
        AbstractTransformation t = ti.next();
        ObjectInspector fieldOI = oi_i.next();
        Object v = i.next();
        
        // A null transformation keeps that field's value unchanged, and the walk continues.
        if(t == null)
          continue; // if not transformable, try to go on ...
        
        Object v_x = t.transform(fieldOI, v);
        i.set(v_x);
      }
      
      return l;
    }
  }
  
  public static class UnionTransform extends AbstractTransformation
  {
    final AbstractTransformation[] componentTranforms;
    public UnionTransform(AbstractTransformation[] componentTranforms) {
      super(TYPE.UNKNOWN);
      this.componentTranforms = componentTranforms;
    }

    @Override
    public Object transform(ObjectInspector oi, Object o) {
      if(!(oi instanceof UnionObjectInspector)) {
        LOG.debug("Ignoring hive value with non-UnionObjectInspector");
        return null;
      }
      
      UnionObjectInspector uoi = (UnionObjectInspector)oi;
            
      Object union_field_obj = uoi.getField(o);
      byte tag = uoi.getTag(o);
      
      // A tag outside the member transformation array yields the raw member value, unconverted.
      if(tag<0 || tag>=componentTranforms.length)
      {
        if(union_field_obj != null && LOG.isDebugEnabled())
          LOG.debug("Invalid union tag " + tag + " for " + o);
        return union_field_obj;
      }
      
      ObjectInspector koi = uoi.getObjectInspectors().get(tag);
      Object val = componentTranforms[tag].transform(koi, union_field_obj);
      
      // The reported type follows the member chosen by the last call, so getType on this shared
      // instance reflects the most recent value.
      setType(componentTranforms[tag].getType());
      return val;
    }
  }
}
