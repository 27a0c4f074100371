// Stand-in for the product's licence check (TabBean), which this part of the server does not hold.
// It never grants a licence: checkLicense always refuses, no licence is listed, no scheduler licence.
package mellevex.http.tabs;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.util.ArrayList;
import java.util.List;

public class TabBean {
  public static void checkLicense(IMSession session, boolean strict) throws IMException {
    throw new IMException("No licence");
  }

  public static List<String> getLicenseList(IMSession session) {
    return new ArrayList<String>();
  }

  public static boolean hasSchedulerLicense() {
    return false;
  }
}
