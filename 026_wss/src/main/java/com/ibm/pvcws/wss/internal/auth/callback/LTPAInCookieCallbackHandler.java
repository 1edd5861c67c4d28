/*
 * Obtains an LTPA token for an LTPABinaryCallback by posting a user name and password to the
 * j_security_check path of a configured server, then reading the token from a cookie the server
 * set. The Apache commons-httpclient library is reached only through reflection. The static
 * initializer resolves its classes, constructors, methods and constant fields once into static
 * finals, and clears orgApacheIsSupported at the first lookup that fails. handle() gathers the
 * callbacks, reads credentials and properties from the CallbackHandlerConfig in the
 * ContextCallback's context, and calls getLTPAToken, which refuses to run unless that flag is
 * still true. Failures inside getLTPAToken reach the caller of handle() as an IOException.
 */
package com.ibm.pvcws.wss.internal.auth.callback;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.auth.CallbackContext;
import com.ibm.pvcws.wss.auth.CallbackHandlerConfig;
import com.ibm.pvcws.wss.auth.callback.ContextCallback;
import com.ibm.pvcws.wss.auth.callback.LTPABinaryCallback;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A <code>CallbackHandler</code> for <code>LTPABinaryCallback</code>.
 */

public class LTPAInCookieCallbackHandler implements CallbackHandler {

    /**
     * Fully qualified name of this class, used as the source tag in each Logger.log call here and
     * inside the "handle()" text passed to message lookups.
     */
    private static final String clsName = LTPAInCookieCallbackHandler.class.getName();

    
    /**
     * A class name for {@link org.apache.commons.httpclient.Cookie}.
     */
    private static final String CLASSNAME_COOKIE = "org.apache.commons.httpclient.Cookie";
        

    /**
     * A class name for {@link org.apache.commons.httpclient.cookie.CookiePolicy}.
     */
    private static final String CLASSNAME_COOKIEPOLICY = "org.apache.commons.httpclient.cookie.CookiePolicy";


    /**
     * A class name for {@link org.apache.commons.httpclient.cookie.CookieSpec}.
     */
    private static final String CLASSNAME_COOKIESPEC = "org.apache.commons.httpclient.cookie.CookieSpec";


    /**
     * A class name for {@link org.apache.commons.httpclient.methods.EntityEnclosingMethod}.
     */
    private static final String CLASSNAME_ENTITYENCLOSINGMETHOD = "org.apache.commons.httpclient.methods.EntityEnclosingMethod";
    

    /**
     * A class name for {@link org.apache.commons.httpclient.HostConfiguration}.
     */
    private static final String CLASSNAME_HOSTCONFIGURATION = "org.apache.commons.httpclient.HostConfiguration";


    /**
     * A class name for {@link org.apache.commons.httpclient.HttpClient}.
     */
    private static final String CLASSNAME_HTTPCLIENT = "org.apache.commons.httpclient.HttpClient";


    /**
     * A class name for {@link org.apache.commons.httpclient.HttpMethod}.
     */
    private static final String CLASSNAME_HTTPMETHOD = "org.apache.commons.httpclient.HttpMethod";


    /**
     * A class name for {@link org.apache.commons.httpclient.params.HttpClientParams}.
     */
    private static final String CLASSNAME_HTTPCLIENTPARAMS = "org.apache.commons.httpclient.params.HttpClientParams";


    /**
     * A class name for {@link org.apache.commons.httpclient.HttpConnectionManager}.
     */
    private static final String CLASSNAME_HTTPCONNECTIONMANAGER = "org.apache.commons.httpclient.HttpConnectionManager";


    /**
     * A class name for {@link org.apache.commons.httpclient.params.HttpConnectionParams}.
     */
    private static final String CLASSNAME_HTTPCONNECTIONPARAMS = "org.apache.commons.httpclient.params.HttpConnectionParams";


    /**
     * A class name for {@link org.apache.commons.httpclient.HttpState}.
     */
    private static final String CLASSNAME_HTTPSTATE = "org.apache.commons.httpclient.HttpState";
    

    /**
     * A class name for {@link org.apache.commons.httpclient.HttpStatus}.
     */
    private static final String CLASSNAME_HTTPSTATUS = "org.apache.commons.httpclient.HttpStatus";


    /**
     * A class name for {@link org.apache.commons.httpclient.NameValuePair}.
     */
    private static final String CLASSNAME_NAMEVALUEPAIR = "org.apache.commons.httpclient.NameValuePair";


    /**
     * A class name for {@link org.apache.commons.httpclient.methods.PostMethod}.
     */
    private static final String CLASSNAME_POSTMETHOD = "org.apache.commons.httpclient.methods.PostMethod";


    /**
     * Method name: {@link org.apache.commons.httpclient.HttpClient#executeMethod(HttpMethod)}
     */
    private static final String METHODNAME_EXECUTEMETHOD = "executeMethod";


    /**
     * Method name: {@link org.apache.commons.httpclient.HttpState#getCookies()}
     */
    private static final String METHODNAME_GETCOOKIES = "getCookies";


    /**
     * Method name: {@link org.apache.commons.httpclient.cookie.CookiePolicy#getDefaultSpec()}
     */
    private static final String METHODNAME_GETDEFAULTSPEC = "getDefaultSpec";


