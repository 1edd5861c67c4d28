package com.ibm.pvc.samples.orderentry.service.impl;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeQueueManagerConfigure;
import com.ibm.mqe.adapters.MQeDiskFieldsAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * Provides the MQ (Message Queueing) Environment (MQe) queue manager.
 * Uses the default queue manager if one is running; otherwise starts the
 * queue manager named in the MQeQM.ini file, or creates and configures a new
 * one and records its startup parameters in the MQeQM.ini file.
 **/
public class MQeQM {

	// the name of the INI file
	private static final String INI_FILE = "MQeQM.ini";

	/**
	 * Both directories sit below the platform location; the queue store for a new manager lives
	 * under <registry>/<qmName>/QueueStore.
	 */
	private static final String REGISTRY_DIR = "MQeRegistry";
	
	private static final String QUEUE_STORE_DIR = "QueueStore";

	// Queue Manager name prefix
	private static final String MQeM_PREFIX = "MQeQM";

	// registry directory below the platform location
	private static final IPath registryLocation = Platform.getLocation().append(REGISTRY_DIR);

	//fully specified path to the INI file: <platform location>/MQeRegistry/MQeQM.ini
	private static final String iniFilePath =
		registryLocation.append(INI_FILE).toOSString();

	// MQe QueueManager.
	private MQeQueueManager  queueManager = null; 
	
