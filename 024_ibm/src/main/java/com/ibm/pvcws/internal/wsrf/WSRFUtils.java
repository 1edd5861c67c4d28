package com.ibm.pvcws.internal.wsrf;

import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.MarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.SpecialElement;

import java.util.Hashtable;

import org.osgi.framework.ServiceReference;

public class WSRFUtils {
    /**
     * Returns a Special Element based on the given ClientAttribute.
     * @param clientAttribute  the ClientAttribute of the special element in the 
     * wsdl
     * @return the SpecialElement object referred to by the ClientAttribute  
     */
    public static SpecialElement fixInSpecialElement(String clientAttribute){
        // All lookups here depend on UtilsSOAP having been initialised and on the current thread's
        // REQUEST_URI resolving to a service; otherwise a NullPointerException is thrown rather
        // than null returned.
        UtilsSOAP utils = UtilsSOAP.getInstance();
        ServiceReference serviceReference = utils.getServRefForWebservice();
        // Inbound and outbound special elements are stored under separate keys that differ only in
        // the _IN/_OUT suffix.
        Object obj = serviceReference.getProperty("SPECIAL_ELEMENT_" + clientAttribute + "_IN");
        if(obj == null) return null;
        try{
            // A property of any other type is treated as absent.
            if(!(obj instanceof SpecialElement)) return null;
            SpecialElement specialElement = (SpecialElement) obj;
            return specialElement;
        }catch (Exception e){
            return null;
        }
    }
    
    /**
     * Returns a Special Element based on the given ClientAttribute.
     * @param clientAttribute  the ClientAttribute of the special element in the 
     * wsdl
     * @return the SpecialElement object referred to by the ClientAttribute  
     */
    public static SpecialElement fixOutSpecialElement(String clientAttribute){
        UtilsSOAP utils = UtilsSOAP.getInstance();
        ServiceReference serviceReference = utils.getServRefForWebservice();
        Object obj = serviceReference.getProperty("SPECIAL_ELEMENT_" + clientAttribute + "_OUT");
        if(obj == null) return null;
        try{
            if(!(obj instanceof SpecialElement)) return null;
            SpecialElement specialElement = (SpecialElement) obj;
            return specialElement;
        }catch (Exception e){
            return null;
        }
    }    
    
    /**
     * Returns a MarshalFactory to be used with a DecodeOperation.    
     * @param classLoader  the classloader for the application 	
	 * @param clientAttribute  the ClientAttribute of the operation in the wsdl 	 
	 * @return the MarshalFactory corresponding to the ClientAttribute     
     * 
     */
    public static MarshalFactory fixMarshalFactoryforDecodeOperation (ClassLoader classLoader, String clientAttribute){
        UtilsSOAP utils = UtilsSOAP.getInstance();
        ServiceReference serviceReference = utils.getServRefForWebservice();
        // The type map stored at deployment must be a Hashtable keyed by QName; anything else
        // yields no factory.
        Object obj = serviceReference.getProperty("TYPEMAP_" + clientAttribute + "_IN");
        if(obj == null) return null;
        try{
            if(!(obj instanceof Hashtable)) return null;
            Hashtable typeMap = (Hashtable) obj;
            // No parent port is passed; a construction failure such as a missing field is reported
            // as null.
            return new com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory(classLoader, null, typeMap);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns a MarshalFactory to be used with a EncodeOperation.  
	 * @param classLoader  the classloader for the application
	 * @param clientAttribute  the ClientAttribute of the operation in the wsdl 
	 * @return the MarshalFactory that would handle the operation given by the ClientAttribute  
     */
    public static MarshalFactory fixMarshalFactoryforEncodeOperation (ClassLoader classLoader, String clientAttribute){
        UtilsSOAP utils = UtilsSOAP.getInstance();
        ServiceReference serviceReference = utils.getServRefForWebservice();
        Object obj = serviceReference.getProperty("TYPEMAP_" + clientAttribute + "_OUT");
        if(obj == null) return null;
        try{
			// Throw exception if the obj is anything other than a HashTable
			if(!(obj instanceof Hashtable)) throw new Exception("Type Map has to be provided as an Hashtable");
            Hashtable typeMap = (Hashtable) obj;
            return new com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory(classLoader, null, typeMap);
            
        }catch (Exception e){
            return null;
        }
    }
}
