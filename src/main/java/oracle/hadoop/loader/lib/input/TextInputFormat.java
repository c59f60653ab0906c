package oracle.hadoop.loader.lib.input;

/**
 * The loader's text input format: Hadoop's line reading, one line a record, keyed by its offset.
 * GroupInputFormat groups its files into splits like the Avro files.
 */
public class TextInputFormat extends org.apache.hadoop.mapreduce.lib.input.TextInputFormat {
}
