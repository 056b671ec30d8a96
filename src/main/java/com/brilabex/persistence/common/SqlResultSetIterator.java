/*
 * Adapts a JDBC ResultSet to an iterator that reads one row ahead: the constructor moves to the
 * first row, and each next converts the current row with the subclass's getEntry before advancing,
 * so hasNext only reports whether a row is waiting. The iterator owns the result set and its
 * prepared statement and closes both together; getAll drains the remaining rows and then closes.
 */
package com.brilabex.persistence.common;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.ICloseableIterator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;

public abstract class SqlResultSetIterator<T> implements ICloseableIterator<T> {
    private final static Logger _log = LogUtilities.getInstance().getDatabaseLogger(SqlResultSetIterator.class);
    private ResultSet _rs;
    private PreparedStatement _ps;
    private boolean _hasNext;

    public SqlResultSetIterator(PreparedStatement ps, ResultSet rs) throws SQLException {
        _ps = ps;
        _rs = rs;
        // An empty result leaves hasNext false from the start.
        _hasNext = rs.next();
    }

    @Override
    public boolean hasNext() {
        return _hasNext;
    }

    protected abstract T getEntry(ResultSet rs) throws SQLException;

    @Override
    public T next() {
        if (_hasNext) {
            try {
                T t = getEntry(_rs);
                // getEntry must read only the current row and not move the cursor, since the
                // advance happens right after it.
                _hasNext = _rs.next();
                return t;
            } catch (SQLException e) {
                // Iterator.next cannot throw checked exceptions, so the failure is rethrown
                // unchecked, keeping only the message.
                throw new IllegalStateException(e.getMessage());
            }
        } else {
            throw new NoSuchElementException();
        }
    }

    public void close() throws SQLException {
        Deque<SQLException> exceptions = new ArrayDeque<>();

        if (_rs != null) {
            try {
                _rs.close();
            } catch (SQLException e) {
                _log.error("Encountered error disposing result set", e);
                exceptions.add(e);
            }
        }

        if (_ps != null) {
            try {
                _ps.close();
            } catch (SQLException e) {
                _log.error("Encountered error disposing prepared statement", e);
                exceptions.add(e);
            }
        }

        // Both resources are closed even if the first fails; when both fail, the statement's
        // exception, added last, is thrown and the result set's is only logged.
        if (exceptions.size() > 0) {
            throw exceptions.getLast();
        }
    }

    @Override
    public List<T> getAll() {
        List<T> entries = new ArrayList<>();
        while (this.hasNext()) {
            entries.add(this.next());
        }

        try {
            // Close errors are dropped so the entries already read are still returned.
            this.close();
        } catch (Exception ignored) {
        }
        return entries;
    }

}
