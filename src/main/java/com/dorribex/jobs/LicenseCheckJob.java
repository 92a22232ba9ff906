/*
 * Scheduled job that counts managed computers from two sources, computers in the configured LDAP
 * base plus hosts stored locally. It hands the total to the license manager next to the licensed
 * limit. Each source is counted in its own try block, so a failure in one contributes zero without
 * stopping the other.
 */
package com.dorribex.jobs;

import com.dorribex.core.DBManager;
import com.dorribex.laps.core.CoreEngine;
import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.db.HostModel;
import com.dorribex.laps.db.SettingModel;

import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class LicenseCheckJob implements Job {

    static Logger logger = Logger.getLogger(LicenseCheckJob.class.getName());


    public void execute(JobExecutionContext context) throws JobExecutionException {

        int managedPcCountActualAD = 0;
        int managedPcCountActualLocal = 0;
        // The licensed count is read first because it is passed into the LDAP count and written to
        // the log line.
        int licensedPCcount = CoreEngine.getLicenseManager().getLicensedPCCount();

        // считаем компы зарегестрированые в AD
        try {
            context.getJobDetail().getJobDataMap();
            logger.debug("Running " + getClass() + " schedulled job " + context.getJobDetail().getKey());

            String searchBase = SettingModel.get("ldap_server:computer_base");
            managedPcCountActualAD = LdapManager.countManagedPC(searchBase, licensedPCcount);


        }
        catch (Exception e) { }


        // Локальные компы
        try {

            List<HostModel> hostModels = DBManager.findAll(HostModel.class);

            // A null or empty list leaves the local count at 0.
            if (hostModels!=null && hostModels.size()>0)
                managedPcCountActualLocal = hostModels.size();

        }
        catch (Exception e) { }

        // The two counts are simply added; for example, 40 in AD and 5 local gives 45 as the
        // actual managed count.
        int total = managedPcCountActualAD + managedPcCountActualLocal;
        CoreEngine.getLicenseManager().setActualManagedPCcount(total);
        logger.debug("License check results: licensed PC count = " + licensedPCcount + " actual PC count: " + total + " AD: " + managedPcCountActualAD + " local:" + managedPcCountActualLocal);

    }
}
