/*
 * Runs local jobs that wrap an inner input format in GroupInputFormat with a cap on splits. Each
 * test checks the split count and that the sorted output equals the sorted input records, so each
 * record is read exactly once across the grouped splits. Avro files, plain text files and the
 * premade splits of NLineInputFormat are covered in turn, and LocalJob.splits holds the count of
 * the latest run.
 */
package oracle.hadoop.loader.lib.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.hadoop.loader.OraLoaderTest;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.NLineInputFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GroupInputFormat in local jobs: at most maxSplits map tasks, and every record once.
 */
public class GroupInputFormatTest
{
  @TempDir
  File dir;

  /** Writes files of numbered lines; @return the lines, sorted */
  private List<String> writeTextFiles(File in, int files, int linesPerFile) throws Exception
  {
    in.mkdirs();
    List<String> all = new ArrayList<String>();
    for (int f = 0; f < files; f++)
    {
      try (PrintWriter w = new PrintWriter(new File(in, "part" + f + ".txt")))
      {
        for (int i = 0; i < linesPerFile; i++)
        {
          String line = "file " + f + " line " + i;
          w.println(line);
          all.add(line);
        }
      }
    }
    // Sorted because LocalJob.run returns its lines sorted, so the two lists compare in full
    // whatever order the tasks ran in.
    Collections.sort(all);
    return all;
  }

  @Test
  public void avroFilesInFewerSplits() throws Exception
  {
    Schema schema = new Schema.Parser().parse(
      "{\"type\":\"record\",\"name\":\"R\",\"fields\":[{\"name\":\"ID\",\"type\":\"int\"}," +
      "{\"name\":\"NAME\",\"type\":\"string\"}]}");
    File in = new File(dir, "avro");
    in.mkdirs();
    List<String> expected = new ArrayList<String>();
    // Ids run on across files, 0 to 1499 over 5 files of 300, so the text of each record is
    // distinct.
    int id = 0;
    for (int f = 0; f < 5; f++)
    {
      try (DataFileWriter<GenericRecord> w =
           new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema)))
      {
        w.setSyncInterval(100);   // many blocks, so that the splits cut the files between syncs
        w.create(schema, new File(in, "f" + f + ".avro"));
        for (int i = 0; i < 300; i++, id++)
        {
          GenericRecord r = new GenericData.Record(schema);
          r.put("ID", id);
          r.put("NAME", "name" + id);
          w.append(r);
          // The expected line is the record's toString, which matches the value text the job's
          // mapper writes.
          expected.add(r.toString());
        }
      }
    }
    Collections.sort(expected);

    Configuration conf = OraLoaderTest.conf(dir);
    conf.set(FileInputFormat.INPUT_DIR, in.getAbsolutePath());
    assertEquals(expected, LocalJob.run(conf, AvroInputFormat.class, 3, new File(dir, "out")));
    // The five files reach the full cap of 3 splits.
    assertEquals(3, LocalJob.splits);
  }

  @Test
  public void textFilesInFewerSplits() throws Exception
  {
    File in = new File(dir, "text");
    List<String> expected = writeTextFiles(in, 4, 500);
    Configuration conf = OraLoaderTest.conf(dir);
    conf.set(FileInputFormat.INPUT_DIR, in.getAbsolutePath());
    // the values are the lines
    assertEquals(expected, LocalJob.run(conf, TextInputFormat.class, 3, new File(dir, "out")));
    assertEquals(2, LocalJob.splits);   // two whole files each: a third would be too small
  }

  @Test
  public void premadeSplitsOfAnotherFormatAreGroupedWhole() throws Exception
  {
    File in = new File(dir, "nline");
    List<String> expected = writeTextFiles(in, 2, 50);
    Configuration conf = OraLoaderTest.conf(dir);
    conf.set(FileInputFormat.INPUT_DIR, in.getAbsolutePath());
    // Each 50-line file yields ceil(50/7)=8 splits of at most 7 lines, and the cap of 4 must group
    // the 16 of them.
    conf.setInt(NLineInputFormat.LINES_PER_MAP, 7);   // 16 premade splits
    assertEquals(expected, LocalJob.run(conf, NLineInputFormat.class, 4, new File(dir, "out")));
    assertEquals(4, LocalJob.splits);
  }
}
