/*
 * Checks FSLogger. Each write is headed by the writing class's name. The log sits under _olh/tmp
 * while open and is moved to a per-task name under _olh on close. getInstance shares one logger
 * within a task attempt but not across attempts.
 */
package oracle.hadoop.loader.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FSLoggerTest
{
  @TempDir
  Path outputDir;

  private TaskAttemptContext newContext(String attemptId)
  {
    // A local default file system and an output dir in the temp folder, so the logs land on disk
    // where the test can read them.
    Configuration conf = new Configuration();
    conf.set("fs.defaultFS", "file:///");
    conf.set(FileOutputFormat.OUTDIR, outputDir.toUri().toString());
    return new TaskAttemptContextImpl(conf, TaskAttemptID.forName(attemptId));
  }

  @Test
  public void logIsMovedToItsFinalNameOnClose() throws Exception
  {
    TaskAttemptContext ctx = newContext("attempt_200707121733_0003_m_000005_0");
    // "log" becomes the file extension, so for map task 5 the final name is oraloader-00005-m.log.
    FSLogger logger = FSLogger.getInstance(ctx, "log", 1);
    logger.writeToLog(FSLoggerTest.class, "first\n");
    // The two pieces of this write are joined under a single Class header.
    logger.writeToLog(FSLoggerTest.class, "second", "\n");
    logger.close();

    File log = outputDir.resolve("_olh/oraloader-00005-m.log").toFile();
    assertEquals("Class: " + FSLoggerTest.class.getName() + "\nfirst\n"
                 + "Class: " + FSLoggerTest.class.getName() + "\nsecond\n",
                 new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    // The attempt's temporary file, named with attempt number 0, is gone once moved.
    assertFalse(outputDir.resolve("_olh/tmp/oraloader-00005-m_0.log").toFile().exists());

    // writes after close are ignored
    logger.writeToLog(FSLoggerTest.class, "late\n");
    // A second close leaves the moved file as it was.
    logger.close();
    assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .contains("late"));
  }

  @Test
  public void loggerIsSharedWithinAnAttemptOnly() throws Exception
  {
    TaskAttemptContext first = newContext("attempt_200707121733_0003_r_000001_0");
    FSLogger logger = FSLogger.getInstance(first, "shared", 100);
    // The same context and name return the same object.
    assertSame(logger, FSLogger.getInstance(first, "shared", 100));
    logger.writeToLog(FSLoggerTest.class, "from attempt 0\n");

    FSLogger retry = FSLogger.getInstance(
      newContext("attempt_200707121733_0003_r_000001_1"), "shared", 100);
    assertNotSame(logger, retry);
    retry.writeToLog(FSLoggerTest.class, "from attempt 1\n");
    retry.close();

    // the retry's log replaces the one the replaced logger moved there on close
    String text = new String(Files.readAllBytes(
      outputDir.resolve("_olh/oraloader-00001-r.shared")), StandardCharsets.UTF_8);
    // The first logger is never closed here, and none of its text is in the final file.
    assertEquals("Class: " + FSLoggerTest.class.getName() + "\nfrom attempt 1\n", text);
  }
}
