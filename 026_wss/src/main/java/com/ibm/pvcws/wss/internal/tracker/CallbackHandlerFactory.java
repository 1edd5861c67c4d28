package com.ibm.pvcws.wss.internal.tracker;

import javax.security.auth.callback.CallbackHandler;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Factory to support tracking the Callback handler services
 */

public class CallbackHandlerFactory {

    // the instance for this class
    private static CallbackHandlerFactory callbackHandlerFactory = null;

    // the service tracker used to track the callbackHandler services
    private ServiceTracker tracker = null;

    /*-------------------------------------------------------------------------
     * private constructor of the CallbackHandlerFactory.
     * @param context the BundleContext used to open the service tracker.
     ------------------------------------------------------------------------*/
    private CallbackHandlerFactory(BundleContext context) {
        tracker = null;
        // The JAAS interface is resolved once by name and cached for later constructions.
        if (callbackHandlerClass == null) {
            try {
                callbackHandlerClass =
                                Class.forName("javax.security.auth.callback.CallbackHandler");
            }
            catch (ClassNotFoundException ce) {
                throw new NoClassDefFoundError(ce.getMessage());
            }
        }
        // Handlers are found only if they are registered under the JAAS CallbackHandler interface
        // name.
        tracker = new ServiceTracker(context, callbackHandlerClass.getName(), null);
        tracker.open();
    }

    /*-------------------------------------------------------------------------
     * This method creates an instance of this class if one does not already exists
     * @param context the BundleContext used to open the service tracker.
     +-------------------------------------------------------------------------*/
    public static void instantiate(BundleContext context) {
        // The first call fixes the BundleContext; later calls do nothing.
        if (callbackHandlerFactory == null)
            callbackHandlerFactory = new CallbackHandlerFactory(context);
        return;
    }

    /**
     * This method returns the only instance of this class.
     * @return the CallbackHandlerFactory of this class
     */
    public static CallbackHandlerFactory getInstance() {
        // Returns null until instantiate has run.
        return callbackHandlerFactory;
    }

    /**
     * This method returns an instance of our SPI CallbackHandler.
     * @param className the name of the callbackHandler to return
     * @return the callbackHandler instance, or null if it's not found
     */
    public CallbackHandler getCallbackHandler(String className) {
        CallbackHandler callbackHandler = null;
        // getServices yields null when there are no handlers, which gives a null result.
        Object[] availableSvcs = tracker.getServices();

        if (availableSvcs != null) {
            for (int i = 0; i < availableSvcs.length; i++) {
                String name = availableSvcs[i].getClass().getName();
                // The lookup key is the handler's concrete class name compared without case, so
                // two handlers of the same class cannot be told apart; the first one wins.
                if (name.equalsIgnoreCase(className)) {
                    callbackHandler = (CallbackHandler) availableSvcs[i];
                    break;
                }
            }
        }
        return callbackHandler;
    }

    static Class callbackHandlerClass = null;
}
