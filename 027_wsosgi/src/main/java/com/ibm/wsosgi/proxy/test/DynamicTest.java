/*
 * Lists an object's public methods as HTML test descriptions, builds HTML input forms for one
 * method's parameters, and runs that method by reflection with arguments rebuilt from the
 * submitted form values. getTests describes the callable methods. getTestInput renders the fields
 * through classToHtml. runTest rebuilds the arguments through fillObject, invokes the method and
 * renders the returned value through objectToHtml. Form field names and argument lookups share one
 * key scheme, "method.argN.name", extended by ".field" or ".index" for each nesting level, so
 * classToHtml and fillObject must walk a type in the same order. The optional signatures table
 * supplies parameter names both for display and for the keys.
 */
package com.ibm.wsosgi.proxy.test;

import com.ibm.wsosgi.ui.WSOSGiMessages;
import com.ibm.wsosgi.ui.util.HtmlGen;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class DynamicTest implements WSProxyTestService {
    /**
     * Maps a method name to a String array of its parameter names; when null, or when a method has
     * no entry, parameters stay unnamed.
     */
    Hashtable signatures=null;

    public DynamicTest() {}
    public DynamicTest(Hashtable signatures) {
        this.signatures=signatures;
    }
    
    /**
     * Uses the runtime class of iface, so every public method it has, inherited ones included, is
     * a candidate, not only those of one interface.
     */
    public Test[] getTests(Object iface) {
        Class c =  iface.getClass();
        
        Vector testVector = new Vector();
        Method methods[] = c.getMethods();
        for (int j = 0; j < methods.length; j++){
            String signature="";
            
            Method method = methods[j];
            String cName = method.getDeclaringClass().toString();
            // Skips methods declared by Object or Proxy, and any method named equals, hashCode or
            // toString whatever class declares it.
            if ((cName.compareTo("class java.lang.Object")!=0) &&
                (cName.compareTo("class java.lang.reflect.Proxy")!=0) &&
                (method.getName().compareTo("equals")!=0) &&
                (method.getName().compareTo("hashCode")!=0) &&
                (method.getName().compareTo("toString")!=0)) {
                Class params[]=method.getParameterTypes();
                // Parameters beyond the end of the names array are shown without a name.
                String[] nameArray=signatures!=null?(String[])signatures.get(method.getName()):null;
                
                // Builds, for example, "<i>int </i> <b>add</b>(<i>int</i> a, <i>int</i> b);" for
                // add(int,int) with the names {"a","b"}.
                signature+="<i>";
                if (method.getReturnType()!=null)
                    signature+= classString(method.getReturnType())+" ";
                else
                    signature+= "void";
                signature+="</i>";
                signature+=" <b>"+method.getName()+"</b>(";
                if (params.length>0) {
                    for (int i=0;i<params.length;i++) {
                        signature+="<i>"+classString(params[i])+"</i>";
                        if (nameArray!=null && i<nameArray.length)
                        	signature+=" "+nameArray[i];
                        if (i!=params.length-1)
                            signature+=", ";
                    }
                }
                signature+=");";
                testVector.add(new Test(method.getName(),signature));
            }
        }
        return (Test[])testVector.toArray(new Test[testVector.size()]);
    }
    /**
     * Fixed length used for every array parameter, both in the input form and when rebuilding
     * arguments.
     */
    final static int arraySize=3;
    /**
     * Recursively builds a value of clazz from the property keyed prefix.name. Arrays get
     * arraySize elements keyed ".0", ".1", ".2". Beans are filled field by field through their
     * setters. Other types are built from one string, e.g. key "add.arg0.a" holding "5" for an int
     * gives Integer 5.
     */
    protected Object fillObject(Properties args, String prefix, String name, Class clazz) throws Exception {
        Object ret=null;
        String argName=prefix+"."+name;
        if (clazz.isArray()) {
            ret=Array.newInstance(clazz.getComponentType(),arraySize);
            for (int j=0;j<arraySize;j++)
                Array.set(ret,j,fillObject(args,argName,j+"",clazz.getComponentType()));
            return ret;
        } else if (isBean(clazz)) {
            // A bean needs a public no-arg constructor and a public setter for every declared
            // field but the static ones, private ones included, or this throws.
            ret=clazz.newInstance();
            // Enumerate all declared fields
            Field[] fields=clazz.getDeclaredFields();
            for (int i=0;i<fields.length;i++) {
                Field field=fields[i];
                // a static field, such as serialVersionUID, is no property of the bean
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                String fieldName=field.getName();
                Class fieldType=field.getType();
                // a property is a field with a matching setXxx() method
                Method method=clazz.getMethod("set"+capitalize(fieldName),new Class[]{fieldType});
                // The child key extends this level's key, matching the field names classToHtml
                // produced.
                Object child=fillObject(args,argName,fieldName,fieldType);
                method.invoke(ret,new Object[]{child});
            }
            return ret;
        } else {
            // Swaps a primitive for its wrapper so that a String constructor can be looked up,
            // e.g. int becomes Integer.
            if (clazz.isPrimitive())
                clazz=(Class)primitiveClassMap.get(clazz);
            
            // Any type reaching here needs a public constructor taking one String, or
            // getConstructor throws and runTest reports the setup failure.
            Constructor constructor=clazz.getConstructor(new Class[]{stringClass==null?(stringClass=classForName("java.lang.String")):stringClass});
            // A missing property is passed to the constructor as an empty string.
            ret=constructor.newInstance(new Object[]{args.getProperty(argName,"")});
        }
        return ret;
    }
    /**
     * Upper-cases only the first character, e.g. "count" becomes "Count", so a setter or getter
     * name can be formed; an empty string would throw.
     */
    protected String capitalize(String s) {
        return s.substring(0,1).toUpperCase()+s.substring(1);
    }
    protected String getPackageName(Class clazz) {
        String name=clazz.getName();
        int lastDot=name.lastIndexOf('.');
        if (lastDot<0)
            return "";
        return name.substring(0,lastDot);
    }
    
    /**
     * Treats every non-primitive class outside Integer's package, java.lang, as a bean, so String
     * and the wrappers are leaf values; callers test for arrays first.
     */
    protected boolean isBean(Class clazz) {
        if (clazz.isPrimitive())
            return false;
        if (getPackageName(clazz).equals(getPackageName((integerClass==null)?(integerClass=classForName("java.lang.Integer")):integerClass)))
            return false;
        return true;
    }    
    /**
     * Renders a returned value as nested HTML lists. Arrays show their length and each element,
     * beans show each non-static field read through its getter, and other values show their
     * escaped toString.
     */
    protected String objectToHtml(Object obj, Class clazz, String name) throws Exception {
        String html="<i>"+classString(clazz)+"</i> <b>"+name+"</b>";
        if (obj==null)
            html+=" <i><b>null</b></i>";
        else if (clazz.isArray()) {
            int len=(obj==null)?0:Array.getLength(obj);
            html+= "<b>["+len+"]</b>";
            html+="<ul>";
            for (int j=0;j<len;j++)
                html+=objectToHtml(Array.get(obj,j),clazz.getComponentType(),j+"");
            html+="</ul>";
        } else if (isBean(clazz)) {
            html+="<ul>";
            // Enumerate all declared fields
            Field[] fields=clazz.getDeclaredFields();
            for (int i=0;i<fields.length;i++) {
                Field field=fields[i];
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                String fieldName=field.getName();
                // a property is a field with a matching getXxx() method
                Method method=clazz.getMethod("get"+capitalize(fieldName),new Class[]{});
                Object newObj=method.invoke(obj,new Object[]{});
                html+=objectToHtml(newObj,field.getType(),fieldName);
            }
            html+="</ul>";
        } else {
            // Escapes &, < and > so the value text cannot inject markup into the result page.
            html+=" "+str2CharData(obj.toString());
        }
        html+="<br>";
        return html;
    }
    /**
     * Mirrors fillObject's walk over the type, emitting one text field per leaf value under the
     * same key and prefilled from prevArgs.
     */
    protected String classToHtml(Properties prevArgs, String prefix, String name, Class clazz) {
        String html="";
        String argName=prefix+"."+name;
        if (clazz.isArray()) {
            html+="<i>"+classString(clazz)+"</i> <b>"+name+"["+arraySize+"]</b>";
            html+="<ul>";
            for (int j=0;j<arraySize;j++)
                html+=classToHtml(prevArgs,argName,j+"",clazz.getComponentType());
            html+="</ul>";
            return html;
        } else if (isBean(clazz)) {
            html+="<i>"+classString(clazz)+"</i> <b>"+name+"</b>";
            html+="<ul>";
            // Enumerate all declared fields
            Field[] fields=clazz.getDeclaredFields();
            for (int i=0;i<fields.length;i++) {
                Field field=fields[i];
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                html+=classToHtml(prevArgs,argName,field.getName(),field.getType());
            }
            html+="</ul>";
            return html;
        }
        String arg=prevArgs.getProperty(argName,"");
        html+="<i>"+classString(clazz)+"</i> <b>"+name+"</b>: ";
        html+=HtmlGen.form_text(argName,arg,40,180);
        html+="<br>";
        return html;
    }
    // Simple class name, with a single "[]" appended for array types
    protected String classString(Class clazz) {
        String end="";
        if (clazz.isArray()) {
            end+="[]";
            clazz=clazz.getComponentType();
        }
        String name=clazz.getName();
        int dot=name.lastIndexOf('.');
        dot=(dot==-1)?0:dot+1;
        return name.substring(dot)+end;
    }
    /**
     * Returns the argument form for the first public method named methodName. The prefix
     * "method.argN" here must stay equal to the one runTest passes to fillObject.
     */
    public String getTestInput(Object iface, String methodName, Properties prevArgs) {
    	System.out.println(WSOSGiMessages.getString("DynamicTest.In_getTestInput")); //$NON-NLS-1$
        String html="";
        Object target=iface;
        Method method=findMethod(target,methodName);	// to get the types of the arguments
        Class params[]=method.getParameterTypes();
        String[] signature=signatures!=null?(String[])signatures.get(methodName):null;
        
        html+="<i>";
        if (method.getReturnType()!=null)
            html+= classString(method.getReturnType())+" ";
        else
            html+= "void";
       html+="</i>";
        html+=method.getName()+"(";
        if (params.length>0) {
            html+="<ul>";
            for (int j=0;j<params.length;j++) {
                String name="";
                if (signature!=null && j<signature.length)
                	name=signature[j];
                // An unnamed parameter yields keys such as "add.arg0." with an empty last segment,
                // and runTest forms the same key.
                html+=classToHtml(prevArgs,method.getName()+".arg"+j,name,params[j]);
            }
            html+="</ul>";
        }
        html+=");<br>\n";
        return html;
    }
    /**
     * Cached wrapper classes: the static block below fills them, except stringClass, which
     * fillObject fills on first use.
     */
    static Class booleanClass;
    static Class characterClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class stringClass;

    /**
     * Maps each primitive TYPE to its wrapper class for fillObject; void has no entry.
     */
    static Hashtable primitiveClassMap=new Hashtable();
    static {
        primitiveClassMap.put(java.lang.Boolean.TYPE,booleanClass==null?(booleanClass=classForName("java.lang.Boolean")):booleanClass);
        primitiveClassMap.put(java.lang.Character.TYPE,characterClass==null?(characterClass=classForName("java.lang.Character")):characterClass);
        primitiveClassMap.put(java.lang.Byte.TYPE,byteClass==null?(byteClass=classForName("java.lang.Byte")):byteClass);
        primitiveClassMap.put(java.lang.Short.TYPE,shortClass==null?(shortClass=classForName("java.lang.Short")):shortClass);            
        primitiveClassMap.put(java.lang.Integer.TYPE,integerClass==null?(integerClass=classForName("java.lang.Integer")):integerClass);
        primitiveClassMap.put(java.lang.Long.TYPE,longClass==null?(longClass=classForName("java.lang.Long")):longClass);
        primitiveClassMap.put(java.lang.Float.TYPE,floatClass==null?(floatClass=classForName("java.lang.Float")):floatClass);
        primitiveClassMap.put(java.lang.Double.TYPE,doubleClass==null?(doubleClass=classForName("java.lang.Double")):doubleClass);
    }    
    /**
     * Argument setup fails as a whole on the first parameter that cannot be built. A thrown
     * invocation exception is reported without its detail.
     */
    public TestResult runTest(Object iface, String methodName, Properties argsHash) {
        Method method=findMethod(iface,methodName);
        String[] signature=signatures!=null?(String[])signatures.get(methodName):null;        
        Class params[]=method.getParameterTypes();
        Object[] args=new Object[params.length];
        for (int j=0;j<args.length;j++) {
        	String name="";
        	if (signature!=null && j<signature.length)
        		name=signature[j];
            try {
                args[j]=fillObject(argsHash,method.getName()+".arg"+j,name,params[j]);
            } catch (Exception e) {
                return new TestResult(false,WSOSGiMessages.getString("DynamicTest.Unable_to_set_up_arguments.")); //$NON-NLS-1$
            }
        }
        
        String result=WSOSGiMessages.getString("DynamicTest.error"); //$NON-NLS-1$
        try {
            Object obj=method.invoke(iface,args);
            // A null result, whether from a void method or a returned null, counts as success.
            if (obj==null) {
                return new TestResult(true,"<i>Void return</i>");
            } else {
                Class clazz=obj.getClass();
                // Renders by the result's runtime class rather than the declared return type.
                result=objectToHtml(obj,clazz,"");
            }
        } catch (Exception e) {
        	return new TestResult(false,"<i>"+WSOSGiMessages.getString("DynamicTest.An_exception_was_thrown.")+"</i>"); //$NON-NLS-1$
        }
        return new TestResult(true,result);
    }    

    /**
     * Matches by name only, so among overloads the first one in getMethods order wins; returns
     * null if no public method has that name.
     */
    private Method findMethod(Object iface, String methodName) {
        Class c=iface.getClass();
        Method methods[] = c.getMethods();
     
        
        for(int i=0; i< methods.length; i++)
        {
            Method method = methods[i];
            if((method.getName()).compareTo(methodName)==0)
            {                
                return method; 
            }     
        }
        return null;
    }    
    /**
     * Returns an empty string for null.
     */
    private static String str2CharData(String s){
        if (s==null) return "";
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<s.length();i++) {
            char c=s.charAt(i);
            switch(c){
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c); 
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Turns a missing class into an Error, so a failure inside the static initializer surfaces as
     * an error rather than a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
