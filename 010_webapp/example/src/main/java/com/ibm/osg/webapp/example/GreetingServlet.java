/*
 * Handles a GET by filling a fresh Greeting from the request parameters and printing one line per
 * repetition. For example, ?name=Ann&times=2 prints "Hello, Ann" twice.
 */
package com.ibm.osg.webapp.example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.osg.webapp.jsp.JspRuntime;

/**
 * Sets the Greeting bean's properties from the request parameters (as a page's
 * jsp:setProperty property="*" does) and writes them back.
 */
public class GreetingServlet extends HttpServlet {

	protected void doGet (HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		Greeting greeting = new Greeting ();
		try {
			JspRuntime.jspBeanSetProperty (request, greeting, "*", null, null);
			// The content type is set before getWriter is called so that its encoding applies to
			// the writer.
			response.setContentType ("text/plain");
			PrintWriter out = response.getWriter ();
			int times = ((Integer) JspRuntime.jspBeanGetProperty (greeting, "times")).intValue ();
			for (int i = 0; i < times; i++)
				out.println ("Hello, " + JspRuntime.jspBeanGetProperty (greeting, "name"));
		} catch (Exception e) {
			// Any failure reaches the container as a ServletException, including a times value
			// that does not convert to an int.
			throw new ServletException (e);
		}
	}
}
