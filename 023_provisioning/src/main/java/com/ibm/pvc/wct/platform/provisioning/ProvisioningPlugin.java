package com.ibm.pvc.wct.platform.provisioning;

import com.ibm.pvc.wct.platform.provisioning.installer.FeatureInstaller;
import com.ibm.pvc.wct.platform.provisioning.installer.OptionalFeature;
import com.ibm.pvc.wct.platform.provisioning.msgs.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.configurator.ConfiguratorUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator that reads the install properties file, rewrites the bookmarks file and starts
 * a background FeatureInstaller thread. Start returns early, with nothing installed, when a backup
 * of the config file exists or the file cannot be read.
 */
public class ProvisioningPlugin implements BundleActivator
{
    /**
     * Static so ProvisioningUtils and other classes can reach it. It is only set once start has
     * run.
     */
    private static BundleContext bundleContext = null;
    /**
     * Stays null when start returns early, so getInstallProperties can return null.
     */
    static Properties installProperties = null;
    
    // The install configuration file -----------------------------
    public static String CONFIG_FILE            = "install.properties";
    public static String BACKUP_EXTENSION       = ".bak";

    // System properties read at start up --------------------
    public static String CONFIG_FILE_LOC_PROP   = "provisioning.configFile";
    /**
     * The three flags are read with Boolean.getBoolean, so only a system property equal to "true"
     * (ignoring case) turns them on. A missing property leaves them false.
     */
    public static String USE_STANDALONE_PROP    = "provisioning.useStandalone";
    public static String DO_RESTART_PROP        = "provisioning.doRestart";
    public static String SHOW_UI_PROP           = "provisioning.showUI";
    public static String ERROR_FILE_LOC_PROP    = "provisioning.errorFile";
    
    // File names in the configuration directory
    private final static String BOOKMARKS_XML_FILE = "bookmarks.xml";
    private final static String PLATFORM_XML_FILE  = "platform.xml";

    // Property keys
    public static String KEY_ISLOCAL         = "isLocal";
    public static String KEY_SERVER_URL      = "server.url";
    

    // Member variables -------------------------------------------
    private String configFileLoc  = null;
    private boolean doRestart     = false;
    private boolean showUI        = false;
    private boolean useStandalone = false;
    private String errorFileLoc   = null;
    private String message        = null;
    private Status status         = null;
    private boolean siteAuthEnabled = false;
    /**
     * Holds the key text "wct.provisioning".
     */
    private static String KEY_ISPROVISIONING = "wct.provisioning";
    

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        // Give other classes access to the bundle context
        bundleContext = context;
        
        // Determine the location of the provisioning configuration file and initialize the
        // message status object
        // First, get our start up options
        useStandalone = Boolean.getBoolean(USE_STANDALONE_PROP);
        doRestart     = Boolean.getBoolean(DO_RESTART_PROP);
        showUI        = Boolean.getBoolean(SHOW_UI_PROP);
        configFileLoc = System.getProperty(CONFIG_FILE_LOC_PROP);
        errorFileLoc  = System.getProperty(ERROR_FILE_LOC_PROP);
        
        if (configFileLoc == null)
        {
            // The application is using the default location for the properties file
            String pluginDir = ProvisioningUtils.getPluginDirectory(context.getBundle().getLocation());
            // For example, a plugin directory of /opt/app/plugins/x gives
            // /opt/app/plugins/x/install.properties. On an OS that is neither Windows nor Linux,
            // getPluginDirectory returns null and String.valueOf turns the path into
            // "null/install.properties".
            configFileLoc = new StringBuffer(String.valueOf(pluginDir)).append(File.separator).append(CONFIG_FILE).toString();
        }

        
        message = MessageFormat.format(Messages.getString("PlatformProvisioning.ConfigFileLocation"), new String[] {configFileLoc});
        status = new org.eclipse.core.runtime.Status(IStatus.INFO, context.getBundle().getSymbolicName(), 0, message, null);
        Platform.getLog(context.getBundle()).log(status);
        

