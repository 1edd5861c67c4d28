/*
 * Maps a complex type's ordered parts onto a handle class built by ClassMaker. The constructor
 * gives ClassMaker the parts' local names, and the creation and member methods then delegate to
 * it, addressing each member by rank, its index in the parts array. Checked reflection exceptions
 * from ClassMaker are rethrown wrapped in RuntimeException. Only the three-argument constructor
 * sets parts and classMaker, so the instance methods need it to have run. Static helpers turn
 * float and double values or arrays into strings and back, chosen by the XSD type QName.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.internal.bytecode.ClassMaker;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Marshaller for complex and/or compound datatypes, backed by a handle class
 * whose members correspond to the parts of the type.
 */
public class DefaultMarshaller implements ComplexMarshal
{
	/** local cache of parts **/
	private QPart[] parts = null;
	/** initialized if we are operating against a complexType */
	private ClassMaker classMaker = null;	
	
	/**
	 * Types are matched with equals, so array types must arrive with the exact local parts
	 * "float[]" or "double[]".
	 */
	private static QName XSD_FLOAT        = new QName("http://www.w3.org/2001/XMLSchema", "float");
	private static QName XSD_DOUBLE       = new QName("http://www.w3.org/2001/XMLSchema", "double");
	private static QName XSD_FLOAT_ARRAY  = new QName("http://www.w3.org/2001/XMLSchema", "float[]");
	private static QName XSD_DOUBLE_ARRAY = new QName("http://www.w3.org/2001/XMLSchema", "double[]");	


	/**
	 * default constructor
	 */
	public DefaultMarshaller()
	{
	}

	/////////////////////////////////////////////////////////////////
	///////////         object construction               //////////
	/////////////////////////////////////////////////////////////////
	
	public DefaultMarshaller(Class handleType, QName type, QPart[] parts) throws NoSuchFieldException
	{
		Tracer.log(4, "DefaultMarshaller:Instantiating DefaultMarshaller for " +handleType.getName());

		//Set up our classMaker with the local names of the parts
		String[] names = new String[parts.length];
		// names[i] is the local part of parts[i], so ClassMaker's member rank i lines up with
		// parts[i]; for example, parts {ns}x and {ns}y give names x and y.
		for (int i=0;i<names.length;i++)
		{
			names[i] = parts[i].name.getLocalPart();
		} 
		this.parts = parts;
		classMaker = new ClassMaker(handleType, names);	
	}	
	
	/////////////////////////////////////////////////////////////////
	///////////         instance creation                 //////////
	/////////////////////////////////////////////////////////////////	

	public Object newArray(int size)
	{
		try
		{
			return classMaker.newArray(size);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(InstantiationException e)
		{
			throw new RuntimeException(e);
		}
	}

	public Object newArray(Vector array)
	{
		// Taking the array from classMaker gives it the handle's element type; because its length
		// equals the Vector's size, toArray fills and returns this same array rather than a plain
		// Object[].
		Object[] nativeArray = (Object[])newArray(array.size());
		return array.toArray(nativeArray);
	}
	
	public Object newHandle()
	{
		try
		{
			return classMaker.getInstance();
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(InstantiationException e)
		{
			throw new RuntimeException(e);
		}
	}

 	public Object newInstance(Object handle)
	{
		// A non-array handle is already an instance and is returned as is; an array is treated as
		// member values for building one through ClassMaker.
		if (!handle.getClass().isArray())
			return handle;
					
		try
		{
			return classMaker.getInstance((Object[])handle);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(InstantiationException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
		catch(NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/////////////////////////////////////////////////////////////////
	///////////         member access                     //////////
	/////////////////////////////////////////////////////////////////	

	public void setMember(Object handle, int rank, Object value)
	{
		try
		{
			classMaker.setMember(rank, handle, value);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public Object getMember(Object handle, int rank)
	{
		Object	object = null;

		try
		{
			return classMaker.getMember(rank, handle);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * returns the number of defined members
	 */
	public int getMemberCount()
	{
		return parts.length;
	}	
	
	
 	public QPart getPart(int indice)
	{
 		// An out-of-range index yields null rather than an exception.
 		if ( indice >= 0 && indice < parts.length)
 			return parts[indice];
		return null;
	}	
	
 	
 	////////////////////////////////////////////////////////////////////////////////
 	//////////// Marshal / demarshal functions for float/double types  ////////////
 	////////////////////////////////////////////////////////////////////////////////
 	public static Object floatMarshal(Object handle, QName type)
	{
		// A scalar becomes its toString text, e.g. Float 1.5 gives "1.5"; types matching none of
		// the four QNames are returned unchanged.
		if (type.equals(XSD_FLOAT) || type.equals(XSD_DOUBLE))
			return  handle.toString();
     else if (type.equals(XSD_FLOAT_ARRAY) || type.equals(XSD_DOUBLE_ARRAY))
    {
      Object[] src = (Object[])handle;
      String[] marshalled = new String[src.length];
      // Arrays are converted element by element into a new String array of the same length.
      for ( int i = 0; i < src.length ; i++)
      			marshalled[i] = src[i].toString();
      return marshalled;
    }
 		   
		return handle;
	}

 	public static Object floatDeMarshal(Object handle, QName type)
	{
		
		// Values that are neither String nor String[] are taken as already demarshalled and pass
		// through unchanged.
		if (!(handle instanceof String) && !(handle instanceof String[]))
     return handle;  
		 
     // Text is parsed through the Float and Double String constructors, which throw
     // NumberFormatException on malformed input; e.g. "2.5" with XSD_DOUBLE gives Double 2.5.
     if (type.equals(XSD_FLOAT))
			return new Float((String)handle);
		else if (type.equals(XSD_DOUBLE))
			return new Double((String)handle);   
     else if (type.equals(XSD_FLOAT_ARRAY))
     {
       String[] marshalled = (String[])handle;
       Float[] result = new Float[marshalled.length];
       for ( int i = 0; i < marshalled.length ; i++)
       			result[i] = new Float(marshalled[i]);
       return result;
     }
     else if (type.equals(XSD_DOUBLE_ARRAY))
     {
       String[] marshalled = (String[])handle;
       Double[] result = new Double[marshalled.length];
       for ( int i = 0; i < marshalled.length ; i++)
       			result[i] = new Double(marshalled[i]);
       return result;
     }
    // Strings under any other type are returned as they came.
    return handle;
	}

}
