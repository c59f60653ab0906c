package oracle.hadoop.loader.lib.input;

import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.AbstractTransformation;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.IndexedRecord;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

/**
 * An Avro record view of a deserialized Hive row. A field's value is taken from the row and
 * transformed into its Avro form only when it is asked for.
 */
public class HiveToAvroLazyRecordWrapper implements IndexedRecord {

  private Object row;
  private final Schema schema;
  private final StructObjectInspector inspector;
  private final List<? extends StructField> fields;
  private final AbstractTransformation[] transformations;

  /**
   * @param row the deserialized row
   * @param inspector the inspector of the row, whose fields are in the order of fieldNames
   * @param schema the Avro schema of the record
   * @param fieldNames the Hive names of the fields
   * @param transformations the transformation of each field, by its Hive name
   * @param fallback the transformation of a field that has none
   */
  public HiveToAvroLazyRecordWrapper(Object row, StructObjectInspector inspector, Schema schema,
      String[] fieldNames, Map<String, AbstractTransformation> transformations,
      AbstractTransformation fallback) {
    this.row = row;
    this.schema = schema;
    this.fields = inspector.getAllStructFieldRefs();
    this.inspector = inspector;
    this.transformations = new AbstractTransformation[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      AbstractTransformation t = transformations.get(fieldNames[i]);
      this.transformations[i] = (null == t) ? fallback : t;
    }
  }

  /** Points the record at the next row. */
  public void setInnerDeserializedObject(Object row) {
    this.row = row;
  }

  @Override
  public Schema getSchema() {
    return schema;
  }

  @Override
  public Object get(int i) {
    StructField field = fields.get(i);
    return transformations[i].transform(field.getFieldObjectInspector(),
                                        inspector.getStructFieldData(row, field));
  }

  /** The record is read only. */
  @Override
  public void put(int i, Object v) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return GenericData.get().toString(this);
  }
}
