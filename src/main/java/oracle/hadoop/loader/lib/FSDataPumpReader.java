package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.loader.lib.input.PathDPFileDesc;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Allows reading the contents of a FS DP file (see {@link DataPumpReader}).
 */
public class FSDataPumpReader extends DataPumpReader<DataInput, DataOutput, Configuration> {

  /**
   * The path is opened through PathDPFileDesc, with cfg as the configuration.
   */
  public FSDataPumpReader(Path path, Configuration cfg) throws IOException {
    super(new PathDPFileDesc(path), cfg);
  }
  
}
