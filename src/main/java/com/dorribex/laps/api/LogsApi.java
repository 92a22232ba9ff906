/*
 * Serves the log viewer under /logs, where every endpoint needs the ADMIN or LOGSACCESS role. The
 * search and export endpoints turn the keys of a posted JSON object into the same ORMLite query on
 * LogModel. "from" and "to" bound ts_created, and every other key becomes a LIKE test on the
 * column of that name. search returns at most 20000 matching rows as a JSON list, oldest first.
 * export streams up to 1000000 rows as semicolon-separated CSV while the response body is written.
 * categories lists the LogModel.CATEGORY constants.
 */
package com.dorribex.laps.api;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.dorribex.core.DBManager;
import com.dorribex.laps.db.LogModel;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/logs")
@Singleton
public class LogsApi {
	
	@Context
	HttpServletRequest servletContext;
	
	@Context
	SecurityContext securityContext;
	
	@Context
	ContainerRequestContext containerContext;
	 
	static Logger logger = Logger.getLogger(LogsApi.class.getName());
	
	
	/**
	 * Example: {"from":1000,"to":2000,"category":"AUTH"} yields id >= 1 AND ts_created >= 1000 AND
	 * ts_created <= 2000 AND category LIKE 'AUTH'. No wildcard is added, so a value without %
	 * matches only the exact text.
	 */
	@RolesAllowed({"ADMIN","LOGSACCESS"})
	@Path("/search")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response search(String request) throws org.json.JSONException, SQLException {
		
		// The row cap applied by builder.limit below.
		Long maxRows = Long.valueOf(20000);
		JSONObject jObject  = new JSONObject(request);
		Iterator<?> keys = jObject.keys();

		
		long from=0, to=0;
		SelectArg selectFromArg = new SelectArg();
		selectFromArg.setValue(from);
		SelectArg selectToArg   = new SelectArg();
		selectToArg.setValue(to);		
		
		QueryBuilder builder = DBManager.getDao(com.dorribex.laps.db.LogModel.class).queryBuilder();		
		// The id >= 1 clause gives the Where a first term, so that every filter from the loop can
		// be appended with and() whatever order the keys come in.
		Where where = builder.where();
		where.ge("id", 1);
		
        // Every value is bound through a SelectArg rather than spliced into the SQL text. Because
        // all terms are ANDed, the iteration order of the JSON keys does not change the result.
        while( keys.hasNext() ){
            String key = (String)keys.next();
            switch (key) {
	            case "from":
	            	from = jObject.getLong( key );
	            	selectFromArg.setValue(from);
	            	where.and().ge("ts_created", selectFromArg);
	            	// continue moves to the next key, so "from" and "to" never reach the generic
	            	// LIKE handling below.
	            	continue;

	            case "to":
	            	to = jObject.getLong( key );
	            	selectToArg.setValue(to);	            	
	            	where.and().le("ts_created", selectToArg);
	            	continue;
	            	
            }
            
            String value = jObject.getString( key );
            // An empty string adds no condition, so a blank form field does not filter anything.
            if (!value.isEmpty()){
	            SelectArg selectKeyArg = new SelectArg();
	            selectKeyArg.setValue(jObject.getString( key ));
	            where.and().like(key, selectKeyArg);            
            }
        }
        
        builder.limit(maxRows);
        // true means ascending, so with the row cap the oldest matching entries are kept.
        builder.orderBy("ts_created", true);        
		List<LogModel> models =DBManager.getDao(com.dorribex.laps.db.LogModel.class).query(builder.prepare());

		// The anonymous subclass keeps the List<LogModel> type argument at runtime so the JAX-RS
		// JSON writer can serialize the elements.
		@SuppressWarnings("serial")
		GenericEntity<List<LogModel>> list = new GenericEntity<List<LogModel>>(models){};			
		
		return Response.ok(list).build();
	}
			
