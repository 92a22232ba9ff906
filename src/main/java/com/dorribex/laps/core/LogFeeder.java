/*
 * Background worker that drains a bounded queue of log entries, storing each in the database and
 * then sending it to syslog when one is configured; the constructor hands LogModel that same
 * queue.
 */
package com.dorribex.laps.core;

import com.dorribex.core.DBManager;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.output.SyslogOutput;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class LogFeeder extends AbstractWorker {

	/**
	 * Static, so every LogFeeder shares one queue of at most 50000 entries.
	 */
	static LinkedBlockingQueue<LogModel> queue = new LinkedBlockingQueue<LogModel>(50000);
	static Logger logger = Logger.getLogger(LogFeeder.class.getName());

	
	@Override
	protected void work() throws Exception {

		// take blocks until an entry arrives; if storing it throws, syslog is skipped for that
		// entry.
		LogModel model = queue.take();
		DBManager.getDao(model).create(model);				
		SyslogOutput syslog = CoreEngine.getSyslog();
		if (syslog != null) { //output to syslog
			syslog.sendEvent(model);
		}
		
	}

	@Override
	protected void handleError(Exception t) {
		logger.error("LogFeeder error", t);

	}

	@Override
	protected void prepareWorker() throws Exception {


		
	}

	@Override
	protected void releaseWorker() throws Exception {


		
	}


	@Override
	protected void health_monitor() {
	

		
	}
	
	public LogFeeder() {
		
		LogModel.setQueue(queue);
		
	}

}
