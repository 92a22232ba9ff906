/*
 * Scheduled job that maintains the transaction table in two passes. It first purges transactions
 * never committed within 30 seconds of creation. It then undoes and removes transactions whose
 * validity has expired. Timestamps are compared as epoch milliseconds inside raw SQL conditions.
 */
package com.dorribex.jobs;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.JiaManager;
import com.dorribex.laps.db.TransactionModel;

import java.time.Instant;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JIAJob implements Job {

    static Logger logger = Logger.getLogger(JIAJob.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {

        // Stale uncommitted rows go first, so the expiry pass works only on the rows that remain.
        deleteUncommittedTransactions();
        cleanOldCommittedTransactions();

    }

    public void deleteUncommittedTransactions() {
        DeleteBuilder db = DBManager.getDao(TransactionModel.class).deleteBuilder();
        Long now = Instant.now().toEpochMilli();
        int allowedCommitDelayMilli = 1000 * 30; // 30 секунд
        // A row is deleted when it is older than 30 seconds and ts_committed is 0. For example,
        // with now=100000 and ts_created=60000, the check is 100000 > 90000, so the row is
        // deleted.
        db.where().raw(now + "> ts_created + " + allowedCommitDelayMilli + " AND ts_committed=0");

        try {
            int deleted = db.delete();
            if (deleted > 0)
                logger.debug("Deleted " + deleted + " uncommitted tranzactions");
        } catch (Exception e) {
            logger.error("Unable to delete uncommitted tranzactions " + e);
        }

    }

    public void cleanOldCommittedTransactions() {
        QueryBuilder qb = DBManager.getDao(TransactionModel.class).queryBuilder();

        try {
            Long now = Instant.now().toEpochMilli();
            // Selects rows whose ts_till lies in the past, whether or not they were committed.
            qb.where().raw(now + " > ts_till");
            List<TransactionModel> models = qb.query();
            for (TransactionModel model : models) {
                // The stored type is upper-cased to match the enum. An unknown value throws, is
                // caught below, and leaves the remaining rows for the next run.
                TransactionModel.TRANS_TYPE elementType = TransactionModel.TRANS_TYPE.valueOf(model.type.toUpperCase());
                switch (elementType) {
                    case GROUP_APPLY:

                        // The row is deleted only after the group membership is actually removed;
                        // on failure it stays, so the next run retries it.
                        boolean isDeletedFromGroup = JiaManager.getInstance().removeUserFromGroup(model.owner, model.value);
                        if (isDeletedFromGroup)
                            DBManager.getDao(model).delete(model);
                        else
                            logger.error("Unable to delete " + model.owner + " from " + model.value);

                        break;

                    case ROLE_APPLY:

                        // Role grants need no external undo, so the row is simply deleted.
                        DBManager.getDao(model).delete(model);

                        break;
                }


                logger.debug("Old transaction " + model.id + " deleted. Owner: " + model.owner + " type " + model.type + " created: " + model.ts_created + " committed: " + model.ts_committed + " ts_till: " + model.ts_till + " Now: " + now + " value: " + model.value);

            }
        }
        catch (Exception e) {
            logger.error("Unable to cleanOldCommittedJobs",e);
        }
    }


}