    /**
     * Method name: {@link org.apache.commons.httpclient.HttpClient#getHostConfiguration()}
     */
    private static final String METHODNAME_GETHOSTCONFIGURATION = "getHostConfiguration";


    /**
     * Method name: {@link org.apache.commons.httpclient.HttpClient#getHttpConnectionManager()}
     */
    private static final String METHODNAME_GETHTTPCONNECTIONMANAGER = "getHttpConnectionManager";


    /**
     * Method name: {@link org.apache.commons.httpclient.Cookie#getName()}
     */
    private static final String METHODNAME_GETNAME = "getName";


    /**
     * Method name: {@link org.apache.commons.httpclient.HttpClient#getParams()}
     */
    private static final String METHODNAME_GETPARAMS = "getParams";
    
    
    /**
     * Method name: {@link org.apache.commons.httpclient.HttpClient#getState()}
     */
    private static final String METHODNAME_GETSTATE = "getState";


    /**
     * Method name: {@link org.apache.commons.httpclient.Cookie#getValue()}
     */
    private static final String METHODNAME_GETVALUE = "getValue";


    /**
     * Method name: {@link org.apache.commons.httpclient.Cookie#isExpired()}
     */
    private static final String METHODNAME_ISEXPIRED = "isExpired";


    /**
     * Method name: {@link org.apache.commons.httpclient.cookie.CookieSpec#match(String, int, String, boolean, Cookie[])}
     */
    private static final String METHODNAME_MATCH = "match";


    /**
     * Method name: {@link org.apache.commons.httpclient.HttpMethod#releaseConnection()}
     */
    private static final String METHODNAME_RELEASECONNECTION = "releaseConnection";


    /**
     * Method name: {@link org.apache.commons.httpclient.params.HttpClientParams#setConnectionManagerTimeout(long)}
     */
    private static final String METHODNAME_SETCONNECTIONMANAGERTIMEOUT = "setConnectionManagerTimeout";


    /**
     * Method name: {@link org.apache.commons.httpclient.params.HttpConnectionParams#setConnectionTimeout(int)}
     */
    private static final String METHODNAME_SETCONNECTIONTIMEOUT = "setConnectionTimeout";

    /**
     * Method name: {@link org.apache.commons.httpclient.params.HttpClientParams#setCookiePolicy(String)}
     */
    private static final String METHODNAME_SETCOOKIEPOLICY = "setCookiePolicy";


    /**
     * Method name: {@link org.apache.commons.httpclient.methods.EntityEnclosingMethod#setFollowRedirects(boolean)}
     */
    private static final String METHODNAME_SETFOLLOWREDIRECTS = "setFollowRedirects";


    /**
     * Method name: {@link org.apache.commons.httpclient.HostConfiguration#setHost(String, int, String)}
     */
    private static final String METHODNAME_SETHOST = "setHost";


    /**
     * Method name: {@link org.apache.commons.httpclient.methods.PostMethod#setRequestBody(NameValuePair[])}
     */
    private static final String METHODNAME_SETREQUESTBODY = "setRequestBody";


    /**
     * Method name: {@link org.apache.commons.httpclient.methods.PostMethod#setRequestHeader(String, String)}
     */
    private static final String METHODNAME_SETREQUESTHEADER = "setRequestHeader";


    /**
     * Method name: {@link org.apache.commons.httpclient.params.HttpConnectionParams#setSoTimeout(int)}
     */
    private static final String METHODNAME_SETSOTIMEOUT = "setSoTimeout";


    /**
     * Field name: {@link org.apache.commons.httpclient.cookie.CookiePolicy#BROWSER_COMPATIBILITY}
     */
    private static final String FIELDNAME_BROWSER_COMPATIBILITY = "BROWSER_COMPATIBILITY";


    /**
     * Field name: {@link org.apache.commons.httpclient.HttpStatus#SC_MOVED_PERMANENTLY}
     */
    private static final String FIELDNAME_SC_MOVED_PERMANENTLY = "SC_MOVED_PERMANENTLY";


    /**
     * Field name: {@link org.apache.commons.httpclient.HttpStatus#SC_MOVED_TEMPORARILY}
     */
    private static final String FIELDNAME_SC_MOVED_TEMPORARILY = "SC_MOVED_TEMPORARILY";


    /**
     * Field name: {@link org.apache.commons.httpclient.HttpStatus#SC_OK}
     */
    private static final String FIELDNAME_SC_OK = "SC_OK";


    /**
     * Field name: {@link org.apache.commons.httpclient.HttpStatus#SC_SEE_OTHER}
     */
    private static final String FIELDNAME_SC_SEE_OTHER = "SC_SEE_OTHER";


    /**
     * Field name: {@link org.apache.commons.httpclient.HttpStatus#SC_TEMPORARY_REDIRECT}
     */
    private static final String FIELDNAME_SC_TEMPORARY_REDIRECT = "SC_TEMPORARY_REDIRECT";


    /**
     * Cookie name searched for when the configuration has no com.ibm.pvcws.wss.ltpa.tokentype
     * property.
     */
    private static final String COOKIE_KEY_LTPATOKEN2 = "LtpaToken2";


    /**
     * Value of CookiePolicy.BROWSER_COMPATIBILITY, read at class load and passed to
     * setCookiePolicy. It is the empty string when that lookup failed, and in that case
     * getLTPAToken throws before reaching its use.
     */
    private static final String FIELD_BROWSER_COMPATIBILITY;


