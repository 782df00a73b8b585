// Stand-in for the platform's scheduled task contract: what a job runs.
package kd.bos.schedule.api;

import java.util.Map;

public interface Task {

    void execute(Map<String, Object> params);
}
