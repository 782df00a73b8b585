/*
 * Schedules one background job that runs break-number detection over several code rules.
 * createTask joins the ids with commas into the job parameters under codeRuleIds, and DetectTask
 * splits that string back apart and checks each rule in turn.
 */
package kd.bos.coderule.util.intermitno.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.util.intermitno.IntermitNoDetectUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.api.ScheduleService;
import kd.bos.schedule.api.Task;

/**
 * 断号定时检测：为所选编码规则创建后台检测任务。
 */
public class CreateDetectTaskUtil {

    private static final String CODERULE_IDS = "codeRuleIds";

    public static void createTask(String[] codeRuleIds) {
        Map<String, Object> params = new HashMap<>();
        params.put(CODERULE_IDS, String.join(",", codeRuleIds));
        ScheduleService.createJob(ResManager.loadKDString("编码规则断号检测", "CreateDetectTaskUtil_0", "bos-coderule",
                new Object[0]), DetectTask.class.getName(), params);
    }

    /** The task of the job: detects the break numbers of each rule. */
    public static class DetectTask implements Task {

        @Override
        public void execute(Map<String, Object> params) {
            // Nothing catches a failure here, so an exception from one rule stops the rules after
            // it in the list.
            for (String codeRuleId : ((String) params.get(CODERULE_IDS)).split(",")) {
                IntermitNoDetectUtil.checkCodeRuleIntermitNo(codeRuleId);
            }
        }
    }
}
