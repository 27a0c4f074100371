package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;

/**
 * Field managers of the page layouts; a layout shows the fields of the table it is named after.
 */
public class DBLayoutFactory {
  public static IMBaseFieldManager getDefaultFieldManager(IMSession session, String layout) {
    return new IMFieldManager("Dcfields", "Dctypes", new String[] { layout });
  }
}
