/*
 * Backs the /template REST routes that list, search, read, create, edit and batch delete
 * evaluation templates, plus a target list read from the development target snapshot service. Each
 * handler logs its input and delegates. The exception is batch delete, which first runs
 * deleteTemplateCheck and deletes only when that check returns false.
 */
package org.pritelor.controller;

import java.util.List;

import org.pritelor.entity.EvaluationTemplate;
import org.pritelor.format.ResponseResult;
import org.pritelor.service.DevelopTargetSnapshotService;
import org.pritelor.service.EvaluationTemplateService;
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
@RequestMapping("/template")
public class TemplateController {
    private static final Logger log = LoggerFactory.getLogger(TemplateController.class);
    @Autowired
    EvaluationTemplateService evaluationTemplateService;
    @Autowired
    DevelopTargetSnapshotService developTargetSnapshotService;

    @ResponseBody
    @GetMapping("/target/list")
    public ResponseResult getTargetList() throws Exception {
        log.info("=========获取发展目标列表==========");
        ResponseResult result = developTargetSnapshotService.getTargets();
        return result;
    }

    @ResponseBody
    @GetMapping("/list")
    public ResponseResult getTemplateList(Integer page, Integer size) {
        log.info("=========获取模版列表==========");
        log.info("page:{},size:{}", page, size);
        ResponseResult result = evaluationTemplateService.getTemplateList(page, size);
        return result;
    }

    @ResponseBody
    @GetMapping("/{id}")
    public ResponseResult getTemplateDetail(@PathVariable Integer id) {
        log.info("=========获取模版详情==========");
        log.info("id:{}", id);
        ResponseResult result = evaluationTemplateService.getTemplateDetail(id);
        return result;
    }

    @ResponseBody
    @PostMapping("")
    public ResponseResult insertTemplate(@RequestBody EvaluationTemplate template) {
        log.info("=========新建模版==========");
        log.info("template:{}", template.toString());
        ResponseResult result = evaluationTemplateService.insertTemplate(template);
        return result;
    }

    @ResponseBody
    @DeleteMapping("")
    public ResponseResult deleteTemplate(@RequestBody List<Long> ids) {
        log.info("=========批量删除模版==========");
        log.info("ids:{}", ids);
        // One boolean covers the whole list. When it is true the request fails with an error and
        // no id in the list is deleted.
        boolean templateCheck = evaluationTemplateService.deleteTemplateCheck(ids);
        if(templateCheck){
            return ResponseResult.error("已经关联的模版被不能删除");
        }
        // The delete returns nothing here, so success is reported without any count of removed
        // rows.
        evaluationTemplateService.deleteTemplate(ids);
        return ResponseResult.success();
    }

    @ResponseBody
    @PatchMapping("")
    public ResponseResult updateTemplate(@RequestBody EvaluationTemplate template) {
        log.info("=========编辑模版==========");
        log.info("template:{}", template.toString());
        return evaluationTemplateService.updateTemplate(template);
    }

    @ResponseBody
    @GetMapping("/search")
    public ResponseResult searchTemplate(String name, Integer page, Integer size) {
        log.info("=========搜索模板==========");
        log.info("name:{},page:{},size:{}", name, page, size);
        ResponseResult result = evaluationTemplateService.searchTemplate(name, page, size);
        return result;
    }
}