    /**
     * This and the next four fields hold HttpStatus codes read at class load, and each keeps -100
     * when its lookup was skipped or failed. Together they form the set of status codes
     * getLTPAToken accepts after the login post.
     */
    private static final int FIELD_SC_MOVED_PERMANENTLY;


    private static final int FIELD_SC_MOVED_TEMPORARILY;


    private static final int FIELD_SC_OK;


    private static final int FIELD_SC_SEE_OTHER;


    private static final int FIELD_SC_TEMPORARY_REDIRECT;


    /**
     * HttpClient class, kept so that getLTPAToken can create a fresh client on each call, and so
     * that the static initializer can look up executeMethod on it after cls has moved on to
     * HttpMethod.
     */
    private static final Class CLASS_HTTPCLIENT;


    /**
     * NameValuePair class, needed to build typed NameValuePair arrays with Array.newInstance, both
     * for the setRequestBody lookup and for the request body itself.
     */
    private static final Class CLASS_NAMEVALUEPAIR;


    /**
     * This and the next field are the PostMethod(String) and NameValuePair(String, String)
     * constructors resolved at class load; both are null when orgApacheIsSupported ended up false.
     */
    private static final Constructor CONSTRUCTOR_POSTMETHOD;


    private static final Constructor CONSTRUCTOR_NAMEVALUEPAIR;


    /**
     * This and the following Method fields are reflected library methods, each null when
     * orgApacheIsSupported ended up false. They are invoked only inside getLTPAToken, after that
     * flag has been checked.
     */
    private static final Method METHOD_EXECUTEMETHOD;


    private static final Method METHOD_GETCOOKIES;


    private static final Method METHOD_GETDEFAULTSPEC;


    private static final Method METHOD_GETHOSTCONFIGURATION;


    /**
     * getParams of HttpClient, returning the client-level parameters. It is a different Method
     * from METHOD_GETHTTPCONNECTIONMANAGERPARAMS, which is getParams looked up on
     * HttpConnectionManager.
     */
    private static final Method METHOD_GETHTTPCLIENTPARAMS;


    private static final Method METHOD_GETHTTPCONNECTIONMANAGER;


    private static final Method METHOD_GETHTTPCONNECTIONMANAGERPARAMS;


    private static final Method METHOD_GETNAME;


    private static final Method METHOD_GETSTATE;


    private static final Method METHOD_GETVALUE;


    private static final Method METHOD_ISEXPIRED;


    /**
     * CookieSpec.match, whose last parameter is a Cookie array. That array type is built from the
     * Cookie class at load time, because getMethod must be given the exact array class.
     */
    private static final Method METHOD_MATCH;


    private static final Method METHOD_RELEASECONNECTION;


    private static final Method METHOD_SETFOLLOWREDIRECTS;


    private static final Method METHOD_SETCONNECTIONMANAGERTIMEOUT;


    private static final Method METHOD_SETCONNECTIONTIMEOUT;


    private static final Method METHOD_SETCOOKIEPOLICY;


    private static final Method METHOD_SETHOST;


    private static final Method METHOD_SETREQUESTBODY;


    private static final Method METHOD_SETREQUESTHEADER;


    private static final Method METHOD_SETSOTIMEOUT;


    /**
     * Passed as the parameter-type list to getMethod when looking up methods that take no
     * arguments.
     */
    private static final Class[] EMPTY_CLASS_LIST =
    {
    };


    /**
     * Passed as the argument list to Method.invoke for calls that take no arguments.
     */
    private static final Object[] EMPTY_OBJECT_LIST =
    {
    };


    /**
     * Timeout handed to setConnectionManagerTimeout. It is a Long because that setter takes a
     * primitive long and invoke unboxes the argument; 60000 milliseconds is one minute.
     */
    private static final Long HTTPCONNECTIONMANAGER_TIMEOUT = new Long(60000);


    /**
     * This and SOCKET_TIMEOUT are 60000 milliseconds each, boxed as Integer to match the int
     * parameters of setConnectionTimeout and setSoTimeout.
     */
    private static final Integer CONNECTTION_TIMEOUT = new Integer(60000);


    private static final Integer SOCKET_TIMEOUT = new Integer(60000);


    /**
     * Starts true and is set false by the static initializer at the first class, member or field
     * that cannot be found or read. Nothing sets it back, so every later lookup is skipped, and
     * getLTPAToken throws an IOException instead of using null members. It cannot be final because
     * many branches assign it.
     */
    private static boolean orgApacheIsSupported = true;

