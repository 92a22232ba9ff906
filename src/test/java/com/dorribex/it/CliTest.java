/*
 * Runs the launcher's maintenance commands and a licence tool against a real install folder, each
 * test on its own Server closed by try-with-resources. run starts the launcher with arguments and
 * returns only the text that run appended to logs/laps.log, measured from the file size taken
 * beforehand. exec runs a separate process in the install folder, writes its stdin and returns
 * stdout and stderr merged. Most tests stop the server before a command, start it again to check
 * results through the API, and open the SQLite file or a MariaDB server directly over JDBC.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dorribex.core.DBManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** The maintenance commands of LapsLauncher (JOBS.md C1-C8) and the licence tool (C9), run from the install folder. */
class CliTest {
	/**
	 * Main class handed to server.command when the console-driven -resetpass has to run as its own
	 * process.
	 */
	static final String LAUNCHER = "com.dorribex.laps.core.LapsLauncher";

	/** Runs the command with the program's arguments and returns what it wrote to logs/laps.log. */
	static String run(Server server, String... args) throws Exception {
		// The offset is the log size before the run; the cast to int assumes the log stays under 2
		// GB.
		long from = Files.size(server.home.resolve("logs/laps.log"));
		server.start(args);
		return Files.readString(server.home.resolve("logs/laps.log")).substring((int) from);
	}

