package com.ibm.osg.service.metatype;

import org.osgi.framework.Bundle;
import org.osgi.service.metatype.MetaTypeProvider;

/**
 * The MetaType service as the console (com.ibm.osg.smfadmin) and the
 * preference store (com.ibm.eswe.preference) look it up, by this class name:
 * the metatype provider and the configuration pids of a bundle.
 */
public interface MetaTypeService {

    /** The metatype of the bundle, or null if it has none. */
    MetaTypeProvider getMetaTypeProvider(Bundle bundle);

    /** The pids of the bundle's ManagedServices that have a metatype, or null. */
    String[] getPids(Bundle bundle);

    /** The factory pids of the bundle's ManagedServiceFactories that have a metatype, or null. */
    String[] getFactoryPids(Bundle bundle);
}
