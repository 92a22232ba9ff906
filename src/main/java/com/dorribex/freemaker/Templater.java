/*
 * Renders templates that are registered as in-memory strings through one static FreeMarker
 * configuration. Call init once to wire the string loader and error handler, register templates
 * with putTemplate, then render them by name with process.
 */
package com.dorribex.freemaker;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;

import org.apache.log4j.Logger;

public class Templater {

    static Logger logger = Logger.getLogger(Templater.class.getName());
    /**
     * Configuration and loader are static, so every caller shares the same registered templates
     * and settings.
     */
    private static Configuration cfg = new Configuration(Configuration.VERSION_2_3_26);
    private static StringTemplateLoader stringLoader = new StringTemplateLoader();

    public static void init() {

        cfg.setTemplateLoader(stringLoader);
        cfg.setDefaultEncoding("UTF-8");
        cfg.setTemplateExceptionHandler(new MyTemplateExceptionHandler());
        // FreeMarker's own exception logging is off because MyTemplateExceptionHandler already
        // logs each error.
        cfg.setLogTemplateExceptions(false);
    }

    public static void putTemplate(String name, String templateContent) { stringLoader.putTemplate(name, templateContent); }

    /**
     * Looks up the registered template, renders it into a StringWriter and returns the text. Any
     * lookup or render exception is logged and an empty string is returned instead.
     */
    public static String process(String templateName, Object dataModel) {
        String result = "";
        try {
            Template template = cfg.getTemplate(templateName);
            StringWriter stringWriter = new StringWriter();
            template.process(dataModel, stringWriter);
            stringWriter.flush();
            result = stringWriter.toString();

        }
        catch (Exception e) { logger.error("Process template " + templateName + " error. Data: " + dataModel.toString(), e); }
        return result;
    }



}
