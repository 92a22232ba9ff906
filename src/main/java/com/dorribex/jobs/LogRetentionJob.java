/*
 * Scheduled job that deletes event-log rows older than a configurable number of days (365 by
 * default). The deletion count is recorded as a new entry in the same log.
 */
package com.dorribex.jobs;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.dorribex.core.DBManager;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.SettingModel;

import java.time.Instant;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class LogRetentionJob implements Job {

    static Logger logger = Logger.getLogger(LogRetentionJob.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {

        long olderThanDays = SettingModel.getInt("log:delete_older_than_days", 365);
        long now = Instant.now().toEpochMilli();
        // Because olderThanDays is a long, the whole product is computed in long arithmetic. For
        // 365 days this gives 31,536,000,000 ms, which would overflow an int.
        long deleteTo = now - (olderThanDays*24*60*60*1000);
        Instant iDeleteTo = Instant.ofEpochMilli(deleteTo);


        try {
            DeleteBuilder db = DBManager.getDao(LogModel.class).deleteBuilder();
            // Strict less-than: a row stamped exactly at the cutoff is kept.
            db.where().lt("ts_created", deleteTo);
            int count = db.delete();
            // This summary entry is written after the delete, so it survives the run.
            LogModel.registerTask(LogModel.EVENT_TYPE.TASK, "Log retention completed. Deleted " + count + " records older than " + iDeleteTo.toString());
            logger.debug("Log retention deleted " + count + " records older than " + iDeleteTo.toString());
        } catch (Exception e) {
            logger.error("LogRetentionJob error", e);
        }

    }
}
