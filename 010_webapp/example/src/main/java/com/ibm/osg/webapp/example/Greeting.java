package com.ibm.osg.webapp.example;

/**
 * The bean the greeting servlet fills from the request.
 */
public class Greeting {
	/**
	 * These defaults stay when the request names no such parameter.
	 */
	private String name = "world";
	private int    times = 1;

	public String getName () { return name; }
	public void setName (String name) { this.name = name; }
	public int getTimes () { return times; }
	public void setTimes (int times) { this.times = times; }
}
