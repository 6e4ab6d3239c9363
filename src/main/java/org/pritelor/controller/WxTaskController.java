/*
 * Serves the /wx routes through which student evaluations are listed, written, submitted for
 * review and shared. Task listing, writing or changing an evaluation, marking a student as not
 * evaluated, submitting for review and sharing go to the task service. The evaluation detail, the
 * viewing message and the growth-story list go to the student evaluation service. Each handler
 * logs its input and returns the service's ResponseResult unchanged.
 */
package org.pritelor.controller;

import com.bjy.dto.EvaluationNoticeDto;
import com.bjy.dto.develop.DevelopListReq;

import java.util.List;

import org.pritelor.entity.StudentEvaluation;
import org.pritelor.feign.BjyService;
import org.pritelor.format.ResponseResult;
import org.pritelor.service.EvaluationTaskService;
import org.pritelor.service.StudentEvaluationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Controller
@RestController
@RequestMapping("/wx")
public class WxTaskController {
    private static final Logger log = LoggerFactory.getLogger(WxTaskController.class);

    @Autowired
    EvaluationTaskService evaluationTaskService;
    @Autowired
    StudentEvaluationService studentEvaluationService;
    @Autowired
    BjyService bjyService;

    @ResponseBody
    @GetMapping("/task/list")
    public ResponseResult getTaskListByStatus(Integer taskStatus, Integer checkStatus) throws Exception {
        log.info("=========任务列表==========");
        log.info("taskStatus:{},checkStatus:{}", taskStatus, checkStatus);
        ResponseResult result = evaluationTaskService.getTaskListByStatus(taskStatus, checkStatus);
        return result;
    }

    @ResponseBody
    @PostMapping("/evaluation/target")
    public ResponseResult setStudentEvaluation(@RequestBody StudentEvaluation studentEvaluation) throws Exception {
        log.info("=========新增学生发展目标评价==========");
        log.info("studentEvaluation:{}", studentEvaluation.toString());
        ResponseResult result = evaluationTaskService.setStudentEvaluation(studentEvaluation);
        return result;
    }

    @ResponseBody
    @GetMapping("/evaluation/detail/{id}")
    public ResponseResult getStudentEvaluationDetail(@PathVariable Long id) {
        log.info("=========学生评价详情==========");
        log.info("id:{}", id);
        ResponseResult result = studentEvaluationService.getStudentEvaluationDetail(id);
        return result;
    }

    @ResponseBody
    @PutMapping("/evaluation/target")
    public ResponseResult updateStudentEvaluation(@RequestBody StudentEvaluation studentEvaluation) throws Exception {
        log.info("=========修改学生评价==========");
        log.info("studentEvaluation:{}", studentEvaluation.toString());
        ResponseResult result = evaluationTaskService.updateStudentEvaluation(studentEvaluation);
        return result;
    }

    @ResponseBody
    @PostMapping("/evaluation/target/{id}")
    public ResponseResult updateStudentEvaluationStatus(@PathVariable Long id, Integer status) throws Exception {
        log.info("=========不评价学生==========");
        log.info("id:{},status:{}", id, status);
        ResponseResult result = evaluationTaskService.updateStudentEvaluationStatus(id, status);
        return result;
    }

    @ResponseBody
    @PutMapping("/check/upload/{id}")
    public ResponseResult uploadStudentEvaluationCheck(@PathVariable Long id) throws Exception {
        log.info("=========提交审核==========");
        log.info("id:{}", id);
        ResponseResult result = evaluationTaskService.uploadStudentEvaluationCheck(id);
        return result;
    }

    @ResponseBody
    @PostMapping("/share")
    public ResponseResult share(@RequestBody EvaluationNoticeDto noticeDto) throws Exception {
        log.info("=========分享==========");
        log.info("noticeDto:{}", noticeDto.toString());
        ResponseResult result = evaluationTaskService.share(noticeDto);
        return result;
    }

    @ResponseBody
    @PostMapping("/share/list")
    public ResponseResult shareList(@RequestBody List<EvaluationNoticeDto> noticeDtoList) throws Exception {
        log.info("=========批量分享==========");
        log.info("noticeDtoList:{}", noticeDtoList.toString());
        ResponseResult result = evaluationTaskService.shareList(noticeDtoList);
        return result;
    }

    @ResponseBody
    @PostMapping("/message")
    public ResponseResult postMessage(Long evaluationId) throws Exception {
        log.info("=========发送查看消息信息==========");
        log.info("evaluationId:{}", evaluationId);
        ResponseResult result = studentEvaluationService.postMessage(evaluationId);
        return result;
    }

    @ResponseBody
    @PostMapping("/develop/list")
    public ResponseResult getDevelopList(@RequestBody DevelopListReq req) throws Exception {
        log.info("=========成长故事==========");
        log.info("req:{}", req);
        ResponseResult result = studentEvaluationService.getDevelopList(req);
        return result;
    }
}