	static String exec(Server server, List<String> cmd, String input) throws Exception {
		// Runs in the install folder so relative paths resolve there; stderr is merged so the
		// output includes error text.
		Process p = new ProcessBuilder(cmd).directory(server.home.toFile()).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		p.getOutputStream().flush();
		// Reads until the process closes its output, so it returns only after the command has
		// finished writing.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** A model whose table takes ORMLite's default name. */
	@DatabaseTable
	public static class Note {
		/**
		 * The only column; with no tableName given, ORMLite names the table "note", which the
		 * export check below expects.
		 */
		@DatabaseField(generatedId = true)
		int id;
	}

	static String query(Connection db, String sql) throws Exception {
		try (ResultSet rs = db.createStatement().executeQuery(sql)) {
			// Returns the first column of the first row as a string, or null when there are no
			// rows or the value is SQL NULL.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void exportImportDecryptHelpAndLicenceTool() throws Exception {
		try (Server server = new Server()) {
			server.login("admin", "admin");
			// The backup password is stored encrypted and capcha_count 5 is the value the later
			// import must restore.
			server.settings(Map.of("laps_backup:password", "Zip-Pass9", "auth:capcha_count", "5"));
			server.stop();
			Path file = server.home.resolve("export.txt");
			assertTrue(run(server, "-exportdb", file.toString()).contains("DB exported to"));
			Set<String> tables = new TreeSet<>();
			String encrypted = null;
			// Each export line is a JSON object: table headers carry "table", and other rows carry
			// a "values" array. A Settings row has its key at index 0 and its stored value at
			// index 4.
			for (String line : Files.readAllLines(file)) {
				JSONObject row = new JSONObject(line);
				if (row.has("table")) {
					tables.add(row.getString("table"));
				} else if (row.getJSONArray("values").get(0).equals("laps_backup:password")) {
					encrypted = row.getJSONArray("values").getString(4);
				}
			}
			assertEquals(Set.of("Settings", "accounts", "totp", "userprofile", "logs", "alerts", "Library", "computers", "transactions", "secretmodel"), tables);
			// The export holds the backup password only in encrypted form; -decrypt with the given
			// key recovers the plain text.
			assertFalse(encrypted.contains("Zip-Pass9"));
			assertTrue(run(server, "-decrypt", encrypted, "CHANGEMESeed0001").contains("Zip-Pass9"));
			assertTrue(run(server, "-help").contains("-decrypt <value> <key>"));
			// Initialises DBManager on a separate SQLite file with only the Note model, so
			// exportTable writes that table under ORMLite's default name.
			DBManager.init("org.sqlite.JDBC", server.home.resolve("notes.db").toString(), 0, "", "", "", new ArrayList<>(List.of(Note.class.getName())));
			DBManager.exportTable(Note.class, server.home.resolve("notes.txt").toString(), false);
			assertTrue(Files.readString(server.home.resolve("notes.txt")).contains("\"table\":\"note\""));

			server.start();
			server.login("admin", "admin");
			// Changing the value to 6 after the export lets the import with "true" be seen to
			// restore the exported 5.
			server.settings(Map.of("auth:capcha_count", "6"));
			server.stop();
			assertTrue(run(server, "-importdb", file.toString(), "true").contains("DB imported from"));
			server.start();
			assertTrue(server.login("admin", "admin").has("roles"));
			assertTrue(server.call("GET", "/setting/auth:capcha_count", null).body().contains("\"value\":\"5\""));

			// C9: a licence signed with a key pair made here validates with its public key, and not once altered.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			Path dir = Files.createDirectories(server.home.resolve("lic"));
			Files.writeString(dir.resolve("private.key"), Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
			Files.writeString(dir.resolve("public.key"), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
			// The tool names the signed file after org with the space removed, so "Test Org"
			// yields TestOrg.lic.
			Files.writeString(dir.resolve("evaluation.txt"), "{\"org\":\"Test Org\",\"expires\":\"2099-12-31 00:00:00\",\"elements\":\"25\"}");
			String lm = "com.dorribex.laps.core.LicenseManager";
			exec(server, server.command(lm, "-sign", dir + "/evaluation.txt", dir + "/private.key"), "");
			Path lic = dir.resolve("TestOrg.lic");
			assertTrue(exec(server, server.command(lm, "-check", lic.toString(), dir + "/public.key"), "").contains("license validation true"));
			// Changing elements from "25" to "99" after signing makes the same check report false.
			Files.writeString(lic, Files.readString(lic).replace("\"25\"", "\"99\""));
			assertTrue(exec(server, server.command(lm, "-check", lic.toString(), dir + "/public.key"), "").contains("license validation false"));
		}
	}

	@Test
	void resetpassTakesTheNewPasswordFromTheConsoleAndDropsTheTotp() throws Exception {
		try (Server server = new Server()) {
			server.stop();
			String url = "jdbc:sqlite:" + server.home.resolve("laps.db");
			try (Connection db = DriverManager.getConnection(url)) {
				// Adds a TOTP row with id 7 and links admin to it, so -resetpass has a second
				// factor to drop.
				db.createStatement().executeUpdate("insert into totp (id, secretKey, initialTOTP, account_id) values (7, 'S', 'I', 1)");
				db.createStatement().executeUpdate("update accounts set totp_id = 7 where login = 'admin'");
			}
			String cmd = String.join(" ", server.command(LAUNCHER, "-resetpass"));
			// script -qec runs the command under a pseudo-terminal, since a console password read
			// needs one; the piped line becomes the new password.
			String out = exec(server, List.of("script", "-qec", cmd, "/dev/null"), "New-Pass-1\n");
			assertTrue(out.contains("admin password reset completed"), out);
			try (Connection db = DriverManager.getConnection(url)) {
				// After the reset the TOTP table is empty and admin's totp_id is NULL.
				assertEquals("0", query(db, "select count(*) from totp"));
				assertEquals(null, query(db, "select totp_id from accounts where login = 'admin'"));
			}
			server.start();
			assertFalse(server.login("admin", "admin").has("roles"));
			assertTrue(server.login("admin", "New-Pass-1").has("roles"));
		}
	}

	@Test
	void migratedbLeavesTheProgramsTablesAndCreatesThemOnAnEmptyDatabase() throws Exception {
		try (Server server = new Server()) {
			server.stop();
			String log = run(server, "-migratedb");
			assertTrue(log.contains("DB migration completed") && !log.contains("DB migration error"), log);
			Path file = server.home.resolve("laps.db");
			try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
				// On the existing database, -migratedb records 10 changesets as MARK_RAN instead
				// of running them, and the program's tables are kept.
				assertEquals("10", query(db, "select count(*) from DATABASECHANGELOG where EXECTYPE = 'MARK_RAN'"));
			}
			server.start();
			assertTrue(server.login("admin", "admin").has("roles"));
			server.stop();

			// On a deleted, empty file, the same changelog runs all 10 changesets as EXECUTED.
			Files.delete(file);
			DBManager.migrate("org.sqlite.JDBC", file.toString(), 0, "", "", "", "resources/db/master.changelog.xml");
			try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
				assertEquals("10", query(db, "select count(*) from DATABASECHANGELOG where EXECTYPE = 'EXECUTED'"));
			}
			for (String driver : List.of("org.postgresql.Driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "oracle.jdbc.OracleDriver")) {
				// For each of the three drivers, the built connection string ends with the
				// database name.
				assertTrue(DBManager.getConnectionString(driver, "127.0.0.1", 5432, "laps", "", "").endsWith("laps"), driver);
			}
			Path conf = server.home.resolve("conf/engine.conf");
			// With init_completed set to false, startup on the freshly migrated file leaves
			// capcha_count at 3 and admin still able to log in.
			Files.writeString(conf, new JSONObject(Files.readString(conf)).put("init_completed", "false").toString());
			server.start();
			assertTrue(server.login("admin", "admin").has("roles"));
			assertTrue(server.call("GET", "/setting/auth:capcha_count", null).body().contains("\"value\":\"3\""));
		}
	}

	@Test
	void externalMariaDbTakesTheLocalDataAndServes() throws Exception {
		// A millisecond-based name keeps each run's databases apart; the suffix "o" names the
		// second database.
		String db = "lapstest" + System.currentTimeMillis();
		String url = "jdbc:mariadb://127.0.0.1:3306/";
		// Fails early with a message when no MariaDB is reachable with these credentials.
		assertDoesNotThrow(() -> DriverManager.getConnection(url, "laps", "laps-pass").close(),
				"needs MariaDB on 127.0.0.1:3306 with user laps/laps-pass allowed on lapstest% databases, as .ci/run sets it up");
		try (Server server = new Server(); Connection other = DriverManager.getConnection(url, "laps", "laps-pass")) {
			// another database of the same user that already holds the program's tables
			other.createStatement().executeUpdate("create database " + db + "o");
			other.createStatement().executeUpdate("create table " + db + "o.accounts (id int)");
			server.login("admin", "admin");
			server.settings(Map.of("auth:capcha_count", "7"));
			server.stop();
			Path conf = server.home.resolve("conf/engine.conf");
			// Points engine.conf at MariaDB; -exportlocaldb still reads the local file, as the
			// exported 7 shows.
			Files.writeString(conf, new JSONObject(Files.readString(conf)).put("jdbc_driver", "org.mariadb.jdbc.Driver").put("db_host", "127.0.0.1")
					.put("db_port", 3306).put("db", db).put("db_user", "laps").put("db_password", "laps-pass").toString());
			Path file = server.home.resolve("local.txt");
			assertTrue(run(server, "-exportlocaldb", file.toString()).contains("DB exported to"));
			assertTrue(Files.readString(file).contains("\"Failed logins before a CAPTCHA is asked\",null,\"7\""));
			// -movelocaldb copies the local data into the configured MariaDB database and names it
			// in the log.
			assertTrue(run(server, "-movelocaldb").contains("Local DB moved to " + db));
			String log = run(server, "-migratedb");
			assertTrue(log.contains("DB migration completed") && !log.contains("DB migration error"), log);
			// a migration that fails and a started program leave no connection of theirs behind
			DBManager.migrate("org.mariadb.jdbc.Driver", "127.0.0.1", 3306, db, "laps", "laps-pass", "no-such-changelog.xml");
			assertEquals("0", query(other, "select count(*) from information_schema.processlist where db = '" + db + "'"));
			server.start();
			// Counts the laps user's connections with no current database, leaving out the one
			// this query runs on.
			assertEquals("0", query(other, "select count(*) from information_schema.processlist where user = 'laps' and db is null and id <> connection_id()"));
			assertTrue(server.login("admin", "admin").has("roles"));
			assertTrue(server.call("GET", "/setting/auth:capcha_count", null).body().contains("\"value\":\"7\""));
			try (Connection maria = DriverManager.getConnection(url + db, "laps", "laps-pass")) {
				// The column is quoted with backticks because KEY is a reserved word in MariaDB.
				assertEquals("7", query(maria, "select value from Settings where `key` = 'auth:capcha_count'"));
			}
		} finally {
			// Runs even when the test fails, and drop if exists also covers databases that were
			// never created.
			try (Connection maria = DriverManager.getConnection(url, "laps", "laps-pass")) {
				maria.createStatement().executeUpdate("drop database if exists " + db);
				maria.createStatement().executeUpdate("drop database if exists " + db + "o");
			}
		}
	}
}
