/*
 * Encodes outgoing values into an Elem tree and decodes incoming Elem trees back into Java values
 * for one operation, by overriding OperationImpl's encodeElement and decodeElement. SpecialElement
 * wrappers map an ordered array of parts to and from an Object array. Simple content goes to the
 * superclass, with float and double converted to strings before encoding and from strings after
 * decoding. Complex types are walked member by member through a Marshal from the MarshalFactory,
 * and types whose marshaller is nullMarshal are treated as wrappers around a single part. Every
 * construction also resets the static Logger level.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.rpc.OperationImpl;
import com.ibm.pvcws.proxy.WsosgiMessages;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailHandler;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

/**
 * Extension of XML RPC OperationImpl class to deal with arrays wrapped in an
 * element in the WSDL descriptor.
 * <p>
 * Map the decode and encode methods overridden in the superclass -- coded there
 * to handle arrays of objects @see
 * com.ibm.pvcws.jaxrpc.rpc.OperationImpl#decodeElement(javax.microedition.xml.rpc.Element,
 *      com.ibm.pvcws.jaxrpc.msg.Elem) com.ibm.pvcws.jaxrpc.rpc.OperationImpl#decodeElement
 *      @see
 *      com.ibm.pvcws.jaxrpc.rpc.OperationImpl#encodeElement(javax.microedition.xml.rpc.Element,
 *      java.lang.Object, com.ibm.pvcws.jaxrpc.msg.Elem)
 *      com.ibm.pvcws.jaxrpc.rpc.OperationImpl#encodeElement
 */
public class MarshalOperation extends OperationImpl {
  /**
   * Source of the marshallers and of the typeMap consulted for wrapper types during both encoding
   * and decoding.
   */
  MarshalFactory factory;

  /**
   * Implementation of a FaultDetailHandler given a Hashtable (from a
   * MarshalFactory instance).
   */
  public static class FaultHandler implements FaultDetailHandler {
    /**
     * Keyed by fault QName; a name with no entry makes handleFault return null.
     */
    Hashtable map;

    /**
     * Set up the handler with the table of Element representing faults.
     * 
     * @param map -
     *          a Hashtable mapping fault QNames to Elements
     */
    public FaultHandler(Hashtable map) {
      this.map = map;
    }

    /**
     * Print a diagnostic message, and find the Element.
     */
    public javax.microedition.xml.rpc.Element handleFault(QName name) throws IllegalArgumentException {
      // Prints a line to standard output for every fault, then returns whatever Element the map
      // holds for that name.
      System.out.println(WsosgiMessages.getString("MarshalOperation.Got_fault", new Object[] {
        name
      }));
      return (javax.microedition.xml.rpc.Element) map.get(name);
    }
  }

  /**
   * Constructor.
   * <p>
   * This class's JAXRPC methods deal with a description of the operation. This
   * description is automatically generated from a MarshalFactory.
   * 
   * @param name -
   *          QName of the operation, e.g., count, or add
   * @param input -
   *          Element description for operation input
   * @param output -
   *          Element description for operation output
   * @param factory -
   *          proxy representation of WSDL operation descriptor
   * 
   */
  MarshalOperation(QName name, Element input, Element output, MarshalFactory factory) {
    // The fault handler looks fault names up in the same typeMap that the factory holds.
    super(name, input, output, new FaultHandler(factory.typeMap));
    this.factory = factory;
    String logLevel = System.getProperty("com.ibm.pvcws.osgi.logLevel");

    // Level 3 is used when the property is absent or cannot be parsed. For example, "5" gives
    // level 5, while "abc" fails Byte.parseByte, is logged, and leaves 3. Because Logger.setLevel
    // is static, each new operation changes the level for every user of Logger.
    byte iLogLevel = 3;
    if (logLevel != null) try {
      iLogLevel = Byte.parseByte(logLevel);
    }
    catch (Exception e) {
      Logger.log((byte) 3, WsosgiMessages.getString("MarshalOperation.Invalid_logLevel_property",
        new String[] {
          logLevel
        }));
    }
    Logger.setLevel(iLogLevel);
  }

