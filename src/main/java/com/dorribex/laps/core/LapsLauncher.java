/*
 * Boots the portal service: it loads the JSON configuration into SettingsManager, sets up the TLS
 * keystore and SSL context, connects the database, and runs one-time first-run setup. It then
 * either performs one command-line maintenance action and returns, or starts the core engine and
 * the HTTPS web server. The order matters. Settings are loaded before anything reads
 * SettingsManager. DBManager.init runs before afterFirstRun, which queries accounts. afterFirstRun
 * runs before the key lookup, because it may generate and reload the "jetty" certificate. The
 * static debug flags are read from system properties at startup and are shared with
 * initSettingsManager.
 */
package com.dorribex.laps.core;

import com.dorribex.core.DBManager;
import com.dorribex.core.DBManagerLocal;
import com.dorribex.core.FrameWorkInfo;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.laps.db.TOTPModel;
import com.dorribex.ldap.MySSLSocketFactory;
import com.dorribex.tls.TlsHelper;
import com.dorribex.web.AuthFilter;
import com.dorribex.web.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.SecretKey;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.rzo.yajsw.app.WrapperJVMMain;

public class LapsLauncher {
	static Logger logger = Logger.getLogger(LapsLauncher.class.getName());
	/**
	 * Parsed arguments, set only when main received at least one argument.
	 */
	static CommandLine commandLine;
	static String version = "3.1.0";

	/**
	 * Enabled by -Ddebugcluster=true; initSettingsManager then reads engine_cluster.conf instead
	 * of engine.conf.
	 */
	public static boolean debugCluster = false;
	public static boolean debugMobile = false;

