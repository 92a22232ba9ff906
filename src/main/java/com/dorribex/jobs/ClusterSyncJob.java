/*
 * Scheduled job that asks the cluster manager singleton to pull settings from a remote node.
 */
package com.dorribex.jobs;

import com.dorribex.laps.core.ClusterManager;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ClusterSyncJob implements Job {

    static Logger logger = Logger.getLogger(ClusterSyncJob.class.getName());
    static int runCount=0;

    public void execute(JobExecutionContext context) throws JobExecutionException {

        try {
            context.getJobDetail().getJobDataMap();
            logger.debug("Running " + getClass() + " schedulled job " + context.getJobDetail().getKey());

            // Any exception is logged and swallowed, so Quartz records the run as completed.
            ClusterManager.getInstance().syncSettingsFromRemote();
        }
        catch (Exception e) { logger.error("ClusterSyncJob error", e); }

    }
}
