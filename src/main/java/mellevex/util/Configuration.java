package mellevex.util;

import mellevex.dotcom.DCException;
import mellevex.exception.IMException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * A configuration loaded from a file, with the work done after each load.
 */
public interface Configuration {
  void process(File file);

  boolean loadConfig(File file) throws SQLException, IOException, DCException, IMException;

  boolean load(File file);
}
