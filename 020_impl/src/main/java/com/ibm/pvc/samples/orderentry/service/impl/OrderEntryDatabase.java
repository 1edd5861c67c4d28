package com.ibm.pvc.samples.orderentry.service.impl;

import com.ibm.db2e.jdbc.DB2eDataSource;
import com.ibm.pvc.samples.orderentry.common.Customer;
import com.ibm.pvc.samples.orderentry.common.Order;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.eclipse.core.runtime.Platform;

/**
 *  Provides a database interface.
 **/
public class OrderEntryDatabase {
	private DB2eDataSource ds = null;
	private String oedbUrl = null;

	// returns a list of all customers
	public Vector getCustomerList() throws IOException {
		Vector entries = new Vector(8);

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();
			stmt = conn.createStatement();

			// Columns are read by position, so the select order must match the setters below.
			rs = stmt
					.executeQuery("SELECT CUST_ID, NAME, ICON FROM customer");

			Customer vc;
			while (rs.next()) {
				vc = new Customer();

				vc.setId(rs.getString(1));
				vc.setName(rs.getString(2));
				vc.setImage(rs.getString(3));

				entries.addElement(vc);
			}
		} catch (Exception e) {
			System.out.println("******* ERROR " + e);
			e.printStackTrace();
			throw new IOException("EXCEPTION -- Error getting customer list");
		} finally {
			// close the database even if the select failed
			close(rs);
			close(stmt);
			close(conn);
		}
		return entries;
	}

	/**
	 * Get an entry for the given customerId
	 * 
	 * @param customerId
	 *            customerId to get entry for
	 * @return entry for customerId
	 */
	public Customer getCustomer(String customerId) throws IOException {
		Customer vc = null;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();
			stmt = conn.prepareStatement("SELECT NAME, ICON FROM customer"
					+ " WHERE CUST_ID = ?");
			stmt.setString(1, customerId);

			rs = stmt.executeQuery();

			// Returns null when no customer has this id.
			if (rs.next()) {
				vc = new Customer();

				vc.setId(customerId);
				vc.setName(rs.getString(1));
				vc.setImage(rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();

			throw new IOException(
					"EXCEPTION -- Error reading customer icon");
		} finally {
			// close the database even if the select failed
			close(rs);
			close(stmt);
			close(conn);
		}
		return vc;
	}

	public Vector getCustomerOrders(String customerId) throws IOException {
		Vector entries = new Vector(8);

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();
			stmt = conn.prepareStatement("SELECT ORDER_ID,CANS,BOTTLES,STATUS "
					+ "FROM orderdetail " + "WHERE cust_id = ?");
			stmt.setString(1, customerId);

			rs = stmt.executeQuery();

			Order vo;
			while (rs.next()) {
				vo = new Order();

				vo.setOrderId(rs.getString(1));
				vo.setCansOrdered(rs.getString(2));
				vo.setBottlesOrdered(rs.getString(3));
				vo.setStatus(rs.getString(4));

				entries.addElement(vo);
			}

		} catch (Exception e) {
			// The cause is dropped here; callers see only this message.
			throw new IOException(
			"EXCEPTION -- Error reading customer orders");

		} finally {
			// close the database even if the select failed
			close(rs);
			close(stmt);
			close(conn);
		}
		return entries;
	}

	/**
	 * Creates a default embedded DB2e database in the platform instance
	 * area if one is not already present.
	 *  
	 * @param wsPath
	 *            not used
	 * @param reset
	 *            If boolean true drop the tables and insert the starter customers.
	 * 
	 * @exception IOException
	 */
	public void initDB(String wsPath, boolean reset) throws IOException {
        // The database lives in the platform instance area, and wsPath is not consulted.
        URL url = Platform.getInstanceLocation().getURL();
        String baseURL;   
    	try {
    		baseURL = Platform.asLocalURL(url).getPath();
    	} catch (IOException e){
    		throw new IOException("Unable to locate locate platform instance area for database creation. Cannot continue");
    	}
		
		String absPath1 = baseURL + File.separator + "OEdb2eDB";
		// The trailing separator is part of the URL; an instance area at /ws gives
		// "jdbc:db2e:/ws/OEdb2eDB/".
		String absPath = new File( absPath1 ).getAbsolutePath() +  File.separator;
		File file = new File( absPath );
		// The directory is created only when it is not already there, and only a failed mkdirs
		// throws.
		if ( file.isDirectory() == false )
	        if ( file.mkdirs() == false )
	        	throw new IOException("EXCEPTION -- Unable to create directory: " + file.getAbsolutePath());
	        	
		//oedb server path and name
		this.oedbUrl= "jdbc:db2e:" + absPath;
		
		// Every other method reaches the database through ds, so initDB must run first; before
		// that, getConnection throws NullPointerException, which callers catch like any other
		// database error.
		ds = new DB2eDataSource();
		ds.setUrl(oedbUrl);
		
		Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			
			// The drops ignore errors because the tables may not exist yet.
			if (reset) {
				try {
					stmt.executeUpdate("DROP TABLE customer");
				} catch (SQLException e) {
				}
				try {
					stmt.executeUpdate("DROP TABLE orderdetail");
				} catch (SQLException e) {
				}
			}
			// This create fails if the table exists,
			// but don't care so just catch the exception and continue.
			try {
				stmt.executeUpdate("CREATE TABLE customer ("
						+ "CUST_ID\t\tCHAR(6) primary key, "
						+ "NAME VARCHAR(40), "
						+ "ICON VARCHAR(40) )");
			} catch (SQLException e) {
			}
			// insert the starter set of customers when resetting
			if (reset){
				// These inserts are not guarded, so any SQLException here aborts initialization
				// and surfaces as the IOException below.
				stmt.executeUpdate("INSERT INTO customer VALUES ('111111','SpeedyMarket','speedymarket')");
				stmt.executeUpdate("INSERT INTO customer VALUES ('111112','Quick Stop','quickstop')");
				stmt.executeUpdate("INSERT INTO customer VALUES ('100003','Marine Mart','marinemart')");
			}
			// This create fails if the table exists,
			// but don't care so just catch the exception and continue.
			try {
				stmt.executeUpdate("CREATE TABLE orderdetail ("
						+ "ORDER_ID CHAR(6) primary key, " + "CUST_ID CHAR(6), "
						+ "ORDER_DATE DATE, " + "CANS VARCHAR(10), "
						+ "BOTTLES VARCHAR(10), " + "STATUS CHAR(1) )");
			} catch (SQLException e) {
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new IOException("EXCEPTION -- Error initializing DataBase");
		} finally {
			close(rs);
			close(stmt);
			close(conn);
		}
	}
	
	public synchronized String storeOrder(String customerId, String cans, String bottles) {
		String orderId = null;

		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			// Only the exact string "0" for both counts is skipped, and the method then returns
			// null, as it does on any failure.
			if ("0".equals(cans) && "0".equals(bottles)) {
				// no need to store orders for zero cans and zero bottles
				return orderId;
			}

			// create an order id based on the current time, moved past any id already stored
			conn = getConnection();
			orderId = freeOrderId(conn, getNextOrderId());
			stmt = conn.prepareStatement("insert into orderdetail "
					+ "(order_id, cust_id, cans, bottles, status) values "
					+ "(?, ?, ?, ?, ?)");
			stmt.setString(1, orderId);
			stmt.setString(2, customerId);
			stmt.setString(3, cans);
			stmt.setString(4, bottles);
			stmt.setString(5, String.valueOf(Order.QUEUED));
			// Every new order starts in status Order.QUEUED, stored as a single character in the
			// CHAR(1) column.
			stmt.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			orderId = null;

		} finally {
			close(stmt);
			close(conn);
		}
		return orderId;
	}

	/**
	 * Updates the database associated with the transaction.
	 * 
	 * @param id
	 *            ID of order
	 * @param status
	 *            new status of order
	 */
	public void setOrderStatus(String id, String status) {

		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = getConnection();
			stmt = conn.prepareStatement(
					"update orderdetail set status = ? where order_id = ?");
			stmt.setString(1, status);
			stmt.setString(2, id);

			// An id with no matching row updates nothing and reports nothing; errors are only
			// printed.
			stmt.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(stmt);
			close(conn);
		}
	}

	/**
	 * Create an orderId, taking care to create one that is inside the bounds of
	 * the order table size.
	 * 
	 * @return an order ID based on the current time
	 */
	protected String getNextOrderId() {
		// The last seven digits of the time, minus the final one, give six characters to fit
		// ORDER_ID CHAR(6). For example, 1700000123456 gives "012345".
		String retValue = Long.toString(System.currentTimeMillis());
		if (retValue.length() >= 7) {
			retValue = retValue.substring(retValue.length() - 7, retValue
					.length() - 1);
		}
		return retValue;
	}

	private String freeOrderId(Connection conn, String candidate) throws SQLException {
		PreparedStatement check = conn.prepareStatement(
				"SELECT ORDER_ID FROM orderdetail WHERE ORDER_ID = ?");
		try {
			String id = candidate;
			for (int i = 0; i < 1000000; i++) {
				check.setString(1, id);
				ResultSet rs = check.executeQuery();
				boolean taken;
				try {
					taken = rs.next();
				} finally {
					close(rs);
				}
				if (!taken) {
					return id;
				}
				String next = Long.toString((Long.parseLong(id.trim()) + 1) % 1000000);
				while (next.length() < 6) {
					next = "0" + next;
				}
				id = next;
			}
			return candidate;
		} finally {
			close(check);
		}
	}

	/**
	 * Provide a connection to the database. Warning: Clients are essentially
	 * responsible for closing the connections when they are done. This is
	 * ensured through the close() methods.
	 */
	private Connection getConnection() throws Exception {
		return ds.getConnection();
	}

	///////////////////////////////////////////////////////////////////
	// methods for quietly closing JDBC resources;
	// any Throwable on close is ignored

	private void close(Connection c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
			}
		}
	}

	private void close(Statement c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
			}
		}
	}

	private void close(ResultSet c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
			}
		}
	}

}
