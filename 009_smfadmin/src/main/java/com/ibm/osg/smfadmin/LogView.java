/*
 * Shows the framework log as a table: doGet runs processGet in a privileged block, and processGet
 * prints a GET form listing every registered log reader by service id, then resolves the chosen
 * reader through getLogService and builds an HTMLTable with one row per log entry. The fields
 * logReaderService and holdingSer live on the servlet instance and persist between requests.
 * getLogService ungets the previously held reference before getting a new one. Entry messages,
 * bundle locations and stack traces are HTML-escaped, and getStackTrace follows nested exceptions
 * by reflection.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

/**
* Utility class to display the log in a tabular format.
*/
public class LogView extends HttpServlet {
	SMFAdminBundle adminBundle;
	/**
	 * Reader obtained on the latest request; each request overwrites it.
	 */
	LogReaderService logReaderService = null;
	/**
	 * Reference whose service this servlet currently holds; the next getLogService call releases
	 * it first.
	 */
	ServiceReference holdingSer = null;

	public LogView(SMFAdminBundle bundle) {
		adminBundle = bundle;
	}
	
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {
		res.setContentType("text/html;charset=utf-8");
		try {
			try {
				AccessController.doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws Exception {
								processGet(req, res);
								return null;
							}
						}
					);
			}
			catch (PrivilegedActionException e) {
				// Unwraps the checked exception so IOException and ServletException propagate;
				// anything else is logged.
				throw e.getException();
			}
		}
		catch(IOException e) {
			throw e;
		}
		catch(ServletException e) {
			throw e;
		}
		catch (Exception e) {
			SMFAdminBundle.logError("Error in logview", e);
		}
	}
	
	public void processGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		Utils.setHeader(res);
		PrintWriter out = res.getWriter();
		MessageFormat msg = Utils.getMessageFormat(req, adminBundle);
		String titleText = msg.getString("LOG_SERVICE_TITLE");
		String dataText = msg.getString("LOG_DATA_TITLE");
		String errText = msg.getString("LOG_SERVICE_ERROR");
		String buttonGo= msg.getString("LOG_GO");
		
		// With no reader references, the page shows only the error title and is closed, with no
		// form and no table.
		if (SMFAdminBundle.logReaderRef.size() == 0) {
			Utils.writeTitle(out, errText, titleText, "", titleText, msg);
			Utils.closePage(out, msg);
			return;
		}
		
		Utils.writeTitle(out, "", titleText, "", titleText, msg);
		
		// The form submits to the same URI by GET, so the chosen service id returns as the
		// LogReader parameter.
		HTMLForm form = new HTMLForm(HTMLForm.GET, Utils.constructURI(req, null), "");
		HTMLSelect logReaderSelect = new HTMLSelect("LogReader", false, "1");
		
		String logReaderID = req.getParameter("LogReader");
		for (int i = 0; i < SMFAdminBundle.logReaderRef.size(); i++) {
			ServiceReference service = (ServiceReference) SMFAdminBundle.logReaderRef.get(i);
			if (service == null)
				continue;
			Long id = (Long) service.getProperty(Constants.SERVICE_ID);
			String sId = id.toString();
			// An option is preselected when its id string equals the parameter; for example, "12"
			// preselects the reader with service id 12.
			logReaderSelect.addOption(sId, escapeHtml(service.getBundle().getLocation()), sId.equals(logReaderID));
		}
		
		form.addLabel(msg.getString("LOG_CHOOSE_READER"), "LogReader", true);
		form.addBreak(1);
		form.addSelect(logReaderSelect);
		form.addInput("submit", "go", buttonGo, buttonGo, false);
		out.print(form.construct());
		
		// An absent parameter picks the default reader; a present one is parsed as a service id.
		if (logReaderID != null) {
			logReaderService = getLogService(new Long(logReaderID));
		} else {
			logReaderService = getLogService(null);
		}
		
		out.print(new StringBuffer("<H3>").append(dataText).append("</H3>").toString());
		
		if (logReaderService == null) {
			out.print(new StringBuffer("<P>").append(errText).append("</P>").toString());
			Utils.closePage(out, msg);
			return;
		}
		
		HTMLTable table = new HTMLTable(1, msg.getString("LOG_TABLE_SUMMARY"), "logview");
		table.createHeading(new String[] {msg.getString("LOG_LEVEL"), msg.getString("LOG_TIME"), msg.getString("LOG_MESSAGE"), msg.getString("LOG_SERVICE")});
		// Column 0 holds the level text, kept on one line.
		table.setNoWrap(0);
		
		for (Enumeration entries = logReaderService.getLog(); entries.hasMoreElements();) {
			String [] cells = new String[4];
			LogEntry entry = (LogEntry) entries.nextElement();
			
			cells[0] = getLogLevel(entry.getLevel(), msg);
			cells[1] = new Date(entry.getTime()).toString();
			// String.valueOf turns a null message into "null" before escaping; the formatted
			// trace, already escaped inside, is appended after it.
			cells[2] = new StringBuffer(escapeHtml(String.valueOf(entry.getMessage()))).append(getStackTrace(null, entry.getException())).toString();
			
			ServiceReference sReference = entry.getServiceReference();
			StringBuffer serviceClass = ServiceMain.fillServiceClass(sReference);
			// With a service reference, its id is appended in brackets; otherwise the bundle
			// location and bundle id are added, e.g. "loc[5]".
			if (sReference != null) {
				serviceClass.append(new StringBuffer("[").append(sReference.getProperty(Constants.SERVICE_ID)).append("]").toString());
			} else {
				Bundle bundle = entry.getBundle();
				if (bundle != null) {
					serviceClass.append(new StringBuffer(escapeHtml(String.valueOf(bundle.getLocation()))).append("[").toString());
					serviceClass.append(new StringBuffer(String.valueOf(bundle.getBundleId())).append("]").toString());
				}
			}

			cells[3] = serviceClass.toString();
			table.createRow(cells);
		}
		
		out.write(table.construct());
		Utils.closePage(out, msg);
	}
	
	/**
	 * Returns "" for a null exception; otherwise writes the escaped trace inside pre tags into sw,
	 * creating it on the outer call. Recursive calls pass the same writer, so all nested traces
	 * accumulate in one buffer, and only the outer call's return value matters.
	 */
	private String getStackTrace(StringWriter sw, Throwable exception) {
		if (exception == null) {
			return("");
		}
			
		if (sw == null) {
			sw = new StringWriter();
		}
		
		PrintWriter pw = new PrintWriter(sw);
		pw.print("<p><pre>");
		StringWriter trace = new StringWriter();
		PrintWriter tracePw = new PrintWriter(trace);
		exception.printStackTrace(tracePw);
		tracePw.flush();
		pw.print(escapeHtml(trace.toString()));
		pw.print("</pre>");
		pw.flush();
		
		Method[] methods = exception.getClass().getMethods();
		int length = methods.length;
		// The Throwable class is cached in a static field and loaded on first use.
		Class throwableClass = LogView.throwableClass;
		
		if (throwableClass == null) {
            try {
                LogView.throwableClass = throwableClass = Class.forName("java.lang.Throwable");
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
		
		// follow public no-argument getters returning a Throwable to print nested exceptions
		for (int i = 0; i < length; i++) {
            Method method = methods[i];
            // Only public no-argument getters whose return type is Throwable or a subclass
            // qualify, e.g. getCause.
            if (!Modifier.isPublic(method.getModifiers())
                || !method.getName().startsWith("get")
                || !throwableClass.isAssignableFrom(method.getReturnType())
                || method.getParameterTypes().length != 0) {
                continue;
            }
            // A getter that cannot be invoked or throws is skipped silently.
            try {
             	Throwable nestedException = (Throwable)method.invoke(exception, (Object[])null);
             	// Skipping null and the exception itself stops a getter that returns its own
             	// exception from recursing forever.
             	if (nestedException == null || nestedException == exception) {
                	continue;
             	}
            	sw.write("<p>Nested Exception:");
             	getStackTrace(sw, nestedException);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        
        return sw.getBuffer().toString();
	}

	/**
	 * Escapes the five characters that are special in HTML, e.g. "a<b" becomes "a&lt;b". Null
	 * stays null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Maps the four LogService levels to localized text; any other value is shown as its number,
	 * e.g. 7 becomes "7".
	 */
	private String getLogLevel(int level, MessageFormat msg) {
		switch (level) {
		case LogService.LOG_ERROR:
			return msg.getString("LOG_ERROR");
		case LogService.LOG_WARNING:
			return msg.getString("LOG_WARNING");
		case LogService.LOG_INFO:
			return msg.getString("LOG_INFO");
		case LogService.LOG_DEBUG:
			return msg.getString("LOG_DEBUG");
		default:
			return new StringBuffer().append(level).toString();
		}
	}
	
	private LogReaderService getLogService(Long selectedValue) {
		LogReaderService logReaderService = null;
		// Releasing the old reference first keeps at most one reader service held by this servlet.
		if (holdingSer != null) {
			adminBundle.bc.ungetService(holdingSer);
			holdingSer = null;
		}
		
		if (selectedValue == null) {
			// no selection: use the reader with the lowest service id
			Long lastId = null;
			int size = SMFAdminBundle.logReaderRef.size();
			for (int i = 0; i < size; i++) {
				ServiceReference service = (ServiceReference) SMFAdminBundle.logReaderRef.get(i);
				if (service == null)
					continue;
				// The first entry sets the starting id, and later entries replace it only when
				// their id is smaller; ids 14, 9, 11 pick 9.
				if (i == 0) {
					lastId = (Long) service.getProperty(Constants.SERVICE_ID);
					holdingSer = service;
				} else {
					Long id = (Long) service.getProperty(Constants.SERVICE_ID);
					if (id.compareTo(lastId) < 0){
						lastId = id;
						holdingSer = service;
					}
				}
			}
			
			if (holdingSer != null) {
				logReaderService = (LogReaderService) adminBundle.bc.getService(holdingSer);
			}

			return logReaderService;
		}
		
		try {
			// The filter names no class, so any service with that id matches, and the first
			// reference returned is held; any exception is logged and null returned.
			ServiceReference[] references = adminBundle.bc.getServiceReferences(null, new StringBuffer("(service.id=").append(selectedValue).append(")").toString());
			if (references != null) {
				holdingSer = references[0];
				if (holdingSer != null) {
					logReaderService = (LogReaderService) adminBundle.bc.getService(holdingSer);
				}
			}
		} catch (Throwable t) {
			SMFAdminBundle.logError("Exception obtaining LogReaderService", t);
		}
		
		return logReaderService;		
	}
	
	/**
	 * Static, so the cached class is shared by all LogView instances.
	 */
	static Class throwableClass;
}
