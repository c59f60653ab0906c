/*
 * Reads Avro container files as generic records for the mapreduce API. createRecordReader returns
 * an AvroRecordReader, whose initialize must run before any other call: it opens the split's file,
 * moves to the first sync marker at or after the split start and notes the split end. nextKeyValue
 * then returns records until the file ends or a sync marker beyond the split end has been passed.
 * The key is one shared RecordLocationInfo that holds the split and a running record count.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.List;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.mapred.FsInput;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Map/reduce avro input format for the mapreduce API.
 * Records are read as generic IndexedRecords.
 */
public class AvroInputFormat extends FileInputFormat<Object, IndexedRecord> {
    protected static final Log LOG = LogFactory.getLog(AvroInputFormat.class);

    /**
     * Overridden so that classes in this package can call it on an instance; the listing itself is
     * unchanged.
     */
    @Override
    protected List<FileStatus> listStatus(JobContext job) throws IOException {
        return super.listStatus(job);
    }

    @Override
    public RecordReader<Object, IndexedRecord>
    createRecordReader(InputSplit split,
                       TaskAttemptContext context) throws IOException, InterruptedException {
        // Split and context are not used here; the reader receives them in initialize.
        return new AvroRecordReader();
    }

    public static class AvroRecordReader extends RecordReader<Object, IndexedRecord> {
        long offsetSplitStart;
        long offsetSplitEnd;
        DataFileReader<IndexedRecord> reader;
        IndexedRecord currentRecord = null;
        /**
         * One instance is reused for every record, and getCurrentKey returns this same object, so
         * a caller that keeps a key sees it change on later reads.
         */
        RecordLocationInfo currentRecordInfo = new RecordLocationInfo();

        @Override
        public void initialize(InputSplit split,
                               TaskAttemptContext context) throws IOException {

            FileSplit fileSplit = (FileSplit) split;
            currentRecordInfo.split = fileSplit;
            currentRecordInfo.recordIndexInSplit = 0;

            reader = new DataFileReader<IndexedRecord>(
                            new FsInput(fileSplit.getPath(), context.getConfiguration()),
                            new GenericDatumReader<IndexedRecord>());

            // jump to the first sync point
            reader.sync(fileSplit.getStart());
            // Start of progress measurement is where reading really begins, which can lie after
            // the split start.
            offsetSplitStart = reader.tell();
            offsetSplitEnd = fileSplit.getStart() + fileSplit.getLength();

            if (LOG.isDebugEnabled())
              LOG.debug(context.getTaskAttemptID().getTaskID() + " SPLIT: "
                     + fileSplit + " actual start " +  offsetSplitStart);
        }

        @Override
        public float getProgress() throws IOException {
            long offsetFilePos = reader.tell();
            if (offsetFilePos >= offsetSplitEnd) {
                return 1.0f;
            }
            // Example: start 1000, end 5000, position 3000 gives 2000/4000 = 0.5.
            return (float) (offsetFilePos - offsetSplitStart) /
                (offsetSplitEnd - offsetSplitStart);
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            // pastSync stops at the first sync marker past the split end, so a block that starts
            // before the end is read to its end by this split.
            if (!reader.hasNext() || reader.pastSync(offsetSplitEnd)) {
                currentRecord = null;
                return false;
            }
            if (currentRecord == null) {
                currentRecord = reader.next();
            } else {
                // Passing the previous record lets the datum reader reuse it, so a returned value
                // may be overwritten by the next call.
                currentRecord = reader.next(currentRecord);
            }
            // Counting happens after the read, so the first record gets index 1.
            currentRecordInfo.recordIndexInSplit++;
            return true;
        }

        @Override
        public Object getCurrentKey() throws IOException {
            if (currentRecord == null)
              return null;
            return currentRecordInfo;
        }

        @Override
        public IndexedRecord getCurrentValue() {
            return currentRecord;
        }
    }

    /**
     * The Key object for AvroInputFormat.
     * It holds a FileSplit, plus an index of the record within the split.
     */
    public static class RecordLocationInfo {
        FileSplit split;
        int recordIndexInSplit;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Record ").append(recordIndexInSplit);
            // Needs split set by initialize; otherwise this throws NullPointerException.
            sb.append(" after offset ").append(split.getStart());
            sb.append(" in ").append(split.getPath().toUri().toString());
            return sb.toString();
        }
    }
}
