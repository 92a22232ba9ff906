/*
 * Scheduled Quartz job that exports an LDAP subtree to a timestamped file in the backup folder and
 * packs it into an AES-256 encrypted zip using the configured password. The plain export is always
 * removed afterwards, so only encrypted archives remain. Whatever the outcome, the folder is then
 * trimmed to the configured number of newest files. Settings come from SettingModel and results
 * are recorded through LogModel.
 */
package com.dorribex.jobs;

import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.core.SettingsManager;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.SettingModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BackupLapsJob implements Job {

    static Logger logger = Logger.getLogger(BackupLapsJob.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        String dir = SettingsManager.getDir("laps_backup_folder", "backups/laps");
        // The export path is shared by the LDAP export, the zip step and the cleanup steps. The
        // zip archive is this name plus ".zip".
        String fileName = dir + "/laps_" + format.format(new Date());
        File tempFile = new File(fileName);
        String password = SettingModel.get("laps_backup:password");
        try {
            // When backups are disabled nothing is exported, but the finally block still prunes
            // old files.
            if (SettingModel.getBool("laps_backup:enabled")) {


                context.getJobDetail().getJobDataMap();
                logger.debug("Running " + getClass() + " schedulled job " + context.getJobDetail().getKey());


                String searchBase = SettingModel.get("laps_backup:ldap_base");
                LdapManager.exportLdap(fileName, searchBase);
                logger.debug("Ldap export completed");

                // Zipping needs both an export file and a non-empty password. Without a password,
                // the export is deleted further down and no backup is kept.
                if (tempFile.exists() && password != null && !password.isEmpty()) {
                    ZipFile zipFile = null;
                    // Initiate Zip Parameters which define various properties such
                    // as compression method, etc.
                    try {
                        zipFile = new ZipFile(fileName + ".zip");
                        ZipParameters parameters = new ZipParameters();

                        // set compression method to deflate
                        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);

                        // Set the compression level. This value has to be in between 0 to 9
                        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

                        // Set the encryption flag to true
                        parameters.setEncryptFiles(true);

                        // Set the encryption method to AES Zip Encryption
                        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);

                        // Set AES key strength (256 bit)
                        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);

                        // Set password
                        parameters.setPassword(SettingModel.get("laps_backup:password"));

                        // Now add the file to the zip file
                        zipFile.addFile(tempFile, parameters);
                        logger.debug("Backup compressed to " + zipFile.getFile().getAbsolutePath());
                        // Success is registered only after addFile returns, so a failure while
                        // writing the archive is recorded as a backup error instead.
                        LogModel.registerTask(LogModel.EVENT_TYPE.TASK, "LAPS backup completed");

                    } catch (Exception e) {
                        LogModel.registerTask(LogModel.EVENT_TYPE.TASK, "LAPS backup error");
                        logger.error("compression error", e);
                    }

                    // The unencrypted export is removed once zipping has been attempted, leaving
                    // only the archive in the folder; a failed zip is registered as a backup error.
                    tempFile.delete();
                    logger.debug("tempFile " + tempFile.getAbsolutePath() + " deleted");
                }
                // Covers the path where zipping was skipped, so the unencrypted export never stays
                // on disk.
                if (tempFile.exists())
                    tempFile.delete();

                logger.info("Job " + context.getJobDetail().getKey() + " completed");
            }
        } catch (Exception e) {
            LogModel.registerTask(LogModel.EVENT_TYPE.TASK, "LAPS backup error");
            logger.error("laps backup error", e);
            // After a failure, only an empty partial export is removed; a non-empty export is left
            // in place.
            if (tempFile.exists() && tempFile.length() == 0)
                tempFile.delete();
        } finally {
            // Pruning runs on every execution, including failures and disabled runs.
            deleteOldFiles();
        }
    }

    /**
     * Sorts every entry in the backup folder newest first by modification time, then deletes from
     * the oldest end down to index maxCount. For example, with maxCount 3 and five files, indices
     * 4 and 3 are deleted and the three newest are kept. A non-numeric count or an unreadable
     * folder throws, and the exception is logged.
     */
    private void deleteOldFiles() {
        try {
            String backupDir = SettingsManager.getDir("laps_backup_folder", "backups/laps");
            int maxCount = Integer.parseInt(SettingModel.get("laps_backup:files_count"));
            File dir = new File(backupDir);
            File[] files = dir.listFiles();
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    // The arguments are reversed (f2 before f1) to give descending order.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });
            if (files.length > maxCount) {
                for (int j = files.length - 1; j > maxCount - 1; j--) {
                    File f = files[j];
                    f.delete();
                    logger.debug("Old file " + f.getAbsolutePath() + " deleted");
                }
            }
        } catch (Exception e) {
            logger.error("deleteOldFiles error", e);
        }

    }

}