	/**
	 * Each entry pairs "code", the constant's name(), with "name", its toString(). The two differ
	 * only if the enum overrides toString.
	 */
	@RolesAllowed({"ADMIN","LOGSACCESS"})
	@Path("/categories")
	@GET
	@Produces(MediaType.APPLICATION_JSON)	
	public Response categories() throws org.json.JSONException, SQLException {
	
		JSONArray array = new JSONArray();
		
		for (int i=0;i<com.dorribex.laps.db.LogModel.CATEGORY.values().length;i++) {
		     JSONObject json = new JSONObject();		
		     json.put("code", 	com.dorribex.laps.db.LogModel.CATEGORY.values()[i].name());
		     json.put("name", 	com.dorribex.laps.db.LogModel.CATEGORY.values()[i].toString());		     
		     array.put(json);
		}
		
		return Response.ok(array.toString()).build();
	}	
	
	@RolesAllowed({"ADMIN","LOGSACCESS"})
	@Path("/export")
	@POST
	@Produces(MediaType.TEXT_PLAIN)
	public Response export(String request) throws org.json.JSONException, SQLException, IOException {
	
		// Same filter building as search, with a much higher cap because rows are streamed rather
		// than held in one list.
		Long maxRows = Long.valueOf(1000000);
		
		JSONObject jObject  = new JSONObject(request);
		Iterator<?> keys = jObject.keys();
		
		long from=0, to=0;
		SelectArg selectFromArg = new SelectArg();
		selectFromArg.setValue(from);
		SelectArg selectToArg   = new SelectArg();
		selectToArg.setValue(to);		
		
		QueryBuilder builder = DBManager.getDao(com.dorribex.laps.db.LogModel.class).queryBuilder();		
		Where where = builder.where();
		where.ge("id", 1);
		
        while( keys.hasNext() ){
            String key = (String)keys.next();
            switch (key) {
	            case "from":
	            	from = jObject.getLong( key );
	            	selectFromArg.setValue(from);
	            	where.and().ge("ts_created", selectFromArg);
	            	continue;

	            case "to":
	            	to = jObject.getLong( key );
	            	selectToArg.setValue(to);	            	
	            	where.and().le("ts_created", selectToArg);
	            	continue;
	            	
            }
            
            String value = jObject.getString( key );
            if (!value.isEmpty()){
	            SelectArg selectKeyArg = new SelectArg();
	            selectKeyArg.setValue(jObject.getString( key ));
	            where.and().like(key, selectKeyArg);            
            }
        }
        
        builder.limit(maxRows);
        builder.orderBy("ts_created", true);        
		DBManager.getDao(com.dorribex.laps.db.LogModel.class).query(builder.prepare());
		
		
		// write runs when the container sends the body, after export has returned. It re-prepares
		// the captured builder at that point.
		StreamingOutput stream = new StreamingOutput() {
		    @Override
		    public void write(OutputStream os) throws IOException {

		        	// The separator is ';', the quote character '"' and the escape character
		        	// backslash. The writer is only flushed, not closed, so the container's output
		        	// stream stays open.
		        	@SuppressWarnings("resource")
					CSVWriter writer = new CSVWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), ';','"','\\');		        

		        
			        try {
			        	
						// The iterator walks the result row by row, so the full export is never
						// loaded into memory at once.
						CloseableIterator<LogModel> iterator = DBManager.getDao(LogModel.class).iterator(builder.prepare());
						while (iterator.hasNext()) {
						
							LogModel model = iterator.next();
							writer.writeNext(model.getValues().toArray(new String[0]));
							
						}
						
					} catch (SQLException e1) {
						logger.error("Export log error",e1);
						// StreamingOutput.write may only throw IOException, so the SQL failure is
						// logged and wrapped.
						throw new IOException(e1);
					}
			        
			        // Without this flush, buffered rows could stay in the OutputStreamWriter and
			        // never reach the client.
			        writer.flush();
			        
		    }
		};		
		
		// The x-filename header carries the suggested download name for the client.
		return Response.ok(stream).header("x-filename", "export.log").build();

	}
	

}