        // Does the .bak file exist?
        File backupFile = new File(new StringBuffer(configFileLoc).append(BACKUP_EXTENSION).toString());
        // A file named like the config file plus ".bak" stops provisioning entirely, before the
        // config file is even read.
        if (backupFile.exists())
        {
            message = Messages.getString("PlatformProvisioning.BackupDetected");
            status = new org.eclipse.core.runtime.Status(IStatus.INFO, context.getBundle().getSymbolicName(), 0, message, null);
            Platform.getLog(context.getBundle()).log(status);
            return;
        }

        // Read the install config file listing the sites and features to install
        try
        {
          // The stream is closed only on success. If load throws, the stream is left open and the
          // catch below reports it.
          InputStream input = new FileInputStream(configFileLoc);
          installProperties = new Properties();
          installProperties.load(input);
          input.close();
         
        } 
        catch (Throwable t)
        {
           // The message names only CONFIG_FILE, not the full configFileLoc path that failed.
           // Because the catch takes any Throwable, a malformed file is reported the same way as a
           // missing one.
           message = MessageFormat.format(Messages.getString("PlatformProvisioning.CannotLocateConfigFile"), new Object[] { CONFIG_FILE });
           status = new Status(IStatus.ERROR, context.getBundle().getSymbolicName(), 0, message, null);
                     
           Platform.getLog(context.getBundle()).log(status);
           
           return;
        }
        
