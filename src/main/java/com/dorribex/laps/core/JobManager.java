/*
 * Schedules the application's periodic jobs on a Quartz scheduler, with cron expressions read from
 * settings. initJobs replaces any existing scheduler, has initAllJobs register each job through
 * initJob, and only then starts the scheduler. initJob and stopJob keep the jobs map, keyed by
 * class simple name, in step with the scheduler, so one job can be rescheduled or dropped while it
 * runs.
 */
package com.dorribex.laps.core;

import com.dorribex.jobs.BackupLapsJob;
import com.dorribex.jobs.CleanLDAPUsersJob;
import com.dorribex.jobs.ClusterSyncJob;
import com.dorribex.jobs.JIAJob;
import com.dorribex.jobs.LDAPPasswordRotateJob;
import com.dorribex.jobs.LicenseCheckJob;
import com.dorribex.jobs.LogRetentionJob;
import com.dorribex.laps.db.SettingModel;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class JobManager {
	static Logger logger = Logger.getLogger( JobManager.class.getName() );
	
	private Scheduler       scheduler = null;
	HashMap<String,JobKey> jobs = new HashMap<>();
	
	
	public void initJobs() {
		try {
			
            // Shutting down the previous scheduler first means a second initJobs call replaces it
            // rather than running two.
            if( scheduler != null ) {
                scheduler.shutdown();
                scheduler = null;
            }
			// 0. Create schedule
			SchedulerFactory schedulerFactory=new StdSchedulerFactory();
			scheduler = schedulerFactory.getScheduler();

			// 1. Initialize all jobs
			initAllJobs();

			// 2. Start scheduler
			scheduler.start();
			
		} catch ( Exception e ) {
			logger.error("initJobs error", e );
		}
	}
	

	private void initAllJobs() {
		
		// Backup, password rotation and cluster sync depend on their enabled flags. The rest are
		// scheduled whenever their cron setting is non-empty.
		if( SettingModel.getBool("laps_backup:enabled") ) {
			initJob( BackupLapsJob.class, SettingModel.get("laps_backup:cron") );
		}
	
		if( SettingModel.getBool("ldap_cron:pass_change_enabled") ) {
			initJob( LDAPPasswordRotateJob.class, SettingModel.get("ldap_cron:password_change_cron") );
		}

		if( SettingModel.getBool("cluster:enabled") ) {
			initJob( ClusterSyncJob.class, SettingModel.get("cluster:sync_cron") );
		}

		initJob( LogRetentionJob.class, SettingModel.get("log:cron") );
		initJob( CleanLDAPUsersJob.class, SettingModel.get("ldap_cron:remove_users_cron") );
		// Fixed expression: second 0 of every 15th minute, starting at minute 0.
		initJob( LicenseCheckJob.class, "0 0/15 * * * ?" );
		initJob( JIAJob.class, SettingModel.get("jia:cron") );
		
	}
	
	public void initJob( Class claz , String cron_expression ) {
		String name = claz.getSimpleName();
		try {
			
			// The previous trigger is removed first. With a null or empty expression, initJob
			// therefore just stops the job.
			stopJob( claz );
			
			if ( cron_expression != null && ! cron_expression.isEmpty() ) {
				JobDetail jobDetail =
						JobBuilder.newJob(claz)
						.withIdentity(name)
						.build();
						
				// An invalid expression throws ParseException, which is logged below and leaves
				// the job unscheduled.
				CronExpression cexp = new CronExpression( cron_expression );			
				CronTrigger cronTrigger =
						TriggerBuilder.newTrigger()
								.withIdentity(name)
								
								.withSchedule(CronScheduleBuilder.cronSchedule( cexp ))
								.forJob(jobDetail)
								.build();
						
					scheduler.scheduleJob(jobDetail, cronTrigger);
					// Recorded only after scheduling succeeds, so stopJob never deletes a key that
					// was never scheduled.
					jobs.put( name , jobDetail.getKey() );
					logger.info("Job "+name+" scheduled: "+cron_expression);
			}
					
		} catch ( Exception e ) {
			logger.error("Unable to init job "+name,e );
		}
	}
	
	public void stopJob( Class claz ) {
		String name = claz.getSimpleName();
		try {			
			// Only jobs recorded by initJob are deleted. Other classes are ignored.
			if( jobs.containsKey( name ) ) {
				scheduler.deleteJob( jobs.get(name) );
				jobs.remove(name);
				logger.debug("Job "+name+" removed");
			}
		} catch ( Exception e ) {
			logger.error("Unable to stop job "+name );
		}
	}
	
}
