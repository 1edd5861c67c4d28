package com.ibm.pvcws.internal.proxy;

import com.ibm.pvcws.gleaner.WSDLGleaner;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.virtualbundle.Activator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.xml.sax.SAXException;

/**
 * Builds an OSGi bundle jar in memory from a WSDL: generated classes, the WSDL bytes, serialized
 * properties, the activator class and a manifest, in that order, with the manifest written last.
 */
public class WSDLToBundle extends WSDLToByteCode {

	// Flag used to decide whether bean classes are generated
	private boolean generateClasses = false;

	// output stream used to write the Bundle zip file. This stream collects the
	// jar
	// file and adds MANIFEST.MF and the wsdl file into it.
	private StoringZipOutput zos;

	// used to keep a record of the packages that the virtual bundle has to
	// import
	private Vector importPackages = new Vector();

	// used to keep a list of the packages whose generated classes were stored
	// in the bundle so that the MANIFEST.MF can export them.
	private Vector exportPackages = new Vector();

	private PackageAdmin pAdmin;

	// location of the client bundle being built ("ws:" and the WSDL URI); its own exports are not imported
	private String location;

	/**
	 * Converted once to a jar entry path such as "a/b/Activator.class" so the class can be both
	 * read as a resource and stored under the same name.
	 */
	private static String activatorPath = Activator.class.getName();
	static {
		activatorPath = activatorPath.replace('.', '/');
		activatorPath += ".class";
	}

	private String bundleSymbolicName = null;
	
	/**
	 * Each package is either stored and exported, or added to the import list; once a package is
	 * on the import list, later classes from it are never stored.
	 */
	void newClass(String packageName, String name, byte[] bc) {

		if (importPackages.contains(packageName)) {
			// The package is already imported, nothing more to do.
			return;
		}

		// if external bundle exists do not generate the
		// implementation but just return from this.
		if (bundleSymbolicName != null)
			return;

		boolean imported = false;

		// A package already exported by another bundle in the framework is imported rather than
		// duplicated in this bundle.
		ExportedPackage[] exported = (pAdmin != null) ? pAdmin.getExportedPackages(packageName) : null;
		for (int i = 0; (exported != null) && (i < exported.length); i++) {
			if (!location.equals(exported[i].getExportingBundle().getLocation()))
				imported = true;
		}

		// if we were asked to generate all classes, then assume we do not
		// import java.* packages
		// else we do not export any class.

		if ((generateClasses && !imported && !packageName.startsWith("java."))
				|| (packageName.equals("org.apache.xml.xml_soap"))) {
			try {
				zos.store(name.replace('.', '/') + ".class", bc);
				if (!exportPackages.contains(packageName)) {
					exportPackages.add(packageName);
				}
			} catch (IOException ie) {
				// A failed store is only printed; the package is then not exported and the bundle
				// is built without that class.
				ie.printStackTrace();
			}
		} else {
			importPackages.add(packageName);
		}
	}

	/**
	 * The genclass argument can be overridden to true by a "genclass" property of "true"; that key
	 * is removed from props before they are serialized into the bundle.
	 */
	public byte[] generateBundle(String wsdluri, Dictionary props, boolean genclass, PackageAdmin pAdmin) throws IOException,
			SAXException

