/*
 * Error handler installed on the shared FreeMarker configuration: it logs the failing template's
 * name and message and returns without throwing, so rendering carries on.
 */
package com.dorribex.freemaker;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.Writer;

import org.apache.log4j.Logger;

public class MyTemplateExceptionHandler implements TemplateExceptionHandler {
    static Logger logger = Logger.getLogger(MyTemplateExceptionHandler.class.getName());

    @Override
    public void handleTemplateException(TemplateException te, Environment env, Writer out) throws TemplateException {
        logger.error("Template " + te.getTemplateSourceName() + " exception: " + te.getMessage());
    }
}
