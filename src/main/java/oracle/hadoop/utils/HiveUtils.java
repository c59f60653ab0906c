package oracle.hadoop.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.exec.ColumnInfo;
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluator;
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluatorFactory;
import org.apache.hadoop.hive.ql.exec.SerializationUtilities;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseException;
import org.apache.hadoop.hive.ql.parse.RowResolver;
import org.apache.hadoop.hive.ql.parse.TypeCheckCtx;
import org.apache.hadoop.hive.ql.parse.TypeCheckProcFactory;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BooleanObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.mapred.JobConf;
import org.apache.thrift.TException;

/**
 * Hive helpers of HiveToAvroInputFormat: the Hive configuration and metastore client, and the
 * row filter, a Hive expression over a table's data and partition columns.
 */
public class HiveUtils {

  /**
   * @return a Hive configuration holding the job's settings over Hive's defaults and
   * hive-site.xml. HiveConf lays its defaults over the settings that came from configuration
   * files, so every setting of the job that differs from Hadoop's defaults is set again.
   */
  public static HiveConf newHiveConf(Configuration conf) {
    HiveConf hiveConf = new HiveConf(conf, HiveConf.class);
    Configuration defaults = new Configuration();
    for (Map.Entry<String, String> setting : conf) {
      if (!setting.getValue().equals(defaults.getRaw(setting.getKey()))) {
        hiveConf.set(setting.getKey(), setting.getValue());
      }
    }
    return hiveConf;
  }

  /**
   * @return a metastore client, in process unless hive.metastore.uris names a server; the
   * Hive session object of this thread is made from the same configuration
   */
  public static HiveMetaStoreClient newHiveMetaStoreClient(HiveConf hiveConf)
      throws MetaException, HiveException {
    Hive.get(hiveConf);
    return new HiveMetaStoreClient(hiveConf);
  }

  /**
   * @return the partitions of a table that match a metastore filter; all when it is empty
   */
  public static Collection<Partition> getPartitions(HiveMetaStoreClient client, HiveConf hiveConf,
      Table table, String filter) throws HiveException, TException {
    if (MiscUtils.isNullOrEmpty(filter)) {
      return client.listPartitions(table.getDbName(), table.getTableName(), (short) -1);
    }
    return client.listPartitionsByFilter(table.getDbName(), table.getTableName(), filter,
                                         (short) -1);
  }

