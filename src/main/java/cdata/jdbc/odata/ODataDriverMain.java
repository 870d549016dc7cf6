/*
 * Command-line entry point for the driver jar. It parses the arguments and handles the first
 * matching option among node id, version and license install, in that order, each printing or
 * installing and then returning. With none of those options, it hands the parsed arguments to
 * CommandLine.runDaemon. Any exception prints its message and ends the process with a nonzero
 * status.
 */
package cdata.jdbc.odata;

import NorsaRa.CommandLine;
import NorsaRa.CommandLineArgs;
import NorsaRa.Licensing;

import java.io.InputStreamReader;

public class ODataDriverMain {
  public static void main(String[] args){
    try{
      CommandLineArgs ca = CommandLine.parse(args);

      if (ca.has(CommandLine.NODE_ID_OPTION)) {
        System.out.println(Licensing.LIC_GETNODEID());
        return;
      }
      if (ca.has(CommandLine.VERSION_OPTION)) {
        System.out.println("\r\nCData JDBC Driver for OData 2015 (Build: 15.0.5816.0)\r\nCopyright (c) 2015 CData Software, Inc. - All rights reserved.");
        return;
      }
      if (ca.has(CommandLine.LICENSE_OPTION)) {
        odata2015LicenseInstaller installer = new odata2015LicenseInstaller();
        // The installer reads its answers from standard input.
        installer.setResponseReader(new InputStreamReader(System.in));
        installer.install();
        return;
      }
      CommandLine.runDaemon(new odata2015Daemon(), ca, "CData JDBC Driver For OData 2015");
    }catch(Exception ex){
      System.out.println("Error: " + ex.getMessage());
      System.exit(-1);    
    }
  }  
}
