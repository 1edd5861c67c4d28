/*
 * Command-line tool that turns Java interface names into WSDL files. main reads "-Intf name" pairs
 * and derives each output file name from the interface's simple name. For each pair it has an
 * instance load the interface by name, build a Port from it and render that Port as WSDL text,
 * which is written to the current directory. Any exception ends the run with a printed stack
 * trace.
 */
package com.ibm.pvcws.util.wsdl;

import com.ibm.pvcws.internal.marshal.InterfaceToPort;
import com.ibm.pvcws.internal.marshal.PortToWSDL;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsdl.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Generate a WSDL commensurate with a give intfcae.
 */

public class MakeWSDL {

	
	/**
	 * Keeps only the text after the last dot, so "a.b.Calc" becomes "Calc.wsdl"; a name with no
	 * dot is used whole.
	 */
	private static final String getWsdlName(String s){
		
		int i = s.lastIndexOf((int)'.');
		String t;
		if (i >= 0)
			{ t = s.substring(i+1); }
		else
			{ t = s; }
			
		return t + ".wsdl";
	}	

	public static void main(String [] args) {

		try {

		for(int cc = 0; cc < args.length; ++cc){
			// Trim and uppercase the user argument, and then figure out what it means
		
			if(!args[cc].trim().toUpperCase().equals("-INTF"))
			{
				System.out.println("Usage -Intf Interface");
				return;
			}

			// Steps past the flag to the interface name; the loop's own increment then moves to
			// the next flag.
			++cc;	

			String intf   = null;
			String wsdl   = null;
	
			intf = args[cc];
			wsdl = getWsdlName(intf);

			System.out.print("Generating: " + wsdl + "... ");
			
			MakeWSDL     gen     = new MakeWSDL(intf);
			String       gwsdl   = gen.make();

			(new File(wsdl)).delete();

			FileOutputStream   fos = new FileOutputStream(wsdl);
			fos.write(gwsdl.getBytes());
			fos.close();
			
			System.out.println("done");
		}
		}
		
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	MakeWSDL(String intfType){
		_interfaceName = intfType;
	}
	
	public String make()
	 throws  ClassNotFoundException, UnsupportedEncodingException, IOException
	 {
	 	Tracer.log(4,"MakeWSDL:In make() generating WSDL");

		// The interface must be loadable by Class.forName from this class's context, or
		// ClassNotFoundException reaches main.
		Port  port = InterfaceToPort.makePortWithFault("", Class.forName(_interfaceName), null);
		return PortToWSDL.generateWSDL(port, _url);
	 }
	 
	 public void setURL(String url){
	 	_url  = url;
	 }

	 private String  _interfaceName = null;
	 private String  _url = "HTTP://localhost";
}
