package com.brilabex.system.subsystems.support.utilities;

import com.brilabex.common.validation.ArgumentValidator;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

/**
 * Writes a thread dump through the management beans. It starts with a header giving uptime and VM,
 * then lists each thread's state, counters, user CPU time, owned synchronizers and frames with
 * lock notes.
 */
public class Stacktrace
{

	private static String INDENT = "    ";
	/**
	 * All time constants are nanoseconds: one second is 1e9, and a minute is 60 × 1e9.
	 */
	private static final long SECS = 1000000000;
	private static final long MIN = 60000000000L;
	private static final long HOUR = 3600000000000L;
	private static final long DAY = 86400000000000L;

	/**
	 * <p>Dumps the stack trace for all of the running threads into the given writer.</p>
	 *
	 * @param writer		The writer that the output will be sent to.
	 * @throws IOException	IF the writer throws an IOException when writing the trace.
	 */
	public static void dumpAllStacks(Writer writer) throws IOException
	{
		ArgumentValidator.validateNotNull(writer, "Passed in writer cannot be null");
		RuntimeMXBean r = ManagementFactory.getRuntimeMXBean();
		writer.write("Full thread dump taken at " + new Date().toString());
		writer.write(" Up for ");
		// uptime is reported in milliseconds, fmtns expects nanoseconds
		writer.write( fmtns(r.getUptime() * 1000L * 1000) );
		writer.write( " " + r.getName() );
		writer.write( " " + r.getVmVendor() );
		writer.write( " " + r.getVmVersion() );
		writer.write( "\n\n");

		ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();
		dumpThreadInfo(tmbean, writer);
	}

	/**
	 * @param tmbean		The bean used to gather the thread information
	 * @param writer		The writer that the information will be written to.
	 * @throws IOException	IF a problem writing any of the stacktrace information.
	 */
	private static void dumpThreadInfo(ThreadMXBean tmbean, Writer writer) throws IOException
	{
		// Both flags are true so that getLockedMonitors() and getLockedSynchronizers() are filled
		// in; with false they come back empty.
		ThreadInfo[] tinfos = tmbean.dumpAllThreads(true, true);
		for (ThreadInfo ti : tinfos)
		{
			printThreadInfo(ti, writer, tmbean);
		}
	}

	/**
	 * @param threadInfo	The object that contains the detailed data on the thread.
	 * @param writer		The writer that the data will be written to.
	 * @param tmbean		The bean used to get some of the information.
	 * @throws IOException 	IF a problem writing any of the stacktrace information.
	 */
	private static void printThreadInfo(ThreadInfo threadInfo, Writer writer, ThreadMXBean tmbean) throws IOException
	{
		long threadId = threadInfo.getThreadId();
		StringBuilder stringBuilder = new StringBuilder("\"" + threadInfo.getThreadName() + "\"" +
				" tid=0x" + Long.toHexString(threadId) +
				" in " + threadInfo.getThreadState());

		// append if this thread is suspended.
		if (threadInfo.isSuspended()) {
			stringBuilder.append(" (suspended)");
		}

		// append if this thread is running in native code.
		if (threadInfo.isInNative()) {
			stringBuilder.append(" (running in native)");
		}
		stringBuilder.append('\n');
		writer.write(stringBuilder.toString());

		// append the number of times and total time this thread has been in the blocked state
		stringBuilder.setLength(0);
		// The times are -1 unless thread contention monitoring is enabled on the bean.
		stringBuilder.append("Blocked: ").append(threadInfo.getBlockedCount()).append('[')
		.append(threadInfo.getBlockedTime()).append("ms], ");

		// append the number of times and total time this thread has been in the waiting state
		stringBuilder.append("Waited: ").append(threadInfo.getWaitedCount()).append('[')
		.append(threadInfo.getWaitedTime()).append("ms]\n");
		writer.write(stringBuilder.toString());

		stringBuilder.setLength(0);
		// Returns -1 when the thread has ended or CPU time measurement is off, which prints as
		// "-1ns".
		stringBuilder.append("User CPU: ").append(
				fmtns(tmbean.getThreadUserTime(threadId)));
		stringBuilder.append('\n');
		writer.write(stringBuilder.toString());



		LockInfo[] lockInfoArray = threadInfo.getLockedSynchronizers();
		// print locks owned by this thread.
		for (LockInfo lockInfo : lockInfoArray)
		{
			writer.write(INDENT + "- synchronizer <0x" + Integer.toHexString(lockInfo.getIdentityHashCode()) + "> (a " + lockInfo.getClassName() +")\n");
		}

		MonitorInfo[] mi = threadInfo.getLockedMonitors();
		boolean first = true;
		StackTraceElement[] stes = threadInfo.getStackTrace();
		for (int depth = 0; depth < stes.length; depth++) {
			StackTraceElement ste = stes[depth];
			writer.write(INDENT + "at " + ste.toString() + "\n");
			// The lock being waited on is printed once, under the top frame, where the thread is
			// actually blocked.
			if (first)
			{
				// print information of the lock object this thread is blocked on
				LockInfo l = threadInfo.getLockInfo();
				if (l != null)
				{
					stringBuilder.append("Waiting for Lock: ").append(threadInfo.getLockName());
					writer.write(INDENT + "- waiting on" + " <0x" + Integer.toHexString(l.getIdentityHashCode()) + "> (a " + l.getClassName() +")");
					if (threadInfo.getLockOwnerName() != null)
					{
						writer.write(", held by " + threadInfo.getLockOwnerName());
					}
					writer.write("\n");
				}
			}
			for (MonitorInfo m : mi)
			{
				// A monitor is listed under the frame that acquired it, so both the depth and the
				// frame must match.
				if (m.getLockedStackDepth() == depth && m.getLockedStackFrame().equals(ste))
				{
					writer.write(INDENT + "- locked <0x" + Integer.toHexString(m.getIdentityHashCode()) + "> (a " + m.getClassName() + ")\n");
				}
			}
			first = false;
		}
		writer.write("\n");
	}

	/**
	 * @param ns	Time (in nanoseconds) to format
	 * @return		The string representation of that time.
	 */
	private static String fmtns(long ns)
	{
		// Thresholds are strict. Exactly one day fails this test and prints "24h0m", while one day
		// plus 1h1m1s prints "1d1h1m".
		if (ns > DAY)
		{
			int d = (int) (ns / DAY);
			ns -= d * DAY;
			int h = (int) (ns / HOUR);
			ns -= h * HOUR;
			int m = (int) (ns / MIN);
			return d + "d" + h + "h" + m + "m";
		}
		if (ns > HOUR)
		{
			int h = (int) (ns / HOUR);
			ns -= h * HOUR;
			int m = (int) (ns / MIN);
			return h + "h" + m + "m";
		}
		if (ns > MIN)
		{
			int m = (int) (ns / MIN);
			// For example, 125 s gives "2m5s".
			return m + "m" + (ns / SECS - m * 60) + "s";
		}
		// Below about two of a unit, the next finer unit is used. Exactly 2 s prints "2000ms", and
		// 1.5 ms prints "1500us".
		if (ns > 2 * SECS)
		{
			int s = (int) (ns / SECS);
			return s + "s" + (ns / (1000L * 1000) - s * 1000) + "ms";
		}
		if (ns > 2000L * 1000)
		{
			return (ns / (1000L * 1000)) + "ms";
		}
		if (ns > 2000)
		{
			return (ns / 1000) + "us";
		}
		return ns + "ns";
	}
}