  /**
   * Convert input stream to SpecialElement or Java object. Could be a
   * specialElement, primitive, or class wrapper for
   * <xxx> <nil/> or value </xxx>
   * <p>
   * 
   * @see com.ibm.pvcws.jaxrpc.rpc.OperationImpl#decodeElement(javax.microedition.xml.rpc.Element,
   *      com.ibm.pvcws.jaxrpc.msg.Elem)
   */
  protected Object decodeElement(Element element, Elem object) throws IOException, JAXRPCException {
    // Reads the child named after the wrapper and decodes each part from it in order, so rc[i]
    // always corresponds to parts[i]. JSR172Proxy depends on this order when it applies resultPos
    // and outSigPos.
    if (element instanceof SpecialElement) {
      Elem elem = object.getChild(element.name);

      QPart[] parts = ((SpecialElement) element).parts;
      Object[] rc = new Object[parts.length];
      for (int i = 0; i < parts.length; i++) {
        rc[i] = decodeElement(parts[i], elem);
      }
      return rc;
    }
    // contentType values below 8 are decoded by the superclass. string2Float then expects float
    // and double values as String, or as String[] for arrays.
    if (element.contentType.value < 8) {
      Object o = super.decodeElement(element, object);
      QName qtype = ((QPart) element).qType;
      if (qtype.equals(PrimitiveSerializer.xsdFloat) || qtype.equals(PrimitiveSerializer.xsdDouble)) {
        o = string2Float(element, o);
      }

      return o;
    }
    // This child is used for the wrapper and single-value cases. Array items are instead read
    // straight from object's children.
    Elem elem = object.getChild(element.name);
    QPart qpart = (QPart) element;

    Marshal marshal = factory.getDeMarshaller(qpart.qType);

    // A type without a marshaller is an array wrapper holding a single part
    if (marshal == MarshalFactory.nullMarshal) {
      // The wrapper's entry in typeMap must hold exactly one part; any other count raises a
      // RuntimeException.
      QPart[] parts = (QPart[]) factory.typeMap.get(qpart.qType);
      if (parts.length != 1) throw new RuntimeException(WsosgiMessages.getString(
        "MarshalOperation.Array_wrapper_has", new Object[] {
          new Integer(parts.length),
          WsosgiMessages.getString("MarshalOperation.parts")
        }));
      // The single inner part is decoded from inside the wrapper child, so the wrapper itself adds
      // no level to the result.
      return decodeElement(parts[0], elem);
    }
    if (element.isArray) {
      // The array is sized from the parent first and then filled by scanning the parent's
      // children, skipping those that isArrayElement rejects. Both nil and non-nil children
      // advance i, so slots follow document order.
      Object[] a = (Object[]) marshal.newArray(getArraySize(object, element.name));

      int i = 0;
      for (Enumeration e = object.getChildren(); e.hasMoreElements();) {
        Elem child = (Elem) e.nextElement();

        if (!isArrayElement(child, element.name)) continue;

        // An xsi:nil child becomes a null slot, but only after checkNillable accepts the element.
        if (child.getAttribute(XSI_NIL) != null) {
          checkNillable(element);
          a[i++] = null;
          continue;
        }
        a[i++] = decodeComplexType(element, child, marshal);
      }
      return a;
    }
    return decodeComplexType(element, elem, marshal);
  }

  /**
   * Produces three shapes. Nillable arrays become boxed Double[] or Float[], non-nillable arrays
   * become primitive double[] or float[], and scalars become a boxed Double or Float. For example,
   * a nillable double array {"1.5","2"} becomes Double[]{1.5, 2.0}.
   */
  private Object string2Float(Element element, Object o) {
    QName qtype = ((QPart) element).qType;

    boolean isDouble = qtype.equals(PrimitiveSerializer.xsdDouble);
    if (element.isArray) {
      String[] strs = (String[]) o;

      if (element.isNillable) {
        Object[] vals;

        vals = isDouble ? (Object[]) new Double[strs.length]
            : (Object[]) new Float[strs.length];
        for (int i = 0; i < vals.length; i++)
          vals[i] = isDouble ? (Object) new Double(strs[i]) : new Float(strs[i]);
        o = vals;
      }
      else if (isDouble) {
        double[] vals;
        vals = new double[strs.length];
        for (int i = 0; i < vals.length; i++)
          vals[i] = Double.parseDouble(strs[i]);
        o = vals;
      }
      else {
        float[] vals;
        vals = new float[strs.length];
        for (int i = 0; i < vals.length; i++)
          vals[i] = Float.parseFloat(strs[i]);
        o = vals;
      }
    }
    else {
      o = isDouble ? (Object) new Double((String) o) : new Float((String) o);
    }
    return o;
  }

  /**
   * For a SpecialElement, each part is decoded from child into an Object[]. Otherwise a fresh
   * instance comes from the marshaller, and member i is set from decoding part i within child, so
   * member order is the Marshal's part order.
   */
  private Object decodeComplexType(Element element, Elem child, Marshal marshal) throws JAXRPCException, IOException {
    Object o;
    if (element instanceof SpecialElement) {
      SpecialElement se = (SpecialElement) element;
      Object[] objs = new Object[se.parts.length];
      o = objs;
      for (int i = 0; i < se.parts.length; i++) {
        objs[i] = decodeElement(se.parts[i], child);
      }
      return o;
    }

    o = marshal.newInstance();
    int memcount = marshal.getMemberCount();
    for (int i = 0; i < memcount; i++) {
      marshal.setMember(o, i, decodeElement(marshal.getPart(i), child));
    }
    return o;
  }

