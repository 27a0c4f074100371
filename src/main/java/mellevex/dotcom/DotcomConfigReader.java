package mellevex.dotcom;

import mellevex.util.Configuration;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the dotcom configuration loaded from its file, loading it again when the file changes.
 */
public class DotcomConfigReader {
  final File m_file;
  final ReentrantLock m_lock = new ReentrantLock();
  volatile DotcomConfig m_config = new DotcomConfig();
  long m_loadedStamp = -1;

  public DotcomConfigReader(String file) {
    m_file = new File(file);
  }

  /**
   * Loads when nothing is loaded yet or the file changed since. A call that comes back in while
   * this thread loads (loading may collect, and collecting reads the configuration) returns at once.
   */
  public void checkAndLoad() {
    if (m_lock.isHeldByCurrentThread()) return;
    m_lock.lock();
    try {
      if (m_loadedStamp != -1 && m_loadedStamp == m_file.lastModified()) return;
      DotcomConfig config = new DotcomConfig();
      if (config.load(m_file)) {
        m_config = config;
        m_loadedStamp = m_file.lastModified();
      }
    } finally {
      m_lock.unlock();
    }
  }

  public Configuration getConfiguration() {
    return m_config;
  }
}
