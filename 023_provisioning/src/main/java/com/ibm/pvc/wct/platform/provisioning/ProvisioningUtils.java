package com.ibm.pvc.wct.platform.provisioning;

import com.ibm.pvc.wct.platform.provisioning.msgs.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleContext;

/**
 * The context is copied from ProvisioningPlugin when this class is first initialised. If that
 * happens before start sets it, the field stays null.
 */
public class ProvisioningUtils
{
    private static BundleContext context = ProvisioningPlugin.getBundleContext();

    // Directory and file names of the shared application layout
    private static String APP_DIRECTORY   = "shared";
    private static String BASE_DIRECTORY  = "eclipse";
    private static String LINKS_DIRECTORY = "links";
    private static String LINKS_FILE      = "shared.link";
    
    
    // Find the directory where the provisioning plugin resides
    public static String getPluginDirectory(String pluginLocation)
    {
        // Only Windows (os.name containing "Windows") and exactly "Linux" are handled. Other
        // systems return null.
        String appDirName = null;
        
        // Figure out the operating system....
        if (System.getProperty("os.name").indexOf("Windows") != -1)
        {
            // Strip of the 'file:' and the trailing '/' (e.g. 'file:/C:/Program_Files/...../plugins/...')
            // Note that we capture the drive letter here...
            appDirName = pluginLocation.substring(pluginLocation.indexOf('/')+1, pluginLocation.length()-1) ;
        }
        else if (System.getProperty("os.name").equals("Linux"))
        {
            // Strip off the 'file:' and the trailing '/' (e.g. 'file:/opt/IBM/.../plugins')
            appDirName = pluginLocation.substring(pluginLocation.indexOf('/'), pluginLocation.length()-1) ;
        }
        
        return appDirName;
    }
    
    
    /**
     * Returns the directory where the shared application resides, as given
     * by the path entry of the links file.
     * 
     * @return String that represents the location of the shared application
     */
    public static String getSharedApplicationDirectory()
    {
        String appDirName = null;
        String location = null;
        Properties platformProperties = null;
        
        
        // Start from the platform install location
        Location sharedDirLoc = Platform.getInstallLocation();
        URL url = sharedDirLoc.getURL();
        
        // Determine if we are running on Linux or Windows
        if (System.getProperty("os.name").indexOf("Windows") != -1)
        {
            // Strip of the 'file:' and the trailing '/' (e.g. 'file:/C:/Program_Files/...../plugins/...')
            // Note that we capture the drive letter here...
            appDirName = url.getPath().substring(url.getPath().indexOf('/')+1, url.getPath().length()-1) ;
        }
        else if (System.getProperty("os.name").equals("Linux"))
        {
            // Strip off the 'file:' and the trailing '/' (e.g. 'file:/opt/IBM/.../plugins')
            appDirName = url.getPath().substring(url.getPath().indexOf('/'), url.getPath().length()-1) ;
        }
        
        try
        {
            // Load the links file
            location = appDirName + File.separator + LINKS_DIRECTORY;
            // On unsupported systems appDirName is null, so this opens "null/links/shared.link",
            // fails, and logs the error below.
            InputStream input = new FileInputStream(location + File.separator + LINKS_FILE);
            platformProperties = new Properties();
            platformProperties.load(input);
            input.close();
     
        } 
        catch (Throwable e)
        {
            // This logs through the static context, which throws NullPointerException if the
            // plugin has not started.
            String msg = Messages.getString("PlatformProvisioning.CannotLoadLinksFile");         
            Status status = new Status(IStatus.ERROR, context.getBundle().getSymbolicName(), 0, msg, e);         
            Platform.getLog(context.getBundle()).log(status);
        }

        // Get the path variable
        return platformProperties == null ? null : (String) platformProperties.get("path");
    }
    
}
