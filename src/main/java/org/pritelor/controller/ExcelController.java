/*
 * Serves three GET downloads under /excel: an analysis export across several tasks, and a detail
 * export and an analysis export for a single task. Each handler logs its query parameters and
 * passes the raw servlet response to the export service. Writing the file is left to that service,
 * so the handlers return nothing.
 */
package org.pritelor.controller;

import javax.servlet.http.HttpServletResponse;

import org.pritelor.service.ExcelService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Controller
@RestController
@RequestMapping("/excel")
public class ExcelController {
    private static final Logger log = LoggerFactory.getLogger(ExcelController.class);

    @Autowired
    ExcelService excelService;

    @ResponseBody
    @GetMapping("/tasks/analysis/export")
    public void tasksAnalysisExport(HttpServletResponse response, String taskName, Long templateId, String cidList, String tidList) throws Exception {
        log.info("=========导出多个task分析excel==========");
        log.info("taskName:{},templateId:{},cidList:{},tidList:{}", taskName, templateId, cidList, tidList);
        excelService.tasksAnalysisExport(response, taskName, templateId, cidList, tidList);
    }

    @ResponseBody
    @GetMapping("/task/detail/export")
    public void taskDetailExport(HttpServletResponse response, Long id) throws Exception {
        log.info("=========导出单个task详情excel==========");
        log.info("id:{}", id);
        excelService.taskDetailExport(response, id);
    }

    @ResponseBody
    @GetMapping("/task/analysis/export")
    public void taskAnalysisExport(HttpServletResponse response, Long id) throws Exception {
        log.info("=========导出单个task分析excel==========");
        log.info("id:{}", id);
        excelService.taskAnalysisExport(response, id);
    }
}