  /**
   * Transform inParams, described by element, into an XML representation
   * added to the parent Elem.
   */
  protected void encodeElement(Element element, Object inParams, Elem marshal) throws IOException, JAXRPCException {

    // inParams must be an Object[] with at least se.parts.length entries. args[i] is encoded
    // against parts[i] inside one new child named after the wrapper.
    if (element instanceof SpecialElement) {
      Elem elem = new Elem(element.name, marshal);
      marshal.addChild(elem);
      SpecialElement se = (SpecialElement) element;
      Object[] args = (Object[]) inParams;
      for (int i = 0; i < se.parts.length; i++) {
        encodeElement(se.parts[i], args[i], elem);
      }
      return;
    }
    // Float and double values are turned into strings here, before the superclass writes the
    // simple content.
    if (element.contentType.value < 8) {
      QName qtype = ((QPart) element).qType;
      if (qtype.equals(PrimitiveSerializer.xsdFloat) || qtype.equals(PrimitiveSerializer.xsdDouble)) {
        inParams = float2String(element, inParams);
      }
      super.encodeElement(element, inParams, marshal);
      return;
    }

    QPart qpart = (QPart) element;

    Marshal aMarshal = factory.getMarshaller(qpart.qType);

    // A wrapper type gets one child element named after this element, and the whole value is
    // encoded inside it against the single inner part.
    if (aMarshal == MarshalFactory.nullMarshal) {
      QPart[] parts = (QPart[]) factory.typeMap.get(qpart.qType);
      if (parts != null && parts.length != 1) {
        throw new RuntimeException(WsosgiMessages.getString("MarshalOperation.Array_wrapper_with", new Object[] {
          new Integer(parts.length),
          WsosgiMessages.getString("MarshalOperation.elements")
        }));
      }
      Elem elem = new Elem(element.name, marshal);
      marshal.addChild(elem);
      encodeElement(parts[0], inParams, elem);
      return;
    }

    // The order of these checks matters. A null optional element is omitted entirely, and any
    // other null must be nillable to be written as a nil element; otherwise a JAXRPCException is
    // thrown.
    if (inParams == null && element.isOptional) return;

    if (inParams == null) {
      if (!element.isNillable) throw new JAXRPCException(WsosgiMessages.getString(
        "MarshalOperation.null_but_not_nillable", new Object[] {
          element.name
        }));
      encodeNil(element.name, marshal);
      return;
    }

    // Array items are written as sibling elements named element.name directly under marshal, with
    // no enclosing element. A null item becomes a nil element after checkNillable.
    if (element.isArray) {
      Object[] o = (Object[]) inParams;
      for (int i = 0; i < o.length; i++) {
        if (o[i] == null) {
          checkNillable(element);
          encodeNil(element.name, marshal);
        }
        else
          encodeComplexType(element.name, element, o[i], marshal);
      }
      return;
    }
    encodeComplexType(element.name, element, inParams, marshal);
  }

  /**
   * Mirrors string2Float. Nillable arrays are read as Object[] and keep nulls as null,
   * non-nillable arrays are read as primitive double[] or float[], and scalars use toString. For
   * example, float[]{1.5f} becomes {"1.5"}.
   */
  private Object float2String(Element element, Object inParams) {
    QName qtype = ((QPart) element).qType;
    if (element.isArray) {
      if (element.isNillable) {
        Object[] v = (Object[]) inParams;
        String[] s = new String[v.length];
        for (int i = 0; i < s.length; i++) {
          s[i] = v[i] == null ? null : v[i].toString();
        }
        inParams = s;
      }
      else if (qtype.equals(PrimitiveSerializer.xsdDouble)) {
        double[] d = (double[]) inParams;
        String[] s = new String[d.length];
        for (int i = 0; i < s.length; i++) {
          s[i] = Double.toString(d[i]);
        }
        inParams = s;
      }
      else {
        float[] d = (float[]) inParams;
        String[] s = new String[d.length];
        for (int i = 0; i < s.length; i++) {
          s[i] = Float.toString(d[i]);
        }
        inParams = s;
      }
    }
    else
      inParams = inParams.toString();
    return inParams;
  }

  /**
   * The marshaller is looked up again by type. A child named name is then added, and each member
   * is encoded in part order from the getter at the same index.
   */
  private void encodeComplexType(QName name, Element element, Object o, Elem marshal) throws JAXRPCException,
      IOException {
    QPart qpart = (QPart) element;
    Marshal marsh = factory.getMarshaller(qpart.qType);
    Elem elem = new Elem(name, marshal);
    marshal.addChild(elem);
    for (int i = 0; i < marsh.getMemberCount(); i++) {
      encodeElement(marsh.getPart(i), marsh.getMember(o, i), elem);
    }
  }

  /**
   * Adds no behaviour beyond the superclass; decoding still reaches the overridden decodeElement
   * through it.
   */
  public Object decodeOperation(Message message) throws IOException, JAXRPCException {

    return super.decodeOperation(message);
  }

  public Message encodeOperation(Object inParams) throws IOException, JAXRPCException {

    return super.encodeOperation(inParams);
  }

}