        // Add the list of bookmarks to the bookmarks.xml file
        updateBookmarks();
    
        
        // Start the Provisioning Thread
        FeatureInstaller listener = new FeatureInstaller(this.getFeatureList(), configFileLoc, showUI, doRestart, useStandalone, errorFileLoc, siteAuthEnabled);
        // getFeatureList runs before the FeatureInstaller is built because it sets siteAuthEnabled
        // as a side effect. Moving it after that argument is read would pass a stale false.
        new Thread(listener).start();
       
    }
    
    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {
    }
    
    
    // private methods --------------------------------------------
    /*
     * Add all of the sites entered in the configuration file to the
     * bookmarks.xml file
     * 
     */
    private void updateBookmarks()
    {
        
        // The bookmarks file is written next to platform.xml in the current platform configuration
        // location.
        String configurationDir = ConfiguratorUtils.getCurrentPlatformConfiguration().getConfigurationLocation().getPath();

        
        // replaceFirst treats PLATFORM_XML_FILE as a regex, so its "." matches any character. It
        // replaces the first match anywhere in the path, not only the file name. If nothing
        // matches, the path is unchanged and platform.xml itself would be overwritten.
        File bookmarkFile = new File(configurationDir.replaceFirst(PLATFORM_XML_FILE, BOOKMARKS_XML_FILE));

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        
        try
        {
            // Opening the stream truncates any existing bookmarks file. The whole file is
            // regenerated from the install properties alone.
            fos = new FileOutputStream(bookmarkFile);
            osw = new OutputStreamWriter(fos, "UTF8");
            PrintWriter writer = new PrintWriter(osw);

            // Format the bookmarks file
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<bookmarks>");

            int indexCount = 1;

            String url = null;
            String name = null;
            
            // Sites are numbered from 1 and read in order until the first missing siteN.url. A
            // gap, such as site1 and site3 with no site2, drops every later site.
            while (installProperties != null)
            {
                // Retrieve each site from the install configuration file and add it
                // to the bookmark file
                url  = (String) installProperties.get("site" + indexCount + ".url");
                name = (String) installProperties.get("site" + indexCount + ".name");

                if (url == null)
                {
                    break;
                }

                // Write the bookmark
                writeBookmark("   ", url, name, writer);

                indexCount++;
            }
            writer.println("</bookmarks>");
            writer.flush();
            writer.close();
            
        }
        catch (IOException e)
        {
            message = Messages.getString("PlatformProvisioning.BookmarkUpdateFailure");
            status = new Status(IStatus.ERROR, bundleContext.getBundle().getSymbolicName(), 0, message, e);
            Platform.getLog(bundleContext.getBundle()).log(status);
        }
        finally
        {
            try
            {
                if (osw != null)
                {
                    osw.close();
                }
            }
            catch (IOException e2)
            {
                // do nothing
            }

            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (IOException e2)
            {
                // do nothing
            }

        }
    }
    
   
    /*
     * Create a bookmark in the bookmarks.xml file
     */
    private void writeBookmark(String indent, String url, String name, PrintWriter writer)
    {
        // An empty or missing name falls back to the URL, so every bookmark has a name.
        if (name == null || name.equals(""))
        {
            name = url;
        }
        name = escapeXml(name);
        url = escapeXml(url);

        // Any URL starting with "file" is marked local="true"; all others are marked
        // local="false". Names and URLs are written with XML escaping.
        if (url.startsWith("file"))
        {
            writer.print(indent + "<site" + " name=\"" + name + "\"" + " url=\""
                    + url + "\"" + " web=\"" + "false" + "\"" + " " 
                    + "selected" + "=\"" + "true" + "\"" + " " 
                    + "local" + "=\"" + "true" + "\"");
        }
        else
        {
            writer.print(indent + "<site" + " name=\"" + name + "\"" + " url=\""
                    + url + "\"" + " web=\"" + "false" + "\"" + " " 
                    + "selected" + "=\"" + "true" + "\"" + " " 
                    + "local" + "=\"" + "false" + "\"");
        }

        // Finish the bookmark
        writer.println("/>");
    }

    /*
     * Escape the characters that are not allowed as-is in an XML attribute value
     */
    private static String escapeXml(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Builds one OptionalFeature for each siteN.featureM.id, with both indexes starting at 1. It
     * also sets siteAuthEnabled if any site has both a username and a password. installProperties
     * must already be loaded, or this throws NullPointerException.
     */
    private Vector getFeatureList()
    {
        
        int siteIndex = 1;
        int featureIndex = 1;
        Vector featureList = new Vector();
        
        // Temporarily holds the properties so that we can create the OptionalFeature object
        String siteUrl      = null;
        String siteName     = null;
        String featureId    = null;
        String version      = null;
        String username     = null;
        String password     = null;
        
        while (true)
        {
           // Retrieve each site from the install configuration file
           siteUrl      = (String) installProperties.get("site" + siteIndex + ".url");
           siteName     = (String) installProperties.get("site" + siteIndex + ".name");
           username     = (String) installProperties.get("site" + siteIndex + ".username");
           password     = (String) installProperties.get("site" + siteIndex + ".password");
           
           // This is checked before the siteUrl null test, so credentials on the first numbered
           // site that has no URL still enable site authentication.
           if ( (username != null) && (password != null) )
           {
               siteAuthEnabled = true;
           }
           
           if (siteUrl == null)
           {
               break;
           }
           
           featureIndex = 1;
           // Get all of the features to install for the current site
           while (true)
           {
              featureId = (String) installProperties.get("site" + siteIndex + ".feature" + featureIndex + ".id");
              version   = (String) installProperties.get("site" + siteIndex + ".feature" + featureIndex + ".version");
              
              // Numbering stops at the first missing feature id. A site with no feature1 adds
              // nothing, and the loop moves on to the next site.
              if (featureId == null)
              {
                  siteIndex++;
                  break;
              }
              
              // Add the OptionalFeature to the featureList
              featureList.add(new OptionalFeature(featureId, siteName, siteUrl, version, username, password));
              featureIndex++;
           }
        }
        
        
        return featureList;
    }


    /**
     * @return Returns the bundleContext.
     */
    public static BundleContext getBundleContext()
    {
        return bundleContext;
    }


    /**
     * @return Returns the installProperties.
     */
    public static Properties getInstallProperties()
    {
        return installProperties;
    }
}
