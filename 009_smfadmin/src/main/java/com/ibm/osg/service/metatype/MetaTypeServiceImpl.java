package com.ibm.osg.service.metatype;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeProvider;

/**
 * MetaTypeService that hands each call on to the standard OSGi
 * org.osgi.service.metatype.MetaTypeService registered in the framework
 * (its MetaTypeInformation is the bundle's MetaTypeProvider and holds the
 * pids). Without that service, or for a bundle without metatype, it answers
 * null.
 */
public class MetaTypeServiceImpl implements MetaTypeService {

    private static final String OSGI_METATYPE_CLASS = "org.osgi.service.metatype.MetaTypeService";

    private BundleContext context;

    public MetaTypeServiceImpl(BundleContext context) {
        this.context = context;
    }

    public MetaTypeProvider getMetaTypeProvider(Bundle bundle) {
        return getInformation(bundle);
    }

    public String[] getPids(Bundle bundle) {
        MetaTypeInformation info = getInformation(bundle);
        return info == null ? null : emptyToNull(info.getPids());
    }

    public String[] getFactoryPids(Bundle bundle) {
        MetaTypeInformation info = getInformation(bundle);
        return info == null ? null : emptyToNull(info.getFactoryPids());
    }

    private MetaTypeInformation getInformation(Bundle bundle) {
        // The service is looked up on every call, so it may come and go between calls.
        ServiceReference ref = context.getServiceReference(OSGI_METATYPE_CLASS);
        if (ref == null)
            return null;
        org.osgi.service.metatype.MetaTypeService mts =
            (org.osgi.service.metatype.MetaTypeService)context.getService(ref);
        // The service can go away between getServiceReference and getService.
        if (mts == null)
            return null;
        try {
            MetaTypeInformation info = mts.getMetaTypeInformation(bundle);
            // a bundle without any metatype has no provider
            if (info == null || (emptyToNull(info.getPids()) == null && emptyToNull(info.getFactoryPids()) == null))
                return null;
            return info;
        } finally {
            // Released even when getMetaTypeInformation throws.
            context.ungetService(ref);
        }
    }

    private static String[] emptyToNull(String[] pids) {
        // Callers treat an empty array like no pids, so both become null.
        return (pids == null || pids.length == 0) ? null : pids;
    }
}