	public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, GeneralSecurityException, JSONException {

		// Set before any socket or address lookup, so it takes effect for the whole JVM.
		System.setProperty("java.net.preferIPv4Stack", "true");
		BasicConfigurator.configure();
		// Jetty's debug lines about sending a log file would be written into that same file while it is sent.
		Logger.getLogger("org.eclipse.jetty").setLevel(Level.INFO);
		// Only the exact string "true" enables a flag; "TRUE" or "1" leave it false.
		debugMobile = System.getProperty("debugmobile", "false").equals("true");
		debugCluster = System.getProperty("debugcluster", "false").equals("true");
		try {
			logger.info("OS: " + System.getProperty("os.name") + "." + " Portal version: " + version + ". Framework version: " + FrameWorkInfo.getVersion());

			// Registered before TlsHelper and SettingModel use keys, so BouncyCastle algorithms
			// are available to them.
			Security.addProvider(new BouncyCastleProvider());

			initSettingsManager();

			// The seed becomes SettingModel's internal secret key, used for its stored values.
			String seed = SettingsManager.getStringValue("seed", "CHANGE_ME_SEED");
			SettingModel.setInternalSecretKey(seed);
			String jettyCertAlias = SettingsManager.getStringValue("jetty_cert_alias", "jetty");
			TlsHelper.init(SettingsManager.getKeyStoreFolder() + "/keystore.jks", SettingsManager.getKeyStorePass());
			TlsHelper.setSslContextFactoryCertAlias(jettyCertAlias);

			// The LDAP socket factory reuses the same SSL context as the web server.
			MySSLSocketFactory.init(TlsHelper.getSSLctx());
			ArrayList<String> classes = SettingsManager.getModelsClassToInit();

			String jdbcClass = SettingsManager.getStringValue("jdbc_driver", "org.sqlite.JDBC");
			String dbHost = SettingsManager.getStringValue("db_host", "localhost");
			int dbPort = SettingsManager.getIntValue("db_port", 0);
			String dbName = SettingsManager.getStringValue("db", "laps");
			String dbUser = SettingsManager.getStringValue("db_user", "");
			String dbPassword = SettingsManager.getStringValue("db_password", "");

			// For SQLite, db_host is a file path relative to the base folder. For example, base
			// "/opt/laps/" with the default host gives "/opt/laps/localhost".
			if (jdbcClass.equals("org.sqlite.JDBC")) {
				dbHost = SettingsManager.getBaseFolder() + dbHost;
			}

			// Init DB connection
			DBManager.init(jdbcClass, dbHost, dbPort, dbName, dbUser, dbPassword, classes);

			PrivateKey privateKey = null;
			PublicKey publicKey = null;

			// Runs before the key lookup below because on first start it may create the "jetty"
			// certificate and reload the keystore.
			afterFirstRun();

			privateKey = TlsHelper.getPrivateKey(jettyCertAlias);
			publicKey = TlsHelper.getCertificate(jettyCertAlias).getPublicKey();

			if (args.length > 0) {
				commandLine = initCommandLine(args);
				// Null means parsing failed and the usage text was already printed.
				if (commandLine == null) {
					return;
				}

				String[] params = null;

				if (commandLine.hasOption("exportdb")) {
					params = commandLine.getOptionValues("exportdb");
					String fileName = params[0];
					// Any existing target file is removed first, so the export starts from an
					// empty file.
					FileUtils.deleteQuietly(new File(fileName));
					DBManager.exportDB(fileName);
					System.out.println("DB exported to " + fileName);
					return;
				} else if (commandLine.hasOption("exportlocaldb")) {
					// A second connection, to the local SQLite file, beside the configured database.
					DBManagerLocal localDB = new DBManagerLocal();
					// Opens the local laps.db beside the configured database, so the SQLite copy
					// can be exported even when an external DB is configured.
					localDB.init("org.sqlite.JDBC", SettingsManager.getBaseFolder() + "laps.db", 0, null, null, null, classes);

					params = commandLine.getOptionValues("exportlocaldb");
					String fileName = params[0];
					FileUtils.deleteQuietly(new File(fileName));
					localDB.exportDB(fileName);
					System.out.println("DB exported to " + fileName);
					return;
				} else if (commandLine.hasOption("resetpass")) {
					AccountModel accountModel = (AccountModel) DBManager.findOne(AccountModel.class, "login", "admin");
					System.out.print("Enter new password for admin: ");
					accountModel.password = System.console().readLine();
					// Resetting the password also removes the admin's TOTP record, so the next
					// login does not require the old second factor.
					if (accountModel.totp != null) {
						DBManager.getDao(TOTPModel.class).delete(accountModel.totp);
						accountModel.totp = null;
					}

					// The plain text typed at the console is hashed before the row is updated.
					accountModel.hashPassword();
					DBManager.getDao(accountModel).update(accountModel);
					System.out.println("admin password reset completed");
					return;
				} else if (commandLine.hasOption("decrypt")) {
					params = commandLine.getOptionValues("decrypt");
					// The second argument is the key text and the first is the ciphertext to
					// decrypt.
					SecretKey key = SettingModel.createSecretKey(params[1]);
					System.out.println(SettingModel.decrypt(params[0], key));
					return;
				} else if (commandLine.hasOption("importdb")) {
					params = commandLine.getOptionValues("importdb");
					String fileName = params[0];
					// Boolean.parseBoolean yields true only for "true" in any letter case; every
					// other value keeps the existing rows.
					boolean doDelete = Boolean.parseBoolean(params[1]);
					DBManager.restoreFromFile(fileName, doDelete);
					System.out.println("DB imported from " + fileName);
					return;
				} else if (commandLine.hasOption("migratedb")) {
					DBManager.migrate(jdbcClass, dbHost, dbPort, dbName, dbUser, dbPassword, "resources/db/master.changelog.xml");
					System.out.println("DB migration completed. Start portal");
					return;
				} else if (commandLine.hasOption("movelocaldb")) {
					String localFile = SettingsManager.getBaseFolder() + "laps.db";
					// Stops without touching the configured database when there is no local SQLite
					// file.
					if (!DBManagerLocal.isDBExists(localFile)) {
						System.out.println("No local DB " + localFile);
						return;
					}
					DBManagerLocal localDB = new DBManagerLocal();
					localDB.init("org.sqlite.JDBC", localFile, 0, null, null, null, classes);
					// The local DB is exported to a temporary text file, restored into the
					// configured DB with deletion enabled, and then the temporary file is removed.
					File file = File.createTempFile("laps", ".txt");
					localDB.exportDB(file.getPath());
					DBManager.restoreFromFile(file, true);
					file.delete();
					System.out.println("Local DB moved to " + dbName);
					return;
				}

				return;
			}

			// The key pair goes to AuthFilter only in server mode, after any maintenance branch
			// has returned.
			AuthFilter.setPrivateKey(privateKey);
			AuthFilter.setPublicKey(publicKey);

			logger.debug("Calling CoreEngine.getInstance");
			CoreEngine.getInstance();
			logger.debug("Calling CoreEngine.getInstance completed");
			logger.debug("Calling WrapperJVMMain.WRAPPER_MANAGER.reportServiceStartup");
			// A failure here is only logged, so the portal still starts.
			try {
				WrapperJVMMain.WRAPPER_MANAGER.reportServiceStartup();
			} catch (Exception e) {
				logger.warn("Unable to call WrapperJVMMain.WRAPPER_MANAGER.reportServiceStartup()");
			}
			logger.debug("Starting web server");
			int sslport = SettingsManager.getSslPort();
			WebServer ws = new WebServer(sslport);
			// The process exits with -1 when the web server fails to start.
			if (!ws.start()) {
				System.exit(-1);
			}

		} catch (Exception e) {
			logger.error("Launcher init error", e);
		}
	}