    // Look up the commons-httpclient classes and members by reflection;
    // any failure marks the library as not supported.
    static {
        // Scratch variables reused across the lookup steps. Several steps search whatever class
        // cls last held, so moving or reordering a block changes which class a method is looked up
        // on.
        Class cls = null;
        String fieldString = null;
        Method method = null;

        try {
            // Class.forName signals a missing class by throwing ClassNotFoundException, and the
            // catch turns that into a cleared flag.
            cls = Class.forName(CLASSNAME_COOKIEPOLICY);
            if (cls == null) {
                orgApacheIsSupported = false;
            } else {
                Field field = cls.getField(FIELDNAME_BROWSER_COMPATIBILITY);
                if (field == null) {
                    orgApacheIsSupported = false;
                } else {
                    // BROWSER_COMPATIBILITY is a static field, so get is called with a null
                    // instance.
                    fieldString = (String)field.get(null);
                }
            }
        } catch (Exception e) {
            orgApacheIsSupported = false;
        }
        // Falls back to the empty string so that the final field is assigned even when the
        // CookiePolicy lookup failed.
        FIELD_BROWSER_COMPATIBILITY = (fieldString == null) ? "" : (String)fieldString;
        if (orgApacheIsSupported) {
            try {
                // cls still holds CookiePolicy here. getDefaultSpec is static, and getLTPAToken
                // later invokes it with a null target.
                method = cls.getMethod(METHODNAME_GETDEFAULTSPEC, EMPTY_CLASS_LIST);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_GETDEFAULTSPEC = method;
        method = null;
        // -100 stays in any status field whose lookup is skipped or fails. iField is reset before
        // each lookup so that a value read for one field cannot carry over into the next.
        int iField = -100;
        if (orgApacheIsSupported) {
            try {
                // HttpStatus stays in cls for the four status lookups that follow.
                cls = Class.forName(CLASSNAME_HTTPSTATUS);
                if (cls == null) {
                    orgApacheIsSupported = false;
                } else {
                    Field field = cls.getField(FIELDNAME_SC_MOVED_PERMANENTLY);
                    if (field == null) {
                        orgApacheIsSupported = false;
                    } else {
                        // getInt reads the static int constant, so the instance argument is null.
                        iField = field.getInt(null);
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        FIELD_SC_MOVED_PERMANENTLY = iField;
        iField = -100;
        if (orgApacheIsSupported) {
            try {
                Field field = cls.getField(FIELDNAME_SC_MOVED_TEMPORARILY);
                if (field == null) {
                    orgApacheIsSupported = false;
                } else {
                    iField = field.getInt(null);
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        FIELD_SC_MOVED_TEMPORARILY = iField;
        iField = -100;
        if (orgApacheIsSupported) {
            try {
                Field field = cls.getField(FIELDNAME_SC_OK);
                if (field == null) {
                    orgApacheIsSupported = false;
                } else {
                    iField = field.getInt(null);
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        FIELD_SC_OK = iField;
        iField = -100;
        if (orgApacheIsSupported) {
            try {
                Field field = cls.getField(FIELDNAME_SC_SEE_OTHER);
                if (field == null) {
                    orgApacheIsSupported = false;
                } else {
                    iField = field.getInt(null);
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        FIELD_SC_SEE_OTHER = iField;
        iField = -100;
        if (orgApacheIsSupported) {
            try {
                Field field = cls.getField(FIELDNAME_SC_TEMPORARY_REDIRECT);
                if (field == null) {
                    orgApacheIsSupported = false;
                } else {
                    iField = field.getInt(null);
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        FIELD_SC_TEMPORARY_REDIRECT = iField;
        // cls is cleared so that CLASS_NAMEVALUEPAIR is null when the NameValuePair step is
        // skipped.
        cls = null;
        Constructor constructor = null;
        if (orgApacheIsSupported) {
            try {
                cls = Class.forName(CLASSNAME_NAMEVALUEPAIR);
                if (cls == null) {
                    orgApacheIsSupported = false;
                }
                // Selects the NameValuePair constructor that takes a name and a value, both
                // Strings.
                Class[] classes = new Class[] {String.class, String.class};
                constructor = cls.getConstructor(classes);
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        // Assigned before the setRequestBody lookup, which needs this class to build its array
        // parameter type.
        CLASS_NAMEVALUEPAIR = cls;
        CONSTRUCTOR_NAMEVALUEPAIR = constructor;
        constructor = null;
        if (orgApacheIsSupported) {
            try {
                // cls becomes PostMethod and stays so for the setRequestHeader, setRequestBody and
                // releaseConnection lookups below.
                cls = Class.forName(CLASSNAME_POSTMETHOD);
                if (cls == null) {
                    orgApacheIsSupported = false;
                }
                Class[] classes = new Class[] {String.class};
                constructor = cls.getConstructor(classes);
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        CONSTRUCTOR_POSTMETHOD = constructor;
        method = null;
        if (orgApacheIsSupported) {
            try {
                Class[] classes = new Class[] {String.class, String.class};
                method = cls.getMethod(METHODNAME_SETREQUESTHEADER, classes);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_SETREQUESTHEADER = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                // A zero-length NameValuePair array is made only to get its class,
                // NameValuePair[], which getMethod needs to match setRequestBody.
                Object array = Array.newInstance(CLASS_NAMEVALUEPAIR, 0);
                Class[] classes = new Class[] {array.getClass()};
                method = cls.getMethod(METHODNAME_SETREQUESTBODY, classes);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_SETREQUESTBODY = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                method = cls.getMethod(METHODNAME_RELEASECONNECTION, EMPTY_CLASS_LIST);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_RELEASECONNECTION = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                // setFollowRedirects is looked up on EntityEnclosingMethod, and the resulting
                // Method is later invoked on the PostMethod object.
                cls = Class.forName(CLASSNAME_ENTITYENCLOSINGMETHOD);
                if (cls == null) {
                    orgApacheIsSupported = false;
                } else {
                    method = cls.getMethod(METHODNAME_SETFOLLOWREDIRECTS, new Class[] {Boolean.TYPE});
                    if (method == null) {
                        orgApacheIsSupported = false;
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_SETFOLLOWREDIRECTS = method;
        // cls is cleared so that CLASS_HTTPCLIENT is null when the HttpClient step is skipped.
        cls = null;
        if (orgApacheIsSupported) {
            try {
                cls = Class.forName(CLASSNAME_HTTPCLIENT);
                if (cls == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        // cls keeps HttpClient for the getHostConfiguration, getParams, getHttpConnectionManager
        // and getState lookups, until the HttpMethod step replaces it.
        CLASS_HTTPCLIENT = cls;
        method = null;
        if (orgApacheIsSupported) {
            try {
                method = cls.getMethod(METHODNAME_GETHOSTCONFIGURATION, EMPTY_CLASS_LIST);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_GETHOSTCONFIGURATION = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                method = cls.getMethod(METHODNAME_GETPARAMS, EMPTY_CLASS_LIST);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_GETHTTPCLIENTPARAMS = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                method = cls.getMethod(METHODNAME_GETHTTPCONNECTIONMANAGER, EMPTY_CLASS_LIST);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_GETHTTPCONNECTIONMANAGER = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                method = cls.getMethod(METHODNAME_GETSTATE, EMPTY_CLASS_LIST);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_GETSTATE = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                // HttpMethod is needed only as the parameter type of executeMethod, which is why
                // that method is looked up on CLASS_HTTPCLIENT rather than on cls.
                cls = Class.forName(CLASSNAME_HTTPMETHOD);
                if (cls == null) {
                    orgApacheIsSupported = false;
                } else {
                    method = CLASS_HTTPCLIENT.getMethod(METHODNAME_EXECUTEMETHOD, new Class[] {cls});
                    if (method == null) {
                        orgApacheIsSupported = false;
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_EXECUTEMETHOD = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                cls = Class.forName(CLASSNAME_HOSTCONFIGURATION);
                if (cls == null) {
                    orgApacheIsSupported = false;
                } else {
                    // setHost takes a host, a primitive int port and a protocol. int.class has to
                    // be used rather than Integer.class for getMethod to match it.
                    method = cls.getMethod(METHODNAME_SETHOST, new Class[] {String.class, int.class, String.class});
                    if (method == null) {
                        orgApacheIsSupported = false;
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_SETHOST = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                // cls stays HttpClientParams for the setConnectionManagerTimeout lookup next,
                // whose parameter type is the primitive long.
                cls = Class.forName(CLASSNAME_HTTPCLIENTPARAMS);
                if (cls == null) {
                    orgApacheIsSupported = false;
                } else {
                    method = cls.getMethod(METHODNAME_SETCOOKIEPOLICY, new Class[] {String.class});
                    if (method == null) {
                        orgApacheIsSupported = false;
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_SETCOOKIEPOLICY = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                method = cls.getMethod(METHODNAME_SETCONNECTIONMANAGERTIMEOUT, new Class[] {Long.TYPE});
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_SETCONNECTIONMANAGERTIMEOUT = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                cls = Class.forName(CLASSNAME_HTTPCONNECTIONMANAGER);
                if (cls == null) {
                    orgApacheIsSupported = false;
                } else {
                    // getParams on the connection manager, kept separately from the HttpClient
                    // getParams in METHOD_GETHTTPCLIENTPARAMS.
                    method = cls.getMethod(METHODNAME_GETPARAMS, EMPTY_CLASS_LIST);
                    if (method == null) {
                        orgApacheIsSupported = false;
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_GETHTTPCONNECTIONMANAGERPARAMS = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                // cls stays HttpConnectionParams for the setSoTimeout lookup after this one.
                cls = Class.forName(CLASSNAME_HTTPCONNECTIONPARAMS);
                if (cls == null) {
                    orgApacheIsSupported = false;
                } else {
                    method = cls.getMethod(METHODNAME_SETCONNECTIONTIMEOUT, new Class[] {Integer.TYPE});
                    if (method == null) {
                        orgApacheIsSupported = false;
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_SETCONNECTIONTIMEOUT = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                method = cls.getMethod(METHODNAME_SETSOTIMEOUT, new Class[] {Integer.TYPE});
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_SETSOTIMEOUT = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                cls = Class.forName(CLASSNAME_HTTPSTATE);
                if (cls == null) {
                    orgApacheIsSupported = false;
                } else {
                    method = cls.getMethod(METHODNAME_GETCOOKIES, EMPTY_CLASS_LIST);
                    if (method == null) {
                        orgApacheIsSupported = false;
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_GETCOOKIES = method;
        // cls is cleared before the Cookie step. Cookie then stays in cls for isExpired, getName,
        // getValue and the array type of match.
        cls = null;
        method = null;
        if (orgApacheIsSupported) {
            try {
                cls = Class.forName(CLASSNAME_COOKIE);
                if (cls == null) {
                    orgApacheIsSupported = false;
                } else {
                    method = cls.getMethod(METHODNAME_ISEXPIRED, EMPTY_CLASS_LIST);
                    if (method == null) {
                        orgApacheIsSupported = false;
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_ISEXPIRED = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                method = cls.getMethod(METHODNAME_GETNAME, EMPTY_CLASS_LIST);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_GETNAME = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                method = cls.getMethod(METHODNAME_GETVALUE, EMPTY_CLASS_LIST);
                if (method == null) {
                    orgApacheIsSupported = false;
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        METHOD_GETVALUE = method;
        method = null;
        if (orgApacheIsSupported) {
            try {
                // A separate local holds CookieSpec so that cls keeps the Cookie class, which the
                // match signature needs for its Cookie[] parameter.
                Class specClass = Class.forName(CLASSNAME_COOKIESPEC);
                if (specClass == null) {
                    orgApacheIsSupported = false;
                } else {
                    Object array = Array.newInstance(cls, 0);
                    Class[] classes = new Class[] {String.class, int.class, String.class, boolean.class, array.getClass()};
                    method = specClass.getMethod(METHODNAME_MATCH, classes);
                    if (method == null) {
                        orgApacheIsSupported = false;
                    }
                }
            } catch (Exception e) {
                orgApacheIsSupported = false;
            }
        }
        // Each static final must be definitely assigned exactly once on every path through this
        // block. That is why each step assigns its field even when its lookup was skipped.
        METHOD_MATCH = method;
    }


    static String copyright() {
        return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
    }


    /**
     * Fills the LTPABinaryCallback with a token fetched from the configured server. The array may
     * hold only LTPABinaryCallback and ContextCallback objects, and the context has to supply a
     * CallbackHandlerConfig. The user name, password and server URI come from that config, and a
     * missing com.ibm.pvcws.wss.ltpaserver property gives an IOException. Every exception from
     * getLTPAToken leaves as an IOException.
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

        if (Logger.isDebugLogged()) {

            StringBuffer sbuf = new StringBuffer("> handle(");
            //
            // display callbacks
            sbuf.append("Callback[] callbacks[");
            // A null array counts as length 0 and is logged as "null", the same as an empty array.
            int length = ((callbacks == null) ? 0 : callbacks.length);
            if (length == 0) {
                sbuf.append("null");
            } else {
                // All but the last class name are followed by a comma and space, then the last is
                // appended alone; two callbacks of classes A and B log as "A, B".
                for (int i = 0; i < length - 1; i++) {
                    sbuf.append(callbacks[i].getClass().getName()).append(", ");
                }
                sbuf.append(callbacks[length - 1].getClass().getName());
            }
            sbuf.append("])");
            Logger.log(4, clsName, sbuf.toString());
        }

        // There is nothing to fill, so the exception carries no callback, only the message built
        // from key "8430".
        if (callbacks == null || callbacks.length == 0) {

            String msg = Messages.getString("8430", clsName + ".handle()");

            throw new UnsupportedCallbackException(null, msg);
        }

        LTPABinaryCallback cb = null;
        CallbackContext context = null;

        // Callbacks are sorted by type. If a type appears twice, the later one wins, since each
        // match overwrites cb or context.
        for (Callback callback : callbacks) {

            if (callback instanceof LTPABinaryCallback) {

                cb = (LTPABinaryCallback) callback;

            } else if (callback instanceof ContextCallback) {

                context = ((ContextCallback) callback).getContext();

            } else {

                // Any other callback type ends the loop at once; the exception carries that
                // callback and names its class.
                String msg = Messages.getString("8430",
                        new Object[] {callback.getClass().getName(), clsName + ".handle()"});

                throw new UnsupportedCallbackException(callback, msg);
            }
        }

        // The context's configuration is cast to CallbackHandlerConfig, so any other configuration
        // type raises ClassCastException here.
        CallbackHandlerConfig config = (CallbackHandlerConfig) context.getConfiguration();
        if (Logger.isDebugLogged()) {

            Logger.log(4, clsName, "The configuraion: " + config);
        }

        String username = config.getUserName();

        char[] password = config.getUserPassword();

        // Two keys are read from these properties below: the server URI, which is required, and
        // the cookie name, which is optional.
        Hashtable props = config.getProperties();

        String serverUri = (String) props.get("com.ibm.pvcws.wss.ltpaserver");

        if (serverUri == null) {

            String msg = Messages.getString("8446");
            throw new IOException(msg);
        }

        // Name of the cookie that carries the token; for example, with no property set the search
        // is for LtpaToken2.
        String ltpaCookieKey = (String) props.get("com.ibm.pvcws.wss.ltpa.tokentype");
        if (ltpaCookieKey == null) {
            ltpaCookieKey = COOKIE_KEY_LTPATOKEN2;
        }

        String binaryString = null;
        try {
            binaryString = getLTPAToken(serverUri, ltpaCookieKey, username, password);

        } catch (IOException e) {
            // An IOException from getLTPAToken passes through unchanged. Examples are an
            // unavailable library, a rejected status, or a malformed URL, since
            // MalformedURLException is an IOException.
            throw (e);
        } catch (InvocationTargetException e) {
            // Reflected library calls wrap their own exceptions in InvocationTargetException. The
            // message is taken from the wrapped cause when there is one, while the chained cause
            // stays the InvocationTargetException itself.
            Throwable targetException = e.getCause();
            if (targetException == null) {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw (ioException);
            } else {
                IOException ioException = new IOException(targetException.toString());
                ioException.initCause(e);
                throw (ioException);
            }
        } catch (Exception e) {
            // Anything else, such as a failure of newInstance on HttpClient or a failed cast of a
            // reflected result, becomes an IOException with the original chained as its cause.
            IOException ioException = new IOException(e.toString());
            ioException.initCause(e);
            throw (ioException);
        }

        // getLTPAToken returns null when no matching cookie was found, and that null is passed to
        // the callback as it is.
        cb.setBinary(binaryString);

        if (Logger.isDebugLogged()) {

            StringBuffer sbuf = new StringBuffer("< handle(Callback[])");

            Logger.log(4, clsName, sbuf.toString());
        }
    }


    /**
     * Logs in with an HTTP POST of the form fields j_username and j_password to serverURI plus
     * "/j_security_check". Returns the value of the first unexpired cookie named cookieKey that
     * the default cookie spec matches for the server host, port and path "/". Returns null when
     * the post is accepted but no such cookie exists. Throws IOException when the library is
     * unavailable or the status is neither OK nor a redirect; reflection failures propagate as
     * thrown.
     */
    private String getLTPAToken(String serverURI, String cookieKey, String username, char[] password) throws Exception {

        String binaryString = null;
        if (Logger.isDebugLogged()) {

            StringBuffer sbuf = new StringBuffer("> getLTPAToken(");
            //
            // display parameters
            sbuf.append("String serverURI[").append(serverURI).append("], ");
            sbuf.append("String cookieKey[").append(cookieKey).append("], ");
            sbuf.append("String username[").append(username).append("], ");
            // Logs only whether a password is present, never its characters.
            sbuf.append("String password[").append((password == null) ? "null" : "not null").append("])");

            Logger.log(4, clsName, sbuf.toString());
        }

        // When any static lookup failed, the reflected members may be null, so this method stops
        // before touching them.
        if (!orgApacheIsSupported) {
            String msg = Messages.getString("8445");
            throw new IOException(msg);
        }

        //----------------------------------------------------------------------------
        // Get a HttpClient object
        //----------------------------------------------------------------------------
        Object httpClient = CLASS_HTTPCLIENT.newInstance();

        // The login path is appended directly to the server URI. For a server URI whose path is
        // /app, url.getPath() below becomes /app/j_security_check; with no path it is
        // /j_security_check.
        String j_security_check = "/j_security_check";

        String urlString = serverURI + j_security_check;
        URL url = new URL(urlString);
        String ltpaServerHost = url.getHost();
        // getPort returns -1 when the URI names no port. That -1 goes to setHost as it is, and is
        // replaced by the scheme's default port only for the cookie match further down.
        int port = url.getPort();
        String protocol = url.getProtocol();

        // httpClient is created anew on each call. Its host configuration is pointed at the
        // server's host, port and scheme, so the PostMethod below needs to carry only the path.
        Object hostConfig = METHOD_GETHOSTCONFIGURATION.invoke(httpClient, EMPTY_OBJECT_LIST);
        if (hostConfig != null) {
            //----------------------------------------------------------------------------
            // Set ltpa server
            //----------------------------------------------------------------------------
            Object[] args = new Object[] {ltpaServerHost, new Integer(port), protocol};
            METHOD_SETHOST.invoke(hostConfig, args);
        }

        // Client-level parameters: the browser-compatibility cookie policy read at load time, and
        // a one-minute wait for a connection from the manager.
        Object params = METHOD_GETHTTPCLIENTPARAMS.invoke(httpClient, EMPTY_OBJECT_LIST);

        if (params != null) {
            //----------------------------------------------------------------------------
            // Use the browser compatibility cookie policy.
            //----------------------------------------------------------------------------
            Object[] args = new Object[] {FIELD_BROWSER_COMPATIBILITY};
            METHOD_SETCOOKIEPOLICY.invoke(params, args);
            //
            // Set the default connection manager timeout.
            args = new Object[] {HTTPCONNECTIONMANAGER_TIMEOUT};
            METHOD_SETCONNECTIONMANAGERTIMEOUT.invoke(params, args);
        }

        // Connection-level parameters from the client's connection manager: one minute to connect,
        // and one minute as the socket read timeout.
        Object mgr = METHOD_GETHTTPCONNECTIONMANAGER.invoke(httpClient, EMPTY_OBJECT_LIST);

        if (mgr != null) {
            //
            // Get the default connection manager params.
            params = METHOD_GETHTTPCONNECTIONMANAGERPARAMS.invoke(mgr, EMPTY_OBJECT_LIST);

            if (params != null) {
                //
                // Set connection timeout
                Object[] args = new Object[] {CONNECTTION_TIMEOUT};
                METHOD_SETCONNECTIONTIMEOUT.invoke(params, args);
                //
                // set socket timeout
                args = new Object[] {SOCKET_TIMEOUT};
                METHOD_SETSOTIMEOUT.invoke(params, args);
            }
        }

        // The post targets only the URL path; host, port and scheme come from the host
        // configuration set above.
        Object[] args = new Object[] {url.getPath()};
        Object postMethod = CONSTRUCTOR_POSTMETHOD.newInstance(args);

        // Fixed headers: a User-Agent, and a form-encoded UTF-8 content type that matches the
        // name-value body set below.
        args = new Object[] {"User-Agent", "RCP/2.0"};
        METHOD_SETREQUESTHEADER.invoke(postMethod, args);

        args = new Object[] {"Content-type", "application/x-www-form-urlencoded; charset=UTF-8"};
        METHOD_SETREQUESTHEADER.invoke(postMethod, args);

        args = new Object[] {Boolean.FALSE};
        // Redirects are not followed, so the status checked below belongs to the login response
        // itself, and a redirect status counts as success.
        METHOD_SETFOLLOWREDIRECTS.invoke(postMethod, args);

        args = new Object[] {"j_username", username};
        Object jUsername = CONSTRUCTOR_NAMEVALUEPAIR.newInstance(args);

        // With no password, the body holds only j_username. Otherwise it holds j_username then
        // j_password, with the password turned into a String for the NameValuePair.
        if (password == null) {
            Object array = Array.newInstance(CLASS_NAMEVALUEPAIR, 1);
            Array.set(array, 0, jUsername);
            args = new Object[] {array};
            METHOD_SETREQUESTBODY.invoke(postMethod, args);
        } else {
            args = new Object[] {"j_password", new String(password)};
            Object jPassword = CONSTRUCTOR_NAMEVALUEPAIR.newInstance(args);

            Object array = Array.newInstance(CLASS_NAMEVALUEPAIR, 2);
            Array.set(array, 0, jUsername);
            Array.set(array, 1, jPassword);
            args = new Object[] {array};
            METHOD_SETREQUESTBODY.invoke(postMethod, args);
        }
        //----------------------------------------------------------------------------
        // Authenticate against the LTPA server
        //----------------------------------------------------------------------------
        args = new Object[] {postMethod};
        // executeMethod returns the HTTP status boxed as an Integer through invoke, and it is
        // unboxed here.
        int statusCode = ((Integer) METHOD_EXECUTEMETHOD.invoke(httpClient, args)).intValue();

        // The connection is released for every status except -1. The cookies read later come from
        // the client state, not from the released connection.
        if (statusCode != -1) {

            METHOD_RELEASECONNECTION.invoke(postMethod, EMPTY_OBJECT_LIST);
        }
        //----------------------------------------------------------------------------
        // Accept only OK and redirect status codes
        //----------------------------------------------------------------------------
        if (statusCode != FIELD_SC_OK &&
            statusCode != FIELD_SC_MOVED_TEMPORARILY &&
            statusCode != FIELD_SC_MOVED_PERMANENTLY &&
            statusCode != FIELD_SC_SEE_OTHER &&
            statusCode != FIELD_SC_TEMPORARY_REDIRECT) {

            // Reached for any status outside SC_OK, SC_MOVED_TEMPORARILY, SC_MOVED_PERMANENTLY,
            // SC_SEE_OTHER and SC_TEMPORARY_REDIRECT (200, 302, 301, 303 and 307). The message
            // from key "8447" is formatted with the login URL.
            String msg = Messages.getString("8447", urlString);
            throw new IOException(msg);
        }

        // getDefaultSpec is static, so invoke receives a null target.
        Object cookieSpec = METHOD_GETDEFAULTSPEC.invoke(null, EMPTY_OBJECT_LIST);

        // With no explicit port, the match uses the scheme's default port, for example 443 for
        // https or 80 for http.
        if (port == -1) {
            port = url.getDefaultPort();
        }
        Object state = METHOD_GETSTATE.invoke(httpClient, EMPTY_OBJECT_LIST);
        Object cookies = METHOD_GETCOOKIES.invoke(state, EMPTY_OBJECT_LIST);
        // The match covers every cookie the client state holds after the post, for path "/" with
        // the secure flag false.
        args = new Object[] {ltpaServerHost, new Integer(port), "/", Boolean.FALSE, cookies}; // no Secure mode

        // match returns the cookies the spec finds applicable to that host, port and path. A null
        // or empty result skips the loop and leaves binaryString null.
        Object[] matchedCookies = (Object[]) METHOD_MATCH.invoke(cookieSpec, args);
        if (matchedCookies != null && matchedCookies.length > 0) {
            boolean isExpired = false;
            boolean isMatched = false;

            // The first cookie that is both unexpired and named cookieKey wins. For example, with
            // an expired LtpaToken2 followed by a live one, the live one's value is returned.
            for (Object cookie : matchedCookies) {

                isExpired = ((Boolean) METHOD_ISEXPIRED.invoke(cookie, EMPTY_OBJECT_LIST)).booleanValue();
                // cookieKey is the receiver, so a cookie with a null name simply fails the
                // comparison; handle() always passes a non-null key.
                isMatched = cookieKey.equals(METHOD_GETNAME.invoke(cookie, EMPTY_OBJECT_LIST));
                if (!isExpired && isMatched) {

                    binaryString = (String) METHOD_GETVALUE.invoke(cookie, EMPTY_OBJECT_LIST);

                    break;
                }
            }
        }

        if (Logger.isDebugLogged()) {
            //
            // display return typ.
            StringBuffer sbuf = new StringBuffer("< getLTPAToken(String, ");
            sbuf.append("String, String, char[]) returns String[");
            // Logs only whether a token was found, not its value.
            sbuf.append((binaryString == null) ? "null" : "not null").append("]");

            Logger.log(4, clsName, sbuf.toString());
        }

        // null when no matched cookie was both unexpired and named cookieKey.
        return binaryString;
    }
}
