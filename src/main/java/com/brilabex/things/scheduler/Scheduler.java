package com.brilabex.things.scheduler;

import com.brilabex.logging.LogUtilities;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;

/**
 * The quartz scheduler used when executing Scheduler Things
 */
public final class Scheduler {
	/**
	 * Static, so every caller shares one Quartz scheduler; it is null before start and after stop.
	 */
	private static org.quartz.Scheduler _scheduler;
	private static Scheduler singleton;
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Scheduler.class);

	private Scheduler() { }
	
	public void start() {
	    StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
        try {
            // Uses the factory's default configuration; on failure the error is only logged and
            // _scheduler keeps its previous value.
            _scheduler = schedulerFactory.getScheduler();
            _scheduler.start();
        } catch (SchedulerException e) {
            _logger.error("Unable To Create Scheduler: " + e.getMessage());
        }
	}

	/**
	 * Must follow a successful start, since _scheduler is dereferenced directly.
	 */
	public void stop() throws Exception {
		try{
			_scheduler.shutdown();
			_logger.info("Cleaning up scheduler threads...");
			Thread.sleep(1000);        //Give the scheduler a chance to finish with whatever it was doing and silently clean up all its threads.
			_logger.info("Scheduler shutdown...");
			_scheduler=null;
		}catch(SchedulerException e){
			_logger.error("Unable To Shutdown Scheduler: " + e.getMessage());
		}
	}

	public org.quartz.Scheduler getScheduler() {
	    return _scheduler;
	}

	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized Scheduler getInstance() {
		if(null == singleton) {
			singleton = new Scheduler();
		}

		return singleton;
	}
}
