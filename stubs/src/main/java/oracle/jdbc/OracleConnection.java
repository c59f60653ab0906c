/*
 * Stand-in for the database maker's oracle.jdbc.OracleConnection, which can't be had here: the
 * connections of the stand-in driver, OracleDriver, are OracleConnections.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection to the database.
 */
public interface OracleConnection extends Connection
{
  /** @return the name of the user the connection was opened for, which is its default schema */
  String getUserName() throws SQLException;
}