	/**
	 * There are three outcomes: reuse the running default manager, start the manager named in an
	 * existing INI file, or define a new one and then write the INI file. Any failure is only
	 * printed, leaving queueManager null.
	 */
	public MQeQM() {
		log("MQeQM.ini file: " + iniFilePath);
		log("MQe Registry location: " + registryLocation.toOSString());
		queueManager = MQeQueueManager.getDefaultQueueManager();
		if (queueManager == null) {
			File iniFile = new File(iniFilePath);
			boolean iniFileExists = iniFile.exists();
			// the INI file exists
			if(iniFileExists){
				log("MQeQM.ini file: " + iniFilePath + " exists");
				// read in the content of the INI file
				try{
					MQeFields initFields = loadConfigFile(iniFilePath);
					
					// get the Queue  Manger name
					
					MQeFields qmFields =  initFields.getFields("QueueManager");
					String qmName = qmFields.getAscii("Name");
			        log("MQe Queue Manager name from INI file: " + qmName);
			        
			        //get registry location from the INI file
			        MQeFields regInitFields = initFields.getFields("Registry");			
			        String regDirName = regInitFields.getAscii("DirName");
			        log("MQe Registry location from INI file: " + regDirName);
			        
			        //start the Queue Manager
					queueManager = new MQeQueueManager(qmName, registryLocation.toOSString());
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
			// the INI file does NOT exist, so create a new Queue Manager	
			}else{
				log("MQeQM.ini file: " + iniFilePath + " does not exist");
				log("Creating MQe QM ...");
				
				// The time in milliseconds makes the name unique per creation, for example
				// "MQeQM_1700000000000".
				String qmName  = MQeM_PREFIX + "_" +  String.valueOf(System.currentTimeMillis());
				log("MQe Queue Manager name: " + qmName);
				
				// holds the queue manager fields
				MQeFields initFields = null;
				// holds the registry fields
				MQeFields regInitFields = null;
				// holds the queue manager and registry sections
				MQeFields qmInitFields = null;
				
		    	// create a MQeQueueManager with persistent queue store
				// here are the steps to configure a queue manager from scratch
				// 0. set up the initial fields 
				//    - registry location
				//    - registry type
				//    - queue manager name
				//
				// 1. create the queue manager by invoking the defineQueueManager method
				//
				// 2. optional: create the admin queue by invoking the defineDefaultAdminQueue method 
				//
				// 3. optional: create the admin reply queue by invoking the defineDefaultAdminReplyQueue method
				//
				// 4. optional: create the deadletter queue by invoking the defineDefaultDeadLetterQueue method
				//
				// 5. optional: create the system queue by invoking the defineDefaultSystemQueue method
				//
				// 6. close the configurator
				//	
		    	// ---0.  set up the initialization fields 
				try {
					initFields = new MQeFields();
			
					initFields.putAscii("Name", qmName);
					
					regInitFields = new MQeFields();
			
					regInitFields.putAscii("Adapter",MQeDiskFieldsAdapter.class.getName()); 
					regInitFields.putAscii("DirName",registryLocation.toOSString());    
					
			    // 1. create the queue manager by invoking the defineQueueManager method
				// creates a configuration for a queue manager specified in the fields.
				   qmInitFields = new MQeFields();
				   qmInitFields.putFields("QueueManager", initFields);
				   qmInitFields.putFields("Registry", regInitFields);
				// set up configurator with a disk queue store
				String storeName = registryLocation.append(qmName).append(QUEUE_STORE_DIR).toString();
					
				// The queue store uses the disk adapter, and its location follows the adapter
				// class name after the colon.
				MQeQueueManagerConfigure configurator  = new MQeQueueManagerConfigure(qmInitFields, "com.ibm.mqe.adapters.MQeDiskFieldsAdapter:" + storeName);
				configurator.defineQueueManager();
					
				// 2. optional: create the admin queue by invoking the defineDefaultAdminQueue method
				// defines a default Admin queue for the queue manager. 
		           configurator.defineDefaultAdminQueue();

		        // 3. optional: create the admin reply queue by invoking the defineDefaultAdminReplyQueue method
				// defines a default Admin Reply queue for the queue manager. 
				    configurator.defineDefaultAdminReplyQueue();
					
			    // 4. optional: create the deadletter queue by invoking the defineDefaultDeadLetterQueue method
				// defines a default dead letter queue for the queue manager. 
				      configurator.defineDefaultDeadLetterQueue();
						
					// 5. optional: create the system queue by invoking the defineDefaultSystemQueue method
					// defines a default system queue for the queue manager. 
				      configurator.defineDefaultSystemQueue();
						
					// 6. close the configurator
				      configurator.close();
					
					// start the queue manager that was just defined
				    queueManager = new MQeQueueManager(qmName, registryLocation.toOSString());
						
					}
				catch (IllegalStateException e)	{
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Write the Queue Manager startup parameters in the MQeQM.ini file
				// when a Queue Manager is created successfully
				if(queueManager != null){
					try{
						// The INI file is written only after the new manager has started, so the
						// next start takes the INI branch and reopens this same manager.
						saveConfigFile(iniFilePath, qmInitFields);
											
					}catch(Exception e){
						e.printStackTrace();
					}
				}						
			}
		}
	}
	
	public static String getRegistryLocation(){
		return registryLocation.toOSString();
	}
	
	public static String getIniFilePath(){
		return iniFilePath;
	}

	
	/**
	 * Returns the queueManager.
	 * @return MQeQueueManager
	 */
	public MQeQueueManager getQueueManager() {
		return queueManager;
	}
    
	/*
	 * Reads, and loads a Queue Manager configuration file (.ini)
	 * 
	 * @param iniPath
	 *            - Full path to the INI file
	 * @return MQeFields - MQeFields read from the file
	 */
	public MQeFields loadConfigFile(String iniPath) throws Exception {
		MQeFields readMQeFields = null;
		File file = new File(iniPath);
		// The whole file is read into one buffer sized from its length.
		byte data[] = new byte[(int) file.length()];
		
		FileInputStream fis;
		
		fis = new FileInputStream(file);
		fis.read(data);
		fis.close();
		
		StringBuffer sb = new StringBuffer(MQe.byteToAscii(data));		
		
		// fix up LFs to be CRLFs
		char oldChar = 0;
		char newChar = 0;
		// Bare LF line ends become CRLF, for example "a\nb" becomes "a\r\nb". The inserted '\r' is
		// stepped over, and newChar keeps '\n' so a following line is judged correctly.
		for (int i = 0; i < sb.length(); i++) {
			oldChar = newChar;
			newChar = sb.charAt(i);
			if (newChar == '\n' && oldChar != '\r') {
				sb.insert(i, '\r');
				i++;
			}
		}		
		// The templates must match those in saveConfigFile ("[#0]" for sections, "(#0)#1=#2" for
		// entries). The extra "\r\n" ends the last line when the file has no trailing newline.
		readMQeFields = MQeFields.restoreFromString("\r\n", "[#0]", "(#0)#1=#2", sb.toString() + "\r\n");
		return readMQeFields;
		
	}

	/**
	 * save Queue Manager's initial configuration values to the INI file
	 * @param iniPath Full path to the INI file.
	 * @param fields MQeFields to write to Queue Manager's INI file
	 * @throws Exception
	 * @throws IOException Tried to access directory where file was missing or could not be accessed.
	 */
	private void saveConfigFile(String iniPath,MQeFields fields) throws Exception, IOException {
		// A null path or null fields writes nothing and leaves any existing file in place.
		if (iniPath == null || fields == null)  return;
	
		File pfile = new File(iniPath);
		pfile.delete();
		
		FileOutputStream fos = new FileOutputStream(pfile);		
		
		StringBuffer sb = new StringBuffer();
		String temp = "\r\n";
		char commentStart = '*';
	
		// The first line starts with '*', marking it as a comment rather than a section or entry.
		String fileSavedLine = commentStart + " File Saved at: " + (new Date()).toString() + temp + temp;
	
		sb.append(fileSavedLine);
		
		// Each top-level field is written as one "[name]" section, and its subfields are written
		// in the same entry format that loadConfigFile restores.
		Enumeration fenum = fields.fields();
		while ( fenum.hasMoreElements() ) {
			String fieldName = (String)fenum.nextElement(); //get field name
			sb.append("[");
			sb.append(fieldName);
			sb.append("]");
			sb.append(temp);
	
			// dump out each field name with keys and values
			sb.append(fields.getFields(fieldName).dumpToString("(#0)#1=#2"));

			//add \r\n after each section
			sb.append(temp);
		}
		//write to the file
		fos.write(MQe.asciiToByte(sb.toString()));
		fos.close();

	}
	
	/**
	 * Logs a message.
	 * 
	 * @param msg
	 *            Message string to be logged.
	 */
	protected void log(String msg) {
		System.out.println((new Date()).toString() + ": " + msg);
	}
	
}
