/*
 * Runs a timed sweep over evaluation tasks in three passes, one after another. Not-started tasks
 * whose start time has passed are begun, begun tasks whose end time has passed are ended, and
 * ended tasks whose end time is in the future go to startTaskSchedule. Each service call is
 * wrapped so that a failing task is logged and its pass continues.
 */
package org.pritelor.schedul;

import java.util.Date;
import java.util.List;

import org.pritelor.entity.EvaluationTask;
import org.pritelor.service.EvaluationTaskService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The bean, and so its schedule, exists when job.task.enabled is "true" or unset; the cron
 * expression comes from job.task.cron.
 */
@Component
@ConditionalOnProperty(value = "job.task.enabled", havingValue = "true", matchIfMissing = true)
public class TaskSchedul {

    private static final Logger log = LoggerFactory.getLogger(TaskSchedul.class);

    @Autowired
    EvaluationTaskService evaluationTaskService;

    @Scheduled(cron = "${job.task.cron}")
    public void startTask(){
        log.info("func=startTask start ...");
        long sTime = System.currentTimeMillis();

        List<EvaluationTask> notStartTasks = evaluationTaskService.getNotStartTask();
        notStartTasks.forEach(task -> {
            Date startTime = task.getStartTime();
            // Date.compareTo returns -1, 0 or 1, so -1 means a start strictly before a fresh now;
            // a start at exactly this millisecond waits for the next run. A null start time throws
            // outside the try and ends the run early.
            int result = startTime.compareTo(new Date());
            if (result == -1){
                try {
                    evaluationTaskService.taskBegin(task.getId());
                }catch (Exception e){
                    log.error("自动开启任务错误",e);
                }
            }
        });

        List<EvaluationTask> beginTasks = evaluationTaskService.getBeginTask();
        beginTasks.forEach(task -> {
            Date endTime = task.getEndTime();
            int result = endTime.compareTo(new Date());
            if (result == -1){
                try{
                    evaluationTaskService.taskEnd(task.getId());
                }catch (Exception e){
                    log.error("自动结束任务错误",e);
                }

            }
        });

        List<EvaluationTask> endTasks = evaluationTaskService.getEndTask();
        endTasks.forEach(task -> {
            Date endTime = task.getEndTime();
            int result = endTime.compareTo(new Date());
            // Reversed test: only an end time strictly later than now triggers startTaskSchedule.
            if (result == 1){
                try {
                    evaluationTaskService.startTaskSchedule(task.getId());
                }catch (Exception e){
                    log.error("自动开始已结束任务错误",e);
                }
            }
        });

        log.info("func=startTask end,cost={} ms",System.currentTimeMillis() - sTime);

    }

}
