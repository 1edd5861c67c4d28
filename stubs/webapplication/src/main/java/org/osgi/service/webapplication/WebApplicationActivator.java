/*
 * Stand-in for org.osgi.service.webapplication.WebApplicationActivator, the web container's
 * activator base for a web application bundle; no registry serves it. start() deploys the
 * bundle's /WEB-INF/web.xml onto the OSGi HttpService (whenever one is there) under the context
 * that /WEB-INF/wab.properties names as webapp.context (else "/" + the bundle's symbolic name):
 * its servlets (compiled JSP pages are servlets too) by their url-patterns, its welcome files,
 * its context-params, the servlet-context attributes of getWebApplication(), and the static
 * files under the bundle's /WEB-DATA/ folder. stop() withdraws it.
 */
package org.osgi.service.webapplication;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class WebApplicationActivator implements BundleActivator {

    private ServiceTracker tracker;

    public void start(final BundleContext context) throws Exception {
        final WebApplication app = getWebApplication();
        final WebApp web;
        try {
            web = new WebApp(context.getBundle(), app);
            read(web);
        } catch (Exception e) {
            app.deploymentException(e);
            return;
        }
        final String alias = web.context.length() == 0 ? "/" : web.context;
        tracker = new ServiceTracker(context, HttpService.class.getName(), null) {
            public Object addingService(ServiceReference ref) {
                HttpService http = (HttpService) context.getService(ref);
                try {
                    http.registerServlet(alias, new WebApp(web), null, http.createDefaultHttpContext());
                } catch (Exception e) {
                    app.deploymentException(e);
                }
                return http;
            }

            public void removedService(ServiceReference ref, Object service) {
                try {
                    ((HttpService) service).unregister(alias);
                } catch (IllegalArgumentException e) {
                    // it was never registered there
                }
                context.ungetService(ref);
            }
        };
        tracker.open();
    }

    public void stop(BundleContext context) throws Exception {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
    }

    /** The web application this bundle is; called once by start(). */
    protected abstract WebApplication getWebApplication();

    /** Reads wab.properties and web.xml into the web application, checking its servlet classes. */
    private static void read(WebApp web) throws Exception {
        Bundle bundle = web.bundle;
        Properties wab = new Properties();
        URL url = bundle.getEntry("/WEB-INF/wab.properties");
        if (url != null) {
            InputStream in = url.openStream();
            try {
                wab.load(in);
            } finally {
                in.close();
            }
        }
        String context = wab.getProperty("webapp.context", "/" + bundle.getSymbolicName()).trim();
        web.context = context.endsWith("/") ? context.substring(0, context.length() - 1) : context;

        url = bundle.getEntry("/WEB-INF/web.xml");
        if (url == null) {
            throw new IllegalStateException("No /WEB-INF/web.xml in bundle " + bundle.getSymbolicName());
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader("")); // the DTD is not fetched
            }
        });
        InputStream in = url.openStream();
        Element root;
        try {
            root = builder.parse(in).getDocumentElement();
        } finally {
            in.close();
        }
        web.displayName = text(root, "display-name");
        for (Element p : children(root, "context-param")) {
            web.initParams.put(text(p, "param-name"), text(p, "param-value"));
        }
        // Only servlet, servlet-mapping, context-param and welcome-file-list entries are read;
        // filter, listener, load-on-startup and security elements of web.xml are ignored, so each
        // servlet starts on its first request rather than at deployment as load-on-startup would
        // ask.
        for (Element s : children(root, "servlet")) {
            String name = text(s, "servlet-name");
            String className = text(s, "servlet-class");
            bundle.loadClass(className); // a missing class is a deployment exception
            Hashtable params = new Hashtable();
            for (Element p : children(s, "init-param")) {
                params.put(text(p, "param-name"), text(p, "param-value"));
            }
            web.servletClasses.put(name, className);
            web.servletParams.put(name, params);
        }
        for (Element m : children(root, "servlet-mapping")) {
            String name = text(m, "servlet-name");
            for (Element p : children(m, "url-pattern")) {
                web.mappings.add(new String[] {p.getTextContent().trim(), name});
            }
        }
        for (Element w : children(root, "welcome-file-list")) {
            for (Element f : children(w, "welcome-file")) {
                web.welcomeFiles.add(f.getTextContent().trim());
            }
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String text(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }
}
