/*
 * Adds a connection that is closed after the parent's result set and statement, and a total row
 * count that stays -1 until a subclass calls setTotalRowCount.
 */
package com.brilabex.persistence.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SqlResultSetIteratorWithCount<T> extends SqlResultSetIterator<T> {

    private long rowCount = -1;
    private Connection connection;

    public SqlResultSetIteratorWithCount(Connection conn, PreparedStatement ps, ResultSet rs) throws SQLException {

        super(ps, rs);
        this.connection = conn;

    }

    protected void setTotalRowCount(long count) {
        this.rowCount = count;
    }

    public long getTotalRowCount() {
        return this.rowCount;
    }

    /**
     * Since getAll calls this.close, draining with getAll also closes the connection.
     */
    public void close() throws SQLException {
        super.close();

        if (connection != null) {
            connection.close();
        }

    }
}