	/**
	 * Runs its body only while the setting init_completed is not "true". It ensures an admin
	 * account exists, loads the bundled default.conf into the database, and creates a self-signed
	 * "jetty" certificate for the local canonical hostname if none exists. It then stores
	 * init_completed and saves the config, so later starts skip all of this. The hostname is
	 * resolved on every call, even when setup is skipped.
	 */
	private static void afterFirstRun() throws KeyStoreException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, CertificateException {
		InetAddress addr = InetAddress.getLocalHost();
		String hostname = addr.getCanonicalHostName();

		if (!SettingsManager.getStringValue("init_completed", "false").equals("true")) {
			// initialize base configuration from default.conf
			logger.info("First run. Load default settings");

			AccountModel account = (AccountModel) DBManager.findOne(AccountModel.class, "login", "admin");
			if (account == null) {
				account = new AccountModel();
				account.login = "admin";
				account.enabled = true;
				account.external = false;
				account.roles = "[\"ADMIN\"]";
				account.password = "admin";
				account.email = "admin@localhost";
				account.hashPassword();
				DBManager.getDao(account).create(account);
			}

			ClassLoader classLoader = ClassLoader.getSystemClassLoader();
			// The bundled resource is copied in 1024-byte chunks to a temporary file, because
			// restoreFromFile takes a file.
			InputStream input = classLoader.getResourceAsStream("resources/default.conf");
			try {
				File file = File.createTempFile((new Date().getTime()) + "_lps", ".tmp");
				OutputStream out = new FileOutputStream(file);
				byte[] bytes = new byte[1024];
				int read;
				while ((read = input.read(bytes)) != -1) {
					out.write(bytes, 0, read);
				}
				out.flush();
				out.close();
				input.close();
				DBManager.restoreFromFile(file, true);
				file.delete();
			} catch (Exception e) {
				logger.error("load from jar error", e);
			}

			// create server crt
			if (TlsHelper.getCertificate("jetty") == null) {
				logger.info("Server certificate generation " + hostname);
				TlsHelper.generateSelfSignedCertificate("jetty", hostname);
				// Reloads the keystore so that getPrivateKey and getCertificate in main see the
				// new entry.
				TlsHelper.reinit();
			}

			SettingsManager.setValue("init_completed", "true");
			SettingsManager.saveConfig();
		}

	}

	/**
	 * Derives the install base from where the class was loaded: everything before the last "/bin",
	 * plus "/". For example, "/opt/laps/bin/laps.jar" gives base "/opt/laps/" and config dir
	 * "/opt/laps/conf".
	 */
	private static void initSettingsManager() {
		String path = LapsLauncher.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		path = path.substring(0, path.lastIndexOf("/bin")) + "/";
		String confDir = path + "conf";

		// remove leading / in windows absolute path
		confDir = (System.getProperty("os.name").contains("indow")) ? confDir.substring(1) : confDir;

		if (!Files.exists(Paths.get(confDir))) {
			try {
				Files.createDirectories(Paths.get(confDir));
			} catch (IOException e1) {
				logger.error("Unable to create conf directory");
			}
		}

		String fileConfig = confDir + "/engine.conf";
		if (debugCluster) {
			fileConfig = confDir + "/engine_cluster.conf";
		}

		try {
			JSONObject config = new JSONObject();
			// When the file is absent, the global config holds only basepath.
			if (new File(fileConfig).exists()) {
				config = new JSONObject(FileUtils.readFileToString(new File(fileConfig)));
			}

			// basepath always reflects the detected location and replaces any value from the file.
			config.put("basepath", path);

			SettingsManager.setGlobalConfig(config);
		} catch (Exception e) {
			logger.error("initSettingsManager error", e);
		}

	}

	/**
	 * Returns null on a parse error, after printing usage. With -help it prints usage and still
	 * returns the parsed line, so main ends without doing any action.
	 */
	private static CommandLine initCommandLine(String[] args) {
		CommandLine line = null;
		Options options = new Options();
		options.addOption("help", "print help");
		options.addOption(Option.builder("importdb").hasArgs().numberOfArgs(2).desc("import db from file").argName("file> <removeExisting>").build());
		options.addOption(Option.builder("exportdb").hasArgs().numberOfArgs(1).desc("export to file").argName("file").build());
		options.addOption(Option.builder("exportlocaldb").hasArgs().numberOfArgs(1).desc("export SQLite db to file").argName("file").build());
		options.addOption("resetpass", "reset admin password");
		options.addOption("movelocaldb", "move data from sqlite to external DB");
		options.addOption("migratedb", "migrate database");
		options.addOption(Option.builder("decrypt").hasArgs().numberOfArgs(2).desc("decrypt value").argName("value> <key").build());

		try {
			CommandLineParser parser = new DefaultParser();
			line = parser.parse(options, args);
			if (line.hasOption("help")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("launcher", options);
			}
		} catch (ParseException exp) {
			System.err.println("Parsing failed.  Reason: " + exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("launcher", options);
		}
		return line;
	}

	public static String getVersion() {
		return version;
	}

}
