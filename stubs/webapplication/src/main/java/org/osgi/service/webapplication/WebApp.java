/*
 * Part of the stand-in for org.osgi.service.webapplication (see WebApplicationActivator): the
 * one servlet registered on the HttpService for a web application. It dispatches each request
 * of its context to the web.xml servlet its url-pattern maps to (exact, then "/path/*", then
 * "*.ext", then "/"), or to the welcome files, or to a static file under /WEB-DATA/, and gives
 * the servlets a ServletContext of their own: attributes, init parameters, resources and
 * request dispatchers of this web application.
 */
package org.osgi.service.webapplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

class WebApp extends HttpServlet {

    final Bundle bundle;
    final WebApplication app;
    String context;
    String displayName;
    final Hashtable initParams;
    final Hashtable servletClasses;
    final Hashtable servletParams;
    final List<String[]> mappings;
    final List<String> welcomeFiles;

    private final Map<String, Servlet> servlets = new Hashtable<String, Servlet>();
    private final Hashtable attributes = new Hashtable();
    private ServletContext servletContext;
    private volatile String base; // the web application's context path as the client sees it

    WebApp(Bundle bundle, WebApplication app) {
        this.bundle = bundle;
        this.app = app;
        initParams = new Hashtable();
        servletClasses = new Hashtable();
        servletParams = new Hashtable();
        mappings = new ArrayList<String[]>();
        welcomeFiles = new ArrayList<String>();
    }

    /** A fresh servlet over the same deployment data (one per HttpService). */
    WebApp(WebApp web) {
        bundle = web.bundle;
        app = web.app;
        context = web.context;
        displayName = web.displayName;
        initParams = web.initParams;
        servletClasses = web.servletClasses;
        servletParams = web.servletParams;
        mappings = web.mappings;
        welcomeFiles = web.welcomeFiles;
    }

