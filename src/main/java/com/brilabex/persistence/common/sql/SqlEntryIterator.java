/*
 * Turns a JDBC result set into an entry iterator by staying one row ahead: _hasNext records
 * whether the cursor sits on an unread row, and subclasses convert rows in getEntry.
 */
package com.brilabex.persistence.common.sql;

import com.brilabex.datastorage.IEntry;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class SqlEntryIterator<T extends IEntry> implements IDataEntryCloseableIterator<T>{
	
	protected ResultSet _rs;
	protected PreparedStatement _ps;
	protected boolean _hasNext;
	protected Connection _connection;

	protected SqlEntryIterator(){
	}
	
	public SqlEntryIterator(PreparedStatement ps, ResultSet rs) throws SQLException{
		_ps = ps;
		_rs = rs;
		// Moving to the first row here makes hasNext correct before any next call; an empty result
		// leaves it false.
		_hasNext = rs.next();
	}
	
	public SqlEntryIterator(PreparedStatement ps, ResultSet rs, Connection connection) throws SQLException{
		_ps = ps;
		_rs = rs;
		_hasNext = rs.next();
		_connection = connection;
	}
	
	public boolean hasNext(){
		return _hasNext;
	}
	
	public abstract T getEntry(ResultSet rs);
	
	public T next(){
		if(_hasNext){
			try{
				T t = getEntry(_rs);
				_hasNext = _rs.next();
				return t;
			}catch(SQLException e){
				throw new IllegalStateException(e.getMessage());
			}catch(Exception e){
				try{
				_hasNext = _rs.next();
				}catch(SQLException e2){
					throw new IllegalStateException(e2.getMessage());
				}
				throw e;
			}
			
		}else{
			throw new NoSuchElementException();
		}
		
	}

	
	/**
	 * Each resource closes in its own try so one failure does not stop the rest; the connection is
	 * nulled so a second close skips it.
	 */
	public void close() throws IOException {
		try
		{
			_rs.close();
		}
		catch(Exception ex){}
		try
		{
			_ps.close();
		}
		catch(Exception ex){}
		if(_connection != null){
			try{
				_connection.close();
				_connection = null;
			}catch(SQLException e){}
			
		}
	}
	
	/**
	 * Collects only rows not yet read, then closes the iterator.
	 */
	public List<T> getAll(){
		List<T> entries = new ArrayList<T>();
		while(this.hasNext()){
			entries.add(this.next());
		}
		try
		{
			this.close();
		}
		catch(Exception ex){}
		
		return entries;
	}
	
}
