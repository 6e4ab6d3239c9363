/*
 * Backs the /task REST routes that create, edit, list, view, pause, start, begin and batch delete
 * evaluation tasks. It also reads a task's development targets, its report list and its student
 * evaluations. Three lookup routes (grades, classes, students) go to the BjyService client instead
 * of the task service. Every handler logs its input before delegating, so the request is logged
 * even when the call fails. This controller holds no state between requests and enforces no order
 * of calls.
 */
package org.pritelor.controller;

import java.util.List;

import org.pritelor.dto.Student;
import org.pritelor.entity.EvaluationTask;
import org.pritelor.entity.StudentTarget;
import org.pritelor.feign.BjyService;
import org.pritelor.format.ResponseResult;
import org.pritelor.service.EvaluationTaskService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Controller
@RestController
@RequestMapping("/task")
public class TaskController {
    private static final Logger log = LoggerFactory.getLogger(TaskController.class);

    @Autowired
    EvaluationTaskService evaluationTaskService;
    /**
     * This client is used only for the grade, class and student lookups below.
     */
    @Autowired
    BjyService bjyService;

    @ResponseBody
    @GetMapping("/grade/list")
    public ResponseResult getGradeList() throws Exception {
        log.info("=========获取年级列表==========");
        ResponseResult result = bjyService.gradeList();
        return result;
    }

    @ResponseBody
    @GetMapping("/class/list")
    public ResponseResult getClassList(Long gid) throws Exception {
        log.info("=========获取班级列表==========");
        log.info("gid:{}", gid);
        ResponseResult result = bjyService.classList(gid);
        return result;
    }

    @ResponseBody
    @GetMapping("/student/list")
    public ResponseResult getStudentList(Long gid, Long cid) throws Exception {
        log.info("=========获取学生列表==========");
        log.info("gid:{},cid:{}", gid, cid);
        // Unlike the grade and class lookups, the client returns a bare list here, so the
        // controller wraps it in a success result itself.
        List<Student> result = bjyService.studentList(gid, cid);
        return ResponseResult.success(result);
    }

    @ResponseBody
    @PostMapping("")
    public ResponseResult insertTask(@RequestBody EvaluationTask task) throws Exception {
        log.info("=========新建任务==========");
        log.info("task:{}", task);
        ResponseResult result = evaluationTaskService.insertTask(task);
        return result;
    }

    @ResponseBody
    @PostMapping("/list")
    public ResponseResult getTaskList(@RequestBody EvaluationTask evaluationTask, Integer page, Integer size) {
        log.info("=========获取任务列表==========");
        // toString is called on the body directly. A request without a body is rejected by Spring
        // before this point, because @RequestBody is required by default.
        log.info("evaluationTask:{},page:{},size:{}", evaluationTask.toString(), page, size);
        ResponseResult result = evaluationTaskService.getTaskList(evaluationTask, page, size);
        return result;
    }

    @ResponseBody
    @PatchMapping("")
    public ResponseResult updateTask(@RequestBody EvaluationTask task) throws Exception {
        log.info("=========编辑任务==========");
        log.info("task:{}", task.toString());
        ResponseResult result = evaluationTaskService.updateTask(task);
        return result;
    }

    @ResponseBody
    @PatchMapping("/pause/{id}")
    public ResponseResult pauseTask(@PathVariable Long id) throws Exception {
        log.info("=========暂停任务==========");
        log.info("id:{}", id);
        ResponseResult result = evaluationTaskService.pauseTask(id);
        return result;
    }

    @ResponseBody
    @PatchMapping("/start/{id}")
    public ResponseResult startTask(@PathVariable Long id) throws Exception {
        log.info("=========开启任务==========");
        log.info("id:{}", id);
        ResponseResult result = evaluationTaskService.startTask(id);
        return result;
    }

    @ResponseBody
    @GetMapping("/detail/{id}")
    public ResponseResult taskDetail(@PathVariable Long id) throws Exception {
        log.info("=========任务详情==========");
        log.info("id:{}", id);
        ResponseResult result = evaluationTaskService.getTaskDetail(id);
        return result;
    }

    @ResponseBody
    @PatchMapping("/begin/{id}")
    public ResponseResult beginTask(@PathVariable Long id) throws Exception {
        log.info("=========手动开始任务==========");
        log.info("id:{}", id);
        ResponseResult result = evaluationTaskService.taskBegin(id);
        return result;
    }

    @ResponseBody
    @DeleteMapping("")
    public ResponseResult deleteTasks(@RequestBody List<Long> ids) throws Exception {
        log.info("=========批量删除任务==========");
        log.info("ids:{}", ids);
        ResponseResult result = evaluationTaskService.deleteTasks(ids);
        return result;
    }

    @ResponseBody
    @PostMapping("/target/list")
    public ResponseResult getTaskTargetList(@RequestBody StudentTarget studentTarget) throws Exception {
        log.info("=========评价任务发展目标列表==========");
        log.info("studentTarget:{}", studentTarget.toString());
        ResponseResult result = evaluationTaskService.getTaskTargetList(studentTarget);
        return result;
    }

    @ResponseBody
    @PostMapping("/report/list")
    public ResponseResult getReportTargetList(@RequestBody EvaluationTask evaluationTask, Integer page, Integer size) {
        log.info("=========获取评价报告任务列表==========");
        log.info("evaluationTask:{},page:{},size:{}", evaluationTask.toString(), page, size);
        ResponseResult result = evaluationTaskService.getReportTargetList(evaluationTask, page, size);
        return result;
    }

    @ResponseBody
    @GetMapping("/student/evaluation/{id}")
    public ResponseResult getStudentEvaluationList(@PathVariable Long id) throws Exception {
        log.info("=========获取学生评价列表==========");
        log.info("id:{}", id);
        ResponseResult result = evaluationTaskService.getStudentEvaluationList(id);
        return result;
    }
}
