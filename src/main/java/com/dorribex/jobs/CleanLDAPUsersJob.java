/*
 * Scheduled job that removes externally sourced accounts from the local database once LDAP no
 * longer confirms them, and records each removal in the event log.
 */
package com.dorribex.jobs;

import com.j256.ormlite.stmt.QueryBuilder;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LogModel;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CleanLDAPUsersJob implements Job {

    static Logger logger = Logger.getLogger(CleanLDAPUsersJob.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {
        QueryBuilder qb = DBManager.getDao(AccountModel.class).queryBuilder();
        try {
            // Only accounts flagged external are checked; local accounts are never touched.
            qb.where().eq("external", true);
            List<AccountModel> models = qb.query();
            for (AccountModel model : models) {
                // An account is deleted only when leaveOrDelUser returns false for its login.
                if (!LdapManager.leaveOrDelUser(model.login)) {
                    logger.info("User " + model.login + " not found in ldap, will be deleted");
                    DBManager.getDao(model).delete(model);
                    LogModel.register(LogModel.EVENT_TYPE.USER_DELETE, "127.0.0.1", "SYSTEM", model.login, "", "User " + model.login + " was removed (not found in AD)");

                }
            }
        } catch (SQLException e) {
            // The catch sits outside the loop, so one SQL error stops the remaining accounts from
            // being checked.
            e.printStackTrace();
        }
    }
}
