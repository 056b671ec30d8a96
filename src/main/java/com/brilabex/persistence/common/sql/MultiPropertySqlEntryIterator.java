/*
 * Walks SQL result rows as entries forward or backward, adding a reverse path to the forward
 * iterator it extends. Callers run positionCursor once, then use hasNext/next or
 * hasPrevious/previous as preferReverse chooses; only that direction's flag is ever set.
 */
package com.brilabex.persistence.common.sql;

import com.brilabex.datastorage.IEntry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

public abstract class MultiPropertySqlEntryIterator<T extends IEntry> extends SqlEntryIterator<T>{
	
	private boolean _hasPrevious;
	private final boolean _preferReverse;
	public MultiPropertySqlEntryIterator(PreparedStatement ps, ResultSet rs, boolean preferReverse) throws SQLException
	{
		super();
		_ps = ps;
		_rs = rs;
		_preferReverse = preferReverse;
	}

	
	public boolean hasPrevious() throws SQLException{
		return _hasPrevious;
	}
	
	public void positionCursor() throws java.sql.SQLException{
	    // The constructor does not advance the cursor, so this must run once before hasNext, next,
	    // hasPrevious or previous; otherwise they report no rows.
	    if(_preferReverse){
	        // JDBC last and previous fail on forward-only result sets, so reverse mode needs a
	        // scrollable one.
	        _hasPrevious = _rs.last();
	    }else{
	        _hasNext = _rs.next();
	    }
	};
	
	
	/**
	 * The current row is read before stepping back, so the last row found by positionCursor comes
	 * out first.
	 */
	public T previous() throws SQLException{
		if(_hasPrevious){
			T t = getEntry(_rs);
			try{
				_hasPrevious = _rs.previous();
				return t;
			}catch(SQLException e){
				throw new IllegalStateException(e.getMessage());
			}	
		}else{
			throw new NoSuchElementException();
		}
		
	}
		
}
