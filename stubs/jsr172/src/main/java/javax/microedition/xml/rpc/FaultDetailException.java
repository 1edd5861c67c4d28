/*
 * Stand-in for the JSR-172 (J2ME Web Services) class javax.microedition.xml.rpc.FaultDetailException,
 * which no Maven registry serves. Only the members the project calls.
 */
package javax.microedition.xml.rpc;

import javax.xml.namespace.QName;

/**
 * A SOAP fault whose detail was decoded into a value.
 */
public class FaultDetailException extends Exception {

    private final QName faultDetailName;
    private final Object faultDetail;

    public FaultDetailException(QName faultDetailName, Object faultDetail) {
        super(String.valueOf(faultDetailName));
        this.faultDetailName = faultDetailName;
        this.faultDetail = faultDetail;
    }

    public Object getFaultDetail() {
        return faultDetail;
    }

    public QName getFaultDetailName() {
        return faultDetailName;
    }
}
