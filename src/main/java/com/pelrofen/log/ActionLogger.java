package com.pelrofen.log;

/**
 * Records a user action by its id in the app's log.
 */
public class ActionLogger {

    private static final Logger logger = Log4aConfigurator.getLogger("ActionLogger");

    public static void logAction(int id) {
        logger.info("action " + id);
    }
}
