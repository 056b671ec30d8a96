/*
 * Accepts archived log file names that start with the LogType name and whose date segment falls
 * inside the start and end range, as judged by DateUtilities.
 */
package com.brilabex.logging;

import com.brilabex.common.utils.DateUtilities;

import java.io.File;
import java.io.FilenameFilter;

import org.joda.time.DateTime;

public final class ArchiveLogFileFilter implements FilenameFilter {
	private DateTime _start = null;
	private DateTime _end = null;
	private LogType _logType = null;

	ArchiveLogFileFilter(LogType logType, DateTime start, DateTime end) {
		_logType = logType;
		_start = start;
		_end = end;
	}
	
	@Override
	public boolean accept(File dir, String name) {
		boolean includeFile = false;
		
		// should start with the LogType
		if (!name.startsWith(_logType.name())) {
			return false;
		}
		
		// The date is the text between the first and second dots, and names with fewer than two
		// dots are rejected.
		int begin = name.indexOf(".");
		int end = name.indexOf(".", begin + 1);
		
		if (begin > 0 && end > 0) {
			String datePart = name.substring(begin + 1, end);
			DateTime archiveDate = new DateTime(datePart);
			if (DateUtilities.dateIsIncluded(archiveDate, _start, _end)) {
				includeFile = true;
			}
		}
		
		return includeFile;
	}
	
}
