/*
 * Exposes one PATCH endpoint, /check/task, which receives a review decision on an evaluation task
 * as a JSON body. The body is logged and passed unchanged to the task service, and the controller
 * returns whatever ResponseResult that service builds.
 */
package org.pritelor.controller;

import org.pritelor.entity.EvaluationTask;
import org.pritelor.format.ResponseResult;
import org.pritelor.service.EvaluationTaskService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Controller
@RestController
@RequestMapping("/check")
public class CheckController {
    private static final Logger log = LoggerFactory.getLogger(CheckController.class);

    @Autowired
    EvaluationTaskService evaluationTaskService;

    @ResponseBody
    @PatchMapping("/task")
    public ResponseResult checkEvaluationTask(@RequestBody EvaluationTask evaluationTask) throws Exception {
        log.info("=========审核学生评价==========");
        log.info("evaluationTask:{}", evaluationTask.toString());
        // Nothing is validated here. The service decides what the submitted check status means and
        // reports success or failure in the result.
        ResponseResult result = evaluationTaskService.checkEvaluationTask(evaluationTask);
        return result;
    }
}
