/*
 * SAX parser factory that keeps SAX2 feature flags in a Hashtable and hands that same table object
 * to each CLDCSAXParser it creates. The constructor sets the defaults. setNamespaceAware and
 * setValidating keep the matching flags in step with the base factory settings, while setFeature
 * changes only the table.
 */
package com.ibm.xml.b2b.wme;

import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class J2MESAXParserFactory extends SAXParserFactory {
    
    private Hashtable features = new Hashtable();
    
    /**
     * Every put in this class stores one of these two instances, which is why getFeature can
     * compare with == instead of equals.
     */
    private static final Boolean FALSE = new Boolean(false);
    private static final Boolean TRUE = new Boolean(true);
    private static final String SAX2_FEATURES = "http://xml.org/sax/features/";

    public J2MESAXParserFactory() {

        features.put(SAX2_FEATURES + "validation", FALSE);
        features.put(SAX2_FEATURES + "namespaces", FALSE);
        // namespace-prefixes is always stored as the inverse of namespaces.
        features.put(SAX2_FEATURES + "namespace-prefixes", TRUE);
        features.put(SAX2_FEATURES + "external-general-entities", FALSE);
        features.put(SAX2_FEATURES + "external-parameter-entities", FALSE);
    }

    public SAXParser newSAXParser()
        throws ParserConfigurationException, SAXException {
        return new CLDCSAXParser(isValidating(), isNamespaceAware(), features);
    }

    /**
     * A name that has no entry in the table throws SAXNotRecognizedException.
     */
    public boolean getFeature(String name)
        throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        Boolean result = (Boolean)features.get(name);
        if (result == null) {
            throw new SAXNotRecognizedException(name);
        } else {
            return result == TRUE;
        }
    }
    
    public void setFeature(String name, boolean value) 
        throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // The getFeature call also rejects unknown names, so setFeature can only change the five
        // flags set in the constructor.
        boolean prev = getFeature(name);

        if (prev != value) {
            features.put(name, value ? TRUE : FALSE);
        }
    }

    public void setNamespaceAware(boolean awareness) {
        super.setNamespaceAware(awareness);
        features.put(SAX2_FEATURES + "namespaces", awareness ? TRUE : FALSE); 
        // Turning namespaces on switches namespace-prefixes off, and the reverse.
        features.put(SAX2_FEATURES + "namespace-prefixes", awareness ? FALSE : TRUE);
    }
    
    public void setValidating(boolean validating) {
        super.setValidating(validating);
        features.put(SAX2_FEATURES + "validation", validating ? TRUE : FALSE);
    }
}
