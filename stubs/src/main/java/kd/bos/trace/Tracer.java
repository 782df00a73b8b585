// Stand-in for the platform's tracer: a span logs its duration and tags when it closes
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Tracer {

    private static final Log log = LogFactory.getLog(Tracer.class);

    public static TraceSpan create(String type, String name) {
        long start = System.currentTimeMillis();
        Map<String, String> tags = new LinkedHashMap<>();
        return new TraceSpan() {
            @Override
            public void addTag(String key, String value) {
                tags.put(key, value);
            }

            @Override
            public void close() {
                log.info(type + "." + name + " took " + (System.currentTimeMillis() - start) + " ms " + tags);
            }
        };
    }
}
