/*
 * Runs the dotcom hierarchy recollection as a script command. parseArguments turns the command
 * line into properties, and runCommand reads them back and drives a Recollector. getDisplayName
 * and getResources describe the command. The only state passed between these steps is the
 * "proliferate" property, which parseArguments sets and runCommand reads.
 */
package dotcom;

import mellevex.dotcom.Recollector;
import mellevex.exception.IMDCRecollectException;
import mellevex.imsession.IMEnv;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

//==============================================================================

public class ReCollect extends IMScript
{
  //----------------------------------------------------------------------------

  protected boolean parseArguments(String[] args, Properties props) {

    boolean success = true ;

    try {
      // Only the option "p" is declared. The parse fails if GetOpt returns any other option,
      // reports a nonzero error or throws. Properties already set stay set after a failed parse.
      GetOpt opt = new GetOpt(args, "p") ;
      String arg = null ;

      while (null != (arg = opt.getNextOption())) {
        if ("p".equals(arg)) {
          props.setProperty("proliferate", "true") ;
        }

        else success = false ;
      }

      if (0 != opt.getError()) success = false ;

    }

    catch (Throwable thrEx) {
      success = false ;
    }

    return success ;
  }

  //----------------------------------------------------------------------------

  protected int runCommand(Properties props, int index, IMScriptContext sc) {

    // A missing property counts as false, so proliferation happens only when the p option was
    // parsed.
    boolean proliferate = "true".equals(props.getProperty("proliferate")) ;

    try {
      (new Recollector(proliferate)).recollect() ;
      return 0 ;
    }

    catch (IMDCRecollectException recollectEx) {
      // A recollect failure is logged but still returns 0. Only other throwables make the command
      // return 1.
      IMEnv.debugLog("ReCollect returned an error") ;
      return 0 ;
    }

    catch (Throwable thrEx) {
      IMEnv.debugLog("ReCollect : " + Helper.throwable2String(thrEx)) ;
      return 1 ;
    }
  }

  //----------------------------------------------------------------------------

  protected String getDisplayName(Properties props) {
    return "Recollects dotcom hierarchy configuration" ;

  }

  //----------------------------------------------------------------------------

  protected List<String> getResources(Properties props) {
    ArrayList<String> resources = new ArrayList<String>() ;

    resources.add("System.NET.Devices") ;

    return resources ;
  }

  //----------------------------------------------------------------------------

}

//==============================================================================
