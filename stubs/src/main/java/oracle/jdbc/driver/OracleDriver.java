/*
 * Stand-in for the Oracle JDBC driver (no Oracle server can be had here). Loaded by the name the
 * DATABASE template store loads, it registers itself with the DriverManager, accepts the URL
 * jdbc:oracle:<type>:@<host>:<port>:<dbname> and hands every connection on to an embedded H2
 * database in Oracle compatibility mode, named <dbname>. Host and port are only parsed: the
 * database runs inside this JVM, in memory, or in files under the folder that the system
 * property oracle.standin.dir names.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

	/**
	 * Only the SID form host:port:dbname matches, with no dots or dashes in dbname; the real
	 * driver also takes //host:port/service and TNS descriptor URLs.
	 */
	private static final Pattern URL = Pattern.compile("jdbc:oracle:(\\w+):@([^:]+):(\\d+):(\\w+)");

	private final Driver h2 = new org.h2.Driver();

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (url == null) {
			throw new SQLException("The url cannot be null");
		}
		Matcher m = URL.matcher(url);
		if (!m.matches()) {
			// not ours: the DriverManager asks the next driver
			return null;
		}
		String dir = System.getProperty("oracle.standin.dir");
		String where = dir == null ? "mem:" + m.group(4) + ";DB_CLOSE_DELAY=-1" : "file:" + new File(dir, m.group(4)).getAbsolutePath();
		return h2.connect("jdbc:h2:" + where + ";MODE=Oracle", info);
	}

	public boolean acceptsURL(String url) {
		return url != null && URL.matcher(url).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	/**
	 * Fixed at 1, unlike the real driver's release number.
	 */
	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
