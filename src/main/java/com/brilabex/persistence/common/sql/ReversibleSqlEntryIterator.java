/*
 * Reads SQL result rows as entries in either direction, using the statement and result set held in
 * inherited fields and the getEntry conversion. positionCursor must run first: it puts the cursor
 * on the first row for forward reading or on the last row for backward reading.
 */
package com.brilabex.persistence.common.sql;

import com.brilabex.datastorage.IEntry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

/**
 * An entry iterator over a {@link ResultSet} that can also move backwards
 * using {@link ResultSet#last()} and {@link ResultSet#previous()}.
 */
public abstract class ReversibleSqlEntryIterator<T extends IEntry> extends SqlEntryIterator<T>
{
    private boolean _hasPrevious;

    public ReversibleSqlEntryIterator(PreparedStatement ps, ResultSet rs, boolean reverse) throws SQLException
    {
        _ps = ps;
        _rs = rs;
    }

    public boolean hasPrevious() throws SQLException
    {
        return _hasPrevious;
    }

    public void positionCursor(boolean forward) throws SQLException {
        // Initialize _hasNext or _hasPrevious

        if(forward)
            _hasNext = _rs.next();
        else
            _hasPrevious = _rs.last();
    }

    /**
     * Converts the current row and then steps back. Once previous() finds no earlier row, or
     * last() found none on an empty result, later calls throw NoSuchElementException. A cursor
     * error becomes an IllegalStateException that carries only the message.
     */
    public T previous() throws SQLException
    {
        if (_hasPrevious)
        {
            T t = getEntry(_rs);
            try
            {
                _hasPrevious = _rs.previous();
            }
            catch (SQLException e)
            {
                throw new IllegalStateException(e.getMessage());
            }
            return t;
        }

        throw new NoSuchElementException();
    }
}
