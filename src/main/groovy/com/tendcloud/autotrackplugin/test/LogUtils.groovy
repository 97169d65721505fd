/*
 * The plug-in's logger: a log4j 1.2 API logger (served by reload4j) that writes to the console of
 * the build, rendering a logged Throwable with its whole stack trace.
 */
package com.tendcloud.autotrackplugin.test

import org.apache.log4j.ConsoleAppender
import org.apache.log4j.LogManager
import org.apache.log4j.Logger
import org.apache.log4j.PatternLayout
import org.apache.log4j.or.ObjectRenderer
import org.apache.log4j.spi.RendererSupport

class LogUtils {
    private static Logger logger

    static synchronized Logger getLogger() {
        if (logger == null) {
            ((RendererSupport) LogManager.getLoggerRepository()).setRenderer(Throwable,
                    { Object t -> getStackTrace((Throwable) t) } as ObjectRenderer)
            ConsoleAppender console = new ConsoleAppender()
            console.layout = new PatternLayout('%-5p autotrack: %m%n')
            // Writes to whatever System.out is at the time, since Gradle redirects it.
            console.follow = true
            console.activateOptions()
            logger = Logger.getLogger('com.tendcloud.autotrackplugin')
            logger.additivity = false
            logger.addAppender(console)
        }
        return logger
    }

    static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter()
        t.printStackTrace(new PrintWriter(writer))
        return writer.toString()
    }
}
