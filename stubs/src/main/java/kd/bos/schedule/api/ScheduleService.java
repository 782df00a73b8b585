// Stand-in for the platform's job scheduler: created jobs are kept in memory and run when asked.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.TypesContainer;

public class ScheduleService {

    /** A job: the task class it runs and the parameters it passes. */
    public record Job(String id, String name, String taskClassName, Map<String, Object> params) {
    }

    private static final List<Job> JOBS = new ArrayList<>();

    public static synchronized String createJob(String name, String taskClassName, Map<String, Object> params) {
        Job job = new Job(UUID.randomUUID().toString(), name, taskClassName, params);
        JOBS.add(job);
        return job.id();
    }

    public static synchronized List<Job> getJobs() {
        return new ArrayList<>(JOBS);
    }

    /** Runs a job now, as the scheduler does when it is due. */
    public static void runJob(String jobId) {
        Job job = getJobs().stream().filter(j -> j.id().equals(jobId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No job " + jobId));
        Task task = TypesContainer.createInstance(job.taskClassName());
        task.execute(job.params());
    }
}