	{
		Tracer.log(4, "WSDLToBundle:In generateBundle() generating virtual bundle " + wsdluri);
		generateClasses = genclass;
		this.pAdmin = pAdmin;
		location = "ws:" + wsdluri;
		// properties give information if user has asked to export service
		// interface classes
		// for reuse.

		if (props != null) {
			if (props.get("genclass") != null) {
				if (props.get("genclass").equals("true"))
					generateClasses = true;
				props.remove("genclass");
			}
			if (props.get("bundle-symbolic-name") != null){
				bundleSymbolicName = (String) props.get("bundle-symbolic-name");
			}
		}

		byte[] buffer = new byte[1024];
		int n;

		// The whole WSDL is read into memory once so the same bytes can be both parsed and stored
		// in the bundle.
		InputStream wsdlStream = (new URL(wsdluri)).openStream();

		ByteArrayOutputStream stmp = new ByteArrayOutputStream();
		while ((n = wsdlStream.read(buffer)) > 0) {
			stmp.write(buffer, 0, n);
		}
		byte[] wsdlbytes = stmp.toByteArray();
		gleaner = new WSDLGleaner();
		gleaner.glean(new ByteArrayInputStream(wsdlbytes));

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		zos = new StoringZipOutput(bout);

		// Must run after the zip stream exists and before the manifest is built, because newClass
		// fills the zip and the import and export lists.
		generateByteCode();

		StringBuffer imports = new StringBuffer();
		imports.append("org.osgi.framework, "
					+ "com.ibm.pvcws.internal.wsdl, "
					+ "com.ibm.pvcws.internal.proxy, "
					+ "com.ibm.pvcws.proxy, "
					+ "com.ibm.pvcws.service, "
					+ "com.ibm.pvcws.gleaner, "
					+ "com.ibm.pvcws.osgi.proxy, "
					+ "com.ibm.pvcws.proxy.wsj2me, "
					+ "com.ibm.pvcws.internal.trace," 
					+ "com.ibm.pvcws.wsdlgleaner"		
		);

		Enumeration pkgs = importPackages.elements();
		while (pkgs.hasMoreElements()) {
			// Import all the packages referred by the classes
			String pkgName = (String) pkgs.nextElement();
			// java.* packages come from the boot class path and are left out of Import-Package.
			if(!pkgName.startsWith("java.")){
			  imports.append(",\n "+pkgName);
			}
		}

		StringBuffer exports = new StringBuffer();
		pkgs = exportPackages.elements();
		while (pkgs.hasMoreElements()) {
			String pkgName = (String) pkgs.nextElement();
			// Separators go only between names, e.g. "a,\n b"; the leading space marks a manifest
			// continuation line.
			if (exports.length() > 0)
				exports.append(",\n ");
			exports.append(pkgName);
		}

		// write out the serialized properties.
		if (props != null) {
			ByteArrayOutputStream bbout = new ByteArrayOutputStream();

			ObjectOutputStream oos = new ObjectOutputStream(bbout);
			oos.writeObject(props);
			oos.close();

			byte[] propbytes = bbout.toByteArray();
			zos.store("wsdl-props", propbytes);
			bbout.close();
			bbout = null;
		}

		zos.store("wsdl", wsdlbytes);

		ByteArrayOutputStream abaos = new ByteArrayOutputStream();

		InputStream abais = WSDLToBundle.class.getResourceAsStream("/" + activatorPath);
		while ((n = abais.read(buffer)) > 0) {
			abaos.write(buffer, 0, n);
		}
		zos.store(activatorPath, abaos.toByteArray());
		abaos.close();
		abaos = null;
		abais.close();
		abais = null;

		// The symbolic name is "VirtualBundle." followed by the raw WSDL URI; the two manifest
		// forms differ only by Require-Bundle.
		String entry="";


	   if(bundleSymbolicName != null ){

		 entry =
		    "Manifest-Version: 1.0\n" +
		    "Bundle-ManifestVersion: 2\n" +
		    "Bundle-Name: Virtual Bundle for " + wsdluri+ "\n" +
		    "Bundle-SymbolicName:  VirtualBundle." + wsdluri + "\n"+
		    "Bundle-Version: 1.0.0\n" +
		    "Bundle-Activator: " + Activator.class.getName() + "\n" +
		    "Import-Package: " +  imports.toString() + "\n" +
		    "WSDL-URL" + ": " +  wsdluri + "\n"+
		    "Require-Bundle: "+ bundleSymbolicName + "\n"+
		    "Bundle-ClassPath: .\n";
	   }
	   else{				
		   entry =
		    "Manifest-Version: 1.0\n" +
		    "Bundle-ManifestVersion: 2\n" +
		    "Bundle-Name: Virtual Bundle for " + wsdluri+ "\n" + 
		    "Bundle-SymbolicName:  VirtualBundle." + wsdluri + "\n"+
		    "Bundle-Version: 1.0.0\n" +
		    "Bundle-Activator: " + Activator.class.getName() + "\n" +
		    "Import-Package: " +  imports.toString() + "\n" +
		    "WSDL-URL" + ": " +  wsdluri + "\n"+
		    "Bundle-ClassPath: .\n";
		}
		if (exports.length() > 0)
			entry += "Export-Package: " + exports.toString() + "\n";

		zos.store("META-INF/MANIFEST.MF", entry.getBytes());
		// Finishing the zip before taking the bytes makes the returned array a complete archive.
		zos.finish();
		Tracer.log(4, "WSDLToBundle:Exiting generateBundle()for virtual bundle ");

		return bout.toByteArray();
	}
}
