// Stand-in for the platform's log factory, writing through log4j
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz);
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void info(String msg, Throwable t) {
                logger.info(msg, t);
            }

            @Override
            public void error(String msg) {
                logger.error(msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.error(msg, t);
            }

            @Override
            public void error(Throwable t) {
                logger.error(t.getMessage(), t);
            }
        };
    }
}