  /**
   * Applies a row filter to a table: type checks it against the table's columns, selects the
   * partitions that can hold matching rows and pushes the columns to read.
   *
   * @param hiveConf the Hive configuration
   * @param table the table
   * @param columns the columns that are loaded, or null for all
   * @param filter the row filter
   * @param pushProjections whether to push the columns to read into jobProperties
   * @param extraColumns more columns to read
   * @param jobProperties the table's job properties
   * @param selected receives the partitions that are not pruned
   * @return the predicate that the rows must still be checked with, or null when the selected
   * partitions hold only matching rows
   */
  public static ExprNodeDesc applyFilter(HiveConf hiveConf,
      org.apache.hadoop.hive.ql.metadata.Table table, String[] columns, String filter,
      boolean pushProjections, List<String> extraColumns, JobConf jobProperties,
      Collection<Partition> selected) throws HiveException, ParseException {
    List<FieldSchema> allColumns = new ArrayList<FieldSchema>(table.getCols());
    allColumns.addAll(table.getPartitionKeys());

    RowResolver rowResolver = new RowResolver();
    List<String> names = new ArrayList<String>();
    List<ObjectInspector> inspectors = new ArrayList<ObjectInspector>();
    for (FieldSchema column : allColumns) {
      TypeInfo type = TypeInfoUtils.getTypeInfoFromTypeString(column.getType());
      rowResolver.put(table.getTableName(), column.getName(),
                      new ColumnInfo(column.getName(), type, table.getTableName(), false));
      names.add(column.getName());
      inspectors.add(TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(type));
    }
    ASTNode ast = new ParseDriver().parseExpression(filter);
    ExprNodeDesc expr = TypeCheckProcFactory.genExprNode(ast, new TypeCheckCtx(rowResolver))
        .get(ast);

    List<String> referenced = (null == expr.getCols()) ? new ArrayList<String>()
        : expr.getCols();
    if (pushProjections && null != columns) {
      Set<String> read = new LinkedHashSet<String>();
      for (String column : columns) {
        read.add(column);
      }
      read.addAll(referenced);
      read.addAll(extraColumns);
      pushProjections(jobProperties, table.getSd(), String.join(",", read));
    }

    if (!table.isPartitioned()) {
      return expr;
    }

    // A partition is pruned when the filter is false for it with every data column null. By
    // three-valued logic the filter is then false for each of its rows.
    ExprNodeEvaluator<?> evaluator = getExprEvaluator(expr);
    BooleanObjectInspector resultInspector = (BooleanObjectInspector) evaluator.initialize(
        ObjectInspectorFactory.getStandardStructObjectInspector(names, inspectors));
    int dataColumns = table.getCols().size();
    List<ObjectInspectorConverters.Converter> converters =
        new ArrayList<ObjectInspectorConverters.Converter>();
    for (int i = dataColumns; i < allColumns.size(); i++) {
      converters.add(ObjectInspectorConverters.getConverter(
          PrimitiveObjectInspectorFactory.javaStringObjectInspector, inspectors.get(i)));
    }
    for (org.apache.hadoop.hive.ql.metadata.Partition partition :
         Hive.get(hiveConf).getPartitions(table)) {
      List<Object> row = new ArrayList<Object>();
      for (int i = 0; i < allColumns.size(); i++) {
        row.add((i < dataColumns) ? null : converters.get(i - dataColumns)
            .convert(partition.getValues().get(i - dataColumns)));
      }
      Object result = evaluator.evaluate(row);
      if (null == result || resultInspector.get(result)) {
        selected.add(partition.getTPartition());
      }
    }

    List<String> dataColumnNames = new ArrayList<String>();
    for (FieldSchema column : table.getCols()) {
      dataColumnNames.add(column.getName());
    }
    for (String column : referenced) {
      if (dataColumnNames.contains(column)) {
        return expr;
      }
    }
    return null;
  }

  /**
   * Sets the columns of a table that its readers must read.
   * @param columns comma separated column names, matched without regard to case
   */
  public static void pushProjections(JobConf jobProperties, StorageDescriptor sd,
                                     String columns) {
    List<Integer> ids = new ArrayList<Integer>();
    List<String> names = new ArrayList<String>();
    for (String column : columns.split(",")) {
      for (int i = 0; i < sd.getCols().size(); i++) {
        String name = sd.getCols().get(i).getName();
        if (name.equalsIgnoreCase(column.trim()) && !ids.contains(i)) {
          ids.add(i);
          names.add(name);
        }
      }
    }
    ColumnProjectionUtils.appendReadColumns(jobProperties, ids, names,
                                            new ArrayList<String>());
  }

  /** @return the expression as text, for a configuration property */
  public static String serialize(ExprNodeDesc expr) {
    // in a list, which keeps the class of the expression
    return SerializationUtilities.serializeObject(new ArrayList<ExprNodeDesc>(
        Collections.singletonList(expr)));
  }

  /** @return the expression of a text that serialize made */
  public static ExprNodeDesc deserialize(String text) {
    return (ExprNodeDesc) SerializationUtilities.deserializeObject(text, ArrayList.class).get(0);
  }

  /** @return an evaluator of the expression */
  public static ExprNodeEvaluator<ExprNodeDesc> getExprEvaluator(ExprNodeDesc expr)
      throws HiveException {
    @SuppressWarnings("unchecked")
    ExprNodeEvaluator<ExprNodeDesc> evaluator =
        (ExprNodeEvaluator<ExprNodeDesc>) ExprNodeEvaluatorFactory.get(expr);
    return evaluator;
  }
}
