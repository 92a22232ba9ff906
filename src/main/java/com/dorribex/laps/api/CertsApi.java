/*
 * Admin-only REST endpoints under /certs list the certificates in the key store, produce a
 * certificate signing request for a host name, import an uploaded certificate file, and delete
 * certificates by alias. All key store work goes through TlsHelper. A CSR is built from a key pair
 * that the same request first stores as a self-signed certificate under the common name. Deletion
 * runs locally and is then passed to ClusterManager, so deleting and importing both change
 * TlsHelper's shared key store state.
 */
package com.dorribex.laps.api;

import com.dorribex.laps.core.ClusterManager;
import com.dorribex.tls.TlsHelper;
import com.dorribex.web.CacheControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import sun.security.pkcs10.PKCS10;

@Singleton
@Path("/certs")
public class CertsApi
{
    static Logger logger = Logger.getLogger(CertsApi.class.getName());                         		
    
    @Context
    HttpServletRequest requestContext;
    
    @RolesAllowed({ "ADMIN" })
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces(MediaType.APPLICATION_JSON)
    public Response readAll() throws Exception
    {
    	JSONArray result = TlsHelper.listCerts();
    	return Response.ok(result.toString()).build();
    }

    
    @RolesAllowed({ "ADMIN" })
    @Path("/csr")
    @Produces(MediaType.TEXT_PLAIN)
    @POST
    public Response generateCSR(String request) throws Exception
    {
    	JSONObject json = new JSONObject(request);    	    	
    	// The name may carry extra host names after semicolons. Only the part before the first ';'
    	// becomes the alias and CN, while the whole string is still passed on. For example,
    	// "host1;host2" gives CN "host1", and generateSelfSignedCertificate and generateCSR both
    	// receive "host1;host2".
    	String hostname = json.getString("name").trim();
    	String CN = hostname;
    	if (hostname.contains(";") && !hostname.isEmpty())
    	{
    		CN = hostname.substring(0, hostname.indexOf(";"));
    	}
    	
    	// The CSR is printed into an in-memory buffer so that its text can be returned as the
    	// response body instead of being written to a file.
    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();    	
    	PrintStream printStream = new PrintStream(outStream);    
    	
    	
    	// This must run before the two lookups below, because they read the private key and
    	// certificate back from the key store by CN, and this call is what creates that entry.
    	TlsHelper.generateSelfSignedCertificate(CN, hostname);
    	PrivateKey privKey = TlsHelper.getPrivateKey(CN);
    	PublicKey pubKey = TlsHelper.getCertificate(CN).getPublicKey();
    	// The request is signed with the stored private key using SHA256WithRSA, and it carries
    	// the full semicolon list, not just the CN.
    	PKCS10 csr = TlsHelper.generateCSR(pubKey, privKey, "SHA256WithRSA", hostname);
    	csr.print(printStream);
    	
    	byte[] csrBytes = outStream.toByteArray();		
    	
    	if (outStream != null)
    	{
    		try 
    		{
				outStream.close();
			}
    		catch (IOException e) 
    		{
				e.printStackTrace();
			}
    	}
    	if (printStream != null) printStream.close();
    	
        // The bytes are decoded with the platform default charset. The download is named after the
        // CN, so "host1;host2" is offered as host1.csr.
        return Response.ok(new String(csrBytes))
        					.header("Content-Disposition", "attachment; filename="+CN+".csr")
        					.build();
    }
    
    @RolesAllowed({ "ADMIN" })    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response importToKeyStore(String request) throws Exception
    {
    	JSONObject json = new JSONObject(request);
    	// The client sends only a file name and an alias; the certificate file itself must already
    	// be in the JVM temp directory.
    	String FILE_UPLOAD_PATH= System.getProperty("java.io.tmpdir");
    	String alias = json.getString("alias");
    	String file = json.getString("file");
    	// Only the bare file name is used so the path stays inside the upload directory
    	String certfile = FILE_UPLOAD_PATH + File.separator + new File(file).getName();
    	File f = new File(certfile);
    	// A missing file is ignored and the request still returns 200. When the file exists, it is
    	// imported, then removed, and only after that does reinit run so the TLS setup sees the
    	// new entry.
    	if (f.exists())
    	{
    		TlsHelper.importCert(certfile, alias);
    		f.delete();
    		TlsHelper.reinit();    		    		
    	}
    	return Response.ok().build();
    }
    
    @RolesAllowed({ "ADMIN" })
    @Path("/{ids}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response delete(@PathParam("ids") String selected) throws Exception
    {
    	// The path segment is a comma-separated alias list, for example "a,b" deletes alias a and
    	// then alias b.
    	String[] sids = selected.split(",");    	    	    
    	
    	if (sids.length >0)
    	{
    		for (String alias : sids)
    		{
    			TlsHelper.deleteCert(alias);
    		}
    	}
    	// The original unsplit string is forwarded, and ClusterManager splits it itself.
    	ClusterManager.getInstance().deleteCertificates(selected);
    	
    	return Response.ok().build();
    }
    
}
