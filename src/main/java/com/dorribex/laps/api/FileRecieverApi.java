/*
 * Takes admin uploads of mapping, license and certificate files into the JVM temp directory, and
 * serves log files for download from the base folder's logs directory. The type in the upload path
 * decides what happens to the saved file. Group and BitLocker mappings are imported and the temp
 * file is deleted. A license is validated and then moved into conf. Cert takes no further step.
 * Both endpoints need the ADMIN role and remove path characters from the client's file name before
 * building a path.
 */
package com.dorribex.laps.api;

import com.dorribex.laps.core.BitLockerManager;
import com.dorribex.laps.core.CoreEngine;
import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.core.LibraryManager;
import com.dorribex.laps.core.SettingsManager;
import com.dorribex.web.LAPSextra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Admin file transfer endpoints. The CSRF check is turned off for the download through LAPSextra.
 */
@Path("/file")
@Singleton
public class FileRecieverApi {
	static Logger logger = Logger.getLogger(FileRecieverApi.class.getName());

	/**
	 * Early rejections (unknown type, bad file name, missing file) return a plain string, not
	 * JSON. Otherwise the method returns a JSON object with count for imports, and an empty one
	 * for license and cert.
	 */
	@RolesAllowed({ "ADMIN" })
	@POST
	@LAPSextra(noCSRFCheck = false)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/upload/{what}")
	public String fileUpload(@Context HttpServletRequest request, @PathParam("what") String what) throws Exception {
		JSONObject result = new JSONObject();

		String candidateName = null;
		String FILE_UPLOAD_PATH = "";
		File savedFile = null;

		switch (what) {
		case "groups":
		case "bitlockergroups":
		case "license":
		case "cert":
			break;
		default:
			return "Wrong type";
		}

		// Every upload is saved in java.io.tmpdir under its cleaned client name, so a later upload
		// with the same name overwrites the earlier file.
		FILE_UPLOAD_PATH = System.getProperty("java.io.tmpdir");

		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			// A request that is not multipart skips parsing and processing and gets an empty JSON
			// object.
			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload fileUpload = new ServletFileUpload(factory);

			FileItemIterator iter = fileUpload.getItemIterator(request);
			while (iter.hasNext()) {
				final FileItemStream item = iter.next();
				// Plain form fields carry no file name and are not saved.
				if (item.isFormField()) continue;

				// The name loses each .., / and \ and must then match only letters, digits,
				// underscore, dot and hyphen. For example, a/b..c.txt becomes abc.txt and passes,
				// while my file.txt fails on the space and ends the request. An empty result fails
				// too.
				String name = item.getName();
				name = name.replace("..", "");
				name = name.replace("/", "");
				name = name.replace("\\", "");
				
				if (!name.matches("[a-zA-Z0-9_\\.-]+")) {
					logger.error("Wrong file name " + name);
					return "wrong name";
				}

				final InputStream inputStream = item.openStream();
				if (!item.isFormField()) {
					// savedFile is reassigned for each file part, so when several files are sent
					// only the last one reaches the processing below. The 64 KiB buffer copies the
					// stream in chunks.
					savedFile = new File(FILE_UPLOAD_PATH + File.separator + name);
					logger.info("Saving file " + name + " to " + savedFile.getAbsolutePath());
					FileOutputStream fileStream = new FileOutputStream(savedFile);
					try {
						int read = 0;
						final byte[] bytes = new byte[65536];
						while ((read = inputStream.read(bytes)) != -1) {
							fileStream.write(bytes, 0, read);
						}
					} finally {
						fileStream.close();
					}

				}
				inputStream.close();
			}

			// Every type but cert needs the uploaded file.
			if (savedFile == null && !what.equals("cert")) {
				return "no file";
			}

			switch (what) {
			case "groups": {
				LdapManager ldapManager = (LdapManager) LibraryManager
						.getManager(LibraryManager.TYPE.GROUP_OU_MAPPING.toString());
				int importedCount = ldapManager.importFromFile(savedFile.getAbsolutePath());
				savedFile.delete();
				result.put("count", importedCount);
				break;
			}
			case "bitlockergroups": {
				BitLockerManager bitlockerManager = (BitLockerManager) LibraryManager
						.getManager(LibraryManager.TYPE.BITLOCKER_MAPPING.toString());
				int importedBitLockerCount = bitlockerManager.importFromFile(savedFile.getAbsolutePath());
				savedFile.delete();
				result.put("count", importedBitLockerCount);
				break;
			}
			case "license": {
				// The license is checked at its temp location first. An invalid one throws before
				// the move, which leaves any existing conf/license.txt in place. Only after the
				// move is the manager pointed at the new path.
				String licenseFile = SettingsManager.getBaseFolder() + "conf/license.txt";
				java.nio.file.Path to = Paths.get(licenseFile);
				java.nio.file.Path from = Paths.get(savedFile.getAbsolutePath());
				boolean licImported = CoreEngine.getLicenseManager().loadLicense(savedFile.getAbsolutePath());
				if(!licImported) {
					throw new Exception("License file is invalid");
				}
				Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
				CoreEngine.getLicenseManager().setLicenseFile(licenseFile);
				break;
			}
			case "cert":
				break;

			}
		}

		return result.toString();
	}

	@RolesAllowed({ "ADMIN" })
	@GET
	@LAPSextra(noCSRFCheck = true)
	@Path("/download/{what}/{name}")
	public Response fileDownload(@Context HttpServletRequest request, @PathParam("what") String what,
			@PathParam("name") String name) throws Exception {
		// Only what=log builds a path. Any other value leaves the path empty, and a File with an
		// empty path does not exist, so the response is a server error.
		String FILE_PATH = "";
		// Quotes are removed because the name goes unquoted into Content-Disposition. .. shrinks
		// to one dot and slashes are dropped, so ../app.log becomes .app.log inside the logs
		// directory.
		name = name.replace("\"", "");
		name = name.replace("..", ".");
		name = name.replace("/", "");
		name = name.replace("\\", "");

		switch (what) {
		case "log":
			FILE_PATH = SettingsManager.getBaseFolder() + "logs/" + name;
			break;
		default:
			break;
		}

		File file = new File(FILE_PATH);
		if (file.exists()) {
			// The open stream becomes the response entity and is read as the body is written.
			FileInputStream fis = new FileInputStream(file);

			return Response.ok(fis)
					.header("Content-Disposition", "attachment; filename=" + name)
					.build();
		} else {
			return Response.serverError().build();
		}
	}

}
