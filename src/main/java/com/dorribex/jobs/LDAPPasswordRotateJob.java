/*
 * Rotates the AD password of the configured LDAP service account. It draws random candidates until
 * one has an upper-case letter, a lower-case letter and a digit, then has AD change the password
 * using the stored one as the old value. Only when AD accepts the change is the new password saved
 * and the other components told about it. Either outcome is recorded as a task event.
 */
package com.dorribex.jobs;

import com.dorribex.auth.CapchaHelper;
import com.dorribex.laps.core.CoreEngine;
import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.SettingModel;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Changes the AD password of the service account ldap_server:master_user_dn, stores the new one
 * and re-initialises LDAP (and the cluster peers) with it.
 */
public class LDAPPasswordRotateJob implements Job {

    static Logger logger = Logger.getLogger(LDAPPasswordRotateJob.class.getName());
    /**
     * 64 characters, with I, O, l, 0 and 1 absent; the loop below requires none of the symbols.
     */
    static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#%+-=_";

    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.debug("Running " + getClass() + " schedulled job " + context.getJobDetail().getKey());
        String dn = SettingModel.get("ldap_server:master_user_dn");
        String newPassword;
        // AD complexity: at least three of upper case, lower case, digits and symbols.
        do {
            // A candidate of letters only, or one lacking either case, fails the check and is
            // drawn again.
            newPassword = CapchaHelper.generateRandomString(ALPHABET, 24);
        } while (!newPassword.matches(".*[A-Z].*") || !newPassword.matches(".*[a-z].*") || !newPassword.matches(".*[0-9].*"));

        // AD verifies this old value, so the stored password must still match AD; on failure the
        // setting is left as it was and the next run retries with it.
        if (LdapManager.changePassword(dn, SettingModel.get("ldap_server:password"), newPassword)) {
            SettingModel.set("ldap_server:password", newPassword);
            // Runs after the new password is stored, so the notified components see it.
            CoreEngine.getInstance().notifySettingsUpdate("ldap_server", true);
            LogModel.registerTask(LogModel.EVENT_TYPE.TASK, "LDAP service account password changed");
            logger.info("Job " + context.getJobDetail().getKey() + " completed");
        } else {
            LogModel.registerTask(LogModel.EVENT_TYPE.TASK, "LDAP service account password change error");
            logger.error("Password of " + dn + " not changed");
        }
    }
}