    public void init() throws ServletException {
        final ServletContext real = super.getServletContext();
        servletContext = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
            new Class[] {ServletContext.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    return contextCall(real, m, args);
                }
            });
    }

    public void destroy() {
        for (Iterator<Servlet> i = servlets.values().iterator(); i.hasNext();) {
            i.next().destroy();
        }
        servlets.clear();
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (base == null) {
            base = req.getContextPath() + req.getServletPath();
        }
        String path = req.getPathInfo();
        if (path == null || path.length() == 0) {
            resp.sendRedirect(req.getRequestURI() + "/");
            return;
        }
        // Only the root path gets welcome files here, whereas the Servlet specification applies
        // them to any request for a directory path ending in "/".
        if (path.equals("/")) {
            for (String welcome : welcomeFiles) {
                String p = "/" + welcome;
                if (match(p) != null || resource(p) != null) {
                    path = p;
                    break;
                }
            }
        }
        dispatch(path, req, resp, false);
    }

    /** Serves a context-relative path to the servlet it maps to, or from /WEB-DATA/ (dispatched: by a RequestDispatcher). */
    void dispatch(String path, HttpServletRequest req, HttpServletResponse resp, boolean dispatched)
        throws ServletException, IOException {
        String[] target = match(path);
        if (target != null) {
            // Includes get the same path-rewritten Request as forwards, and no
            // javax.servlet.include.* or javax.servlet.forward.* request attributes are set; under
            // the Servlet specification an included servlet still sees the caller's servlet path
            // and path info.
            servlet(target[0]).service(new Request(req, target[1], target[2]), resp);
            return;
        }
        URL url = path.startsWith("/WEB-INF") || path.startsWith("/META-INF") ? null : resource(path);
        if (url == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }
        String type = servletContext.getMimeType(path);
        if (type != null) {
            resp.setContentType(type);
        }
        InputStream in = url.openStream();
        try {
            if (!dispatched) {
                try {
                    OutputStream out = resp.getOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                    return;
                } catch (IllegalStateException e) {
                    // the writer is taken: the file goes through it
                }
            }
            // a page that forwards here or includes this writes through the writer, before and after
            Reader reader = new InputStreamReader(in, resp.getCharacterEncoding());
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0;) {
                resp.getWriter().write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /** {servlet name, servlet path, path info} for a path, or null when no pattern maps it. */
    String[] match(String path) {
        String[] best = null;
        for (String[] m : mappings) {
            String pattern = m[0];
            if (pattern.equals(path)) {
                return new String[] {m[1], path, null};
            }
            if (pattern.endsWith("/*")) {
                String prefix = pattern.substring(0, pattern.length() - 2);
                if ((path.equals(prefix) || path.startsWith(prefix + "/"))
                    && (best == null || best[1] == null || prefix.length() > best[1].length())) {
                    best = new String[] {m[1], prefix, path.length() > prefix.length() ? path.substring(prefix.length()) : null};
                }
            }
        }
        if (best != null) {
            return best;
        }
        for (String[] m : mappings) {
            if (m[0].startsWith("*.") && path.endsWith(m[0].substring(1))) {
                return new String[] {m[1], path, null};
            }
        }
        for (String[] m : mappings) {
            if (m[0].equals("/")) {
                return new String[] {m[1], path, null};
            }
        }
        return null;
    }

    /** The servlet of a name, created and initialized on first use. */
    synchronized Servlet servlet(final String name) throws ServletException {
        Servlet s = servlets.get(name);
        if (s == null) {
            try {
                s = (Servlet) bundle.loadClass((String) servletClasses.get(name)).newInstance();
            } catch (Exception e) {
                throw new ServletException("Cannot create servlet " + name, e);
            }
            final Dictionary params = (Dictionary) servletParams.get(name);
            s.init(new ServletConfig() {
                public String getServletName() {
                    return name;
                }

                public ServletContext getServletContext() {
                    return servletContext;
                }

                public String getInitParameter(String key) {
                    return (String) params.get(key);
                }

                public Enumeration getInitParameterNames() {
                    return params.keys();
                }
            });
            servlets.put(name, s);
        }
        return s;
    }

    URL resource(String path) {
        // A path without a leading slash is accepted and given one here, where the Servlet
        // specification has getResource throw MalformedURLException.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return bundle.getEntry(path.startsWith("/WEB-INF/") || path.startsWith("/META-INF/") ? path : "/WEB-DATA" + path);
    }

    /** The servlets' ServletContext: this web application's own parts, the rest from the HttpService. */
    Object contextCall(ServletContext real, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        Dictionary appAttributes = app.getServletContextAttributes();
        if (name.equals("getAttribute")) {
            Object value = appAttributes == null ? null : appAttributes.get(args[0]);
            return value != null ? value : attributes.get(args[0]);
        } else if (name.equals("getAttributeNames")) {
            List<Object> names = Collections.list(attributes.keys());
            if (appAttributes != null) {
                names.addAll(Collections.list(appAttributes.keys()));
            }
            return Collections.enumeration(names);
        } else if (name.equals("setAttribute") && args[1] != null) {
            attributes.put(args[0], args[1]);
            return null;
        } else if (name.equals("setAttribute") || name.equals("removeAttribute")) {
            attributes.remove(args[0]);
            return null;
        } else if (name.equals("getRequestDispatcher")) {
            return new Dispatcher((String) args[0]);
        } else if (name.equals("getInitParameter")) {
            return initParams.get(args[0]);
        } else if (name.equals("getInitParameterNames")) {
            return initParams.keys();
        } else if (name.equals("getResource")) {
            return resource((String) args[0]);
        } else if (name.equals("getResourceAsStream")) {
            URL url = resource((String) args[0]);
            return url == null ? null : url.openStream();
        } else if (name.equals("getServletContextName")) {
            return displayName != null ? displayName : bundle.getSymbolicName();
        } else if (name.equals("getContextPath")) {
            return base != null ? base : context;
        } else if (name.equals("getRealPath")) {
            return null;
        }
        try {
            return m.invoke(real, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /** Forwards to or includes a context-relative path of this web application. */
    class Dispatcher implements RequestDispatcher {
        private final String path;

        Dispatcher(String path) {
            int query = path.indexOf('?');
            // The query string is cut off and its parameters never reach the dispatched request,
            // unlike the Servlet specification, which adds them to the original request's
            // parameters.
            this.path = query < 0 ? path : path.substring(0, query);
        }

        public void forward(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
            resp.resetBuffer(); // throws IllegalStateException once the response is committed
            // The response is not committed and closed when forward returns, which the Servlet
            // specification requires of a forward.
            dispatch(path, (HttpServletRequest) req, (HttpServletResponse) resp, true);
        }

        public void include(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
            dispatch(path, (HttpServletRequest) req, (HttpServletResponse) resp, true);
        }
    }

    /** The request as the target servlet of a dispatch sees it. */
    class Request extends HttpServletRequestWrapper {
        private final String servletPath;
        private final String pathInfo;

        Request(HttpServletRequest req, String servletPath, String pathInfo) {
            super(req instanceof Request ? (HttpServletRequest) ((Request) req).getRequest() : req);
            this.servletPath = servletPath;
            this.pathInfo = pathInfo;
        }

        public String getContextPath() {
            return base;
        }

        public String getServletPath() {
            return servletPath;
        }

        public String getPathInfo() {
            return pathInfo;
        }

        public RequestDispatcher getRequestDispatcher(String path) {
            if (!path.startsWith("/")) {
                String current = servletPath + (pathInfo == null ? "" : pathInfo);
                path = current.substring(0, current.lastIndexOf('/') + 1) + path;
            }
            return new Dispatcher(path);
        }
    }
}
