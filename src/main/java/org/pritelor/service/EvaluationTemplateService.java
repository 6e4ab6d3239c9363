/*
 * Manages evaluation templates together with their develop-target snapshot rows, which are linked
 * to a template through the snapshot's tid. The list, search and detail reads load templates and
 * then run one snapshot query per template to attach its targets. Insert and update write the
 * template first and then its snapshot rows in one transaction; any exception marks the
 * transaction rollback-only and returns an error result instead of propagating. Update is refused
 * when a linked task has begun, paused or ended. deleteTemplateCheck only reports whether
 * templates have tasks, and deleteTemplate does not call it.
 */
package org.pritelor.service;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.pritelor.constant.CommonConstant;
import org.pritelor.entity.DevelopTargetSnapshot;
import org.pritelor.entity.EvaluationTask;
import org.pritelor.entity.EvaluationTemplate;
import org.pritelor.example.EvaluationTemplateExample;
import org.pritelor.format.ExceptionCodeEnum;
import org.pritelor.format.Page;
import org.pritelor.format.ResponseResult;
import org.pritelor.mapper.DevelopTargetSnapshotMapper;
import org.pritelor.mapper.EvaluationTaskMapper;
import org.pritelor.mapper.EvaluationTemplateMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class EvaluationTemplateService {

    private static final Logger log = LoggerFactory.getLogger(EvaluationTemplateService.class);

    @Autowired
    EvaluationTemplateMapper evaluationTemplateMapper;

    @Autowired
    DevelopTargetSnapshotMapper developTargetSnapshotMapper;

    @Autowired
    EvaluationTaskMapper evaluationTaskMapper;

    /**
     * Plain key lookup; unlike getTemplateDetail it returns rows whose delete flag is set and does
     * not filter by school.
     */
    public EvaluationTemplate getTemplateById(Integer id) {
        return evaluationTemplateMapper.selectByPrimaryKey(id);
    }

    public ResponseResult getTemplateList(Integer page, Integer size) {

        // If either paging value is missing, both are reset so the whole list comes back as one
        // page: page 1, size Integer.MAX_VALUE, start 0.
        if (page == null || size == null) {
            page = 1;
            size = Integer.MAX_VALUE;
        }
        // Zero-based row offset; for example page 3 with size 10 gives start 20.
        int start = (page - 1) * size;
        Page<EvaluationTemplate> templatePage = new Page<>(page, size);
        EvaluationTemplateExample example = new EvaluationTemplateExample();
        example.setLeftLimit(start);
        example.setLimitSize(size);
        EvaluationTemplateExample.Criteria exampleCriteria = example.createCriteria();
        exampleCriteria.andIsDeleteEqualTo(CommonConstant.NOT_DELETE.getCode());
        // Lists only templates whose school id matches the current user's bizId.
        exampleCriteria.andSchoolIdEqualTo(LoginUtils.getCurrentUser().getBizId());
        example.setOrderByClause(" create_time DESC ");

        List<EvaluationTemplate> templateList = evaluationTemplateMapper.selectByExample(example);
        // The total comes from a separate count query built from the same example object as the
        // page query.
        long total = evaluationTemplateMapper.countByExample(example);
        // Issues one snapshot query per template on the page to fill its targets.
        for (EvaluationTemplate template : templateList) {
            List<DevelopTargetSnapshot> targets = developTargetSnapshotMapper.getDevelopTargetListByTid(template.getId());
            template.setTargets(targets);
        }
        templatePage.setRecords(templateList);
        templatePage.setTotal(total);
        return ResponseResult.success(templatePage);
    }

    /**
     * The catch block below calls setRollbackOnly, so the template and snapshot inserts are undone
     * while the caller still receives an error result rather than an exception.
     */
    @Transactional
    public ResponseResult insertTemplate(EvaluationTemplate template) {
        Integer id = null;
        try {
            CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
            // Clears any client-supplied id so the insert creates a new row; the id returned later
            // is read back from this entity after the insert.
            template.setId(null);
            // Creator and school fields are filled only when a user with an id is logged in;
            // otherwise the values from the request stay.
            if (userInfo != null && userInfo.getId() != null) {
                template.setCreateBy(userInfo.getId());
                template.setCreateName(userInfo.getName());
                template.setSchoolId(userInfo.getBizId());
            }
            template.setCreateTime(new Date());
            template.setUpdateTime(new Date());
            template.setIsDelete(CommonConstant.NOT_DELETE.getCode());
            evaluationTemplateMapper.insertSelective(template);
            id = template.getId();
            List<DevelopTargetSnapshot> targets = template.getTargets();
            // A null target list throws inside the try, which rolls back the template insert and
            // returns the error result.
            for (DevelopTargetSnapshot target : targets) {

                // Targets with a blank standard type are skipped silently rather than rejected.
                if (StringUtils.isBlank(target.getStandardType())) {
                    continue;
                }
                // Each target becomes a new row tied to the new template id, and any
                // client-supplied sort is dropped.
                target.setId(null);
                target.setTid(id);
                target.setSort(null);
                if (userInfo != null && userInfo.getId() != null) {
                    target.setCreateBy(userInfo.getId());
                    target.setCreateName(userInfo.getName());
                    target.setSchoolId(userInfo.getBizId());
                }
                target.setCreateTime(new Date());
                target.setUpdateTime(new Date());
                target.setIsDelete(CommonConstant.NOT_DELETE.getCode());
                developTargetSnapshotMapper.insertSelective(target);
            }
        } catch (Exception e) {
            log.error("新建模板异常，事务回滚", e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseResult.error("新建模板异常");
        }
        return ResponseResult.success(id);
    }

    /**
     * 验证选中的删除列表中是否有已关联任务的模板, 有true,无false
     */
    public boolean deleteTemplateCheck(List<Long> ids) {

        // Returns true at the first template that has any task; an empty id list yields false.
        // Each Long id is narrowed with intValue.
        for (Long id : ids) {
            List<EvaluationTask> evaluationTaskList = evaluationTaskMapper.selectByTemplateId(id.intValue());
            if (CollectionUtils.isNotEmpty(evaluationTaskList)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes with no task check and no transaction annotation here; the error is logged and
     * rethrown.
     */
    public void deleteTemplate(List<Long> ids) {

        try {
            evaluationTemplateMapper.deleteTemplateByIds(ids);
        } catch (Exception e) {
            log.error("系统错误", e);
            throw e;
        }
    }

    @Transactional
    public ResponseResult updateTemplate(EvaluationTemplate template) {
        try {
            CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
            Integer tid = template.getId();
            // 拿到所属任务的状态，若有已开始则不能修改
            List<EvaluationTask> tasks = evaluationTaskMapper.selectByTemplateId(tid);
            List<Integer> status = tasks.stream().map(EvaluationTask::getTaskStatus).collect(Collectors.toList());
            // Editing is allowed only when no linked task is begun, paused or ended; a template
            // with no tasks passes. This return happens before any write.
            if (status.contains(CommonConstant.TASK_BEGIN.getCode()) || status.contains(CommonConstant.TASK_PAUSE.getCode()) || status.contains(CommonConstant.TASK_END.getCode())) {
                log.warn("只能编辑包含未开始任务的模板");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR, "只能编辑包含未开始任务的模板");
            }
            // A missing template gives a null here, and the resulting exception is caught below,
            // rolling back and returning the error. Only the name and update time are copied from
            // the input; other stored fields stay as they were.
            EvaluationTemplate evaluationTemplate = evaluationTemplateMapper.selectByPrimaryKey(tid);
            evaluationTemplate.setName(template.getName());
            evaluationTemplate.setUpdateTime(new Date());
            evaluationTemplateMapper.updateByPrimaryKeySelective(evaluationTemplate);

            // 发展目标关联
            // 1. 去除已有关联
            developTargetSnapshotMapper.deleteByTemplateId(tid);
            // 2. 建立关联
            List<DevelopTargetSnapshot> targets = template.getTargets();
            for (DevelopTargetSnapshot target : targets) {

                if (StringUtils.isBlank(target.getStandardType())) {
                    continue;
                }
                target.setId(null);
                target.setTid(tid);
                target.setSort(null);
                // Unlike insertTemplate, this only checks that the user is present, so a user with
                // a null id still overwrites the creator fields.
                if (userInfo != null) {
                    target.setCreateBy(userInfo.getId());
                    target.setCreateName(userInfo.getName());
                    target.setSchoolId(userInfo.getBizId());
                }
                // The times are cleared instead of set to now, unlike insertTemplate, which stamps
                // the current date on each new target.
                target.setCreateTime(null);
                target.setUpdateTime(null);
                target.setIsDelete(CommonConstant.NOT_DELETE.getCode());
                developTargetSnapshotMapper.insertSelective(target);
            }
        } catch (Exception e) {
            log.error("更新模板异常，事务回滚", e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseResult.error("更新模板异常");
        }
        return ResponseResult.success();
    }

    public ResponseResult searchTemplate(String name, Integer page, Integer size) {

        // Uses the same paging defaults as getTemplateList: page 1 with size Integer.MAX_VALUE
        // when either value is missing.
        if (page == null || size == null) {
            page = 1;
            size = Integer.MAX_VALUE;
        }
        Integer start = (page - 1) * size;

        Page<EvaluationTemplate> templatePage = new Page<>(page, size);
        log.info("搜索模板，名称关键词为： {}", name);
        List<EvaluationTemplate> templates = null;
        try {
            // A blank keyword is rejected with EMPTY_PARAM before any query runs.
            if (StringUtils.isBlank(name)) {
                log.warn("姓名参数不能为空");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
            }
            EvaluationTemplateExample example = new EvaluationTemplateExample();
            example.setLeftLimit(start);
            example.setLimitSize(size);
            EvaluationTemplateExample.Criteria exampleCriteria = example.createCriteria();
            // Unlike getTemplateList, the search sets no ordering and no total, so the page
            // returned has only its records.
            exampleCriteria.andNameLike(name);
            exampleCriteria.andIsDeleteEqualTo(CommonConstant.NOT_DELETE.getCode());
            exampleCriteria.andSchoolIdEqualTo(LoginUtils.getCurrentUser().getBizId());
            templates = evaluationTemplateMapper.selectByExample(example);
            for (EvaluationTemplate template : templates) {
                List<DevelopTargetSnapshot> targets = developTargetSnapshotMapper.getDevelopTargetListByTid(template.getId());
                template.setTargets(targets);
            }
            templatePage.setRecords(templates);
        } catch (Exception e) {
            log.error("系统错误", e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
        return ResponseResult.success(templatePage);

    }

    public ResponseResult getTemplateDetail(Integer id) {

        // 基本数据，发展目标集合数据（DevelopTargetSnapshot）
        EvaluationTemplate template = evaluationTemplateMapper.selectByPrimaryKey(id);
        if (template == null) {
            log.warn("该模板不存在，模板id：{} ", id);
            return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA, "该模板不存在，模板id：" + id);
        }
        // A soft-deleted template gets the same EMPTY_DATA message as a missing one, so callers
        // cannot tell the two cases apart.
        if (template.getIsDelete().intValue() == CommonConstant.DELETED.getCode()) {
            log.warn("该模板已删除，模板id：{} ", id);
            return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA, "该模板不存在，模板id：" + id);
        }
        List<DevelopTargetSnapshot> targets = developTargetSnapshotMapper.getDevelopTargetListByTid(template.getId());
        template.setTargets(targets);
        return ResponseResult.success(template);
    }
}
