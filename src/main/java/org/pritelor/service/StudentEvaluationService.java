/*
 * Serves student evaluation data in three ways. The detail view joins the stored evaluation with
 * student facts from the remote BjyService and with the task's development dates, then adds the
 * evaluation's target rows after addInformation has filled in their names and standards.
 * postMessage increments a view counter. getDevelopList fetches activities for chosen development
 * targets, first turning snapshot ids into their sid values because that is what the remote
 * service receives. Each public method catches exceptions and reports them through ResponseResult
 * instead of throwing.
 */
package org.pritelor.service;

import com.alibaba.fastjson.JSONArray;
import com.bjy.dto.StudentSimpleDto;
import com.bjy.dto.develop.ActDetailDTO;
import com.bjy.dto.develop.DevelopListReq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.pritelor.constant.CommonConstant;
import org.pritelor.entity.DevelopTargetSnapshot;
import org.pritelor.entity.EvaluationTask;
import org.pritelor.entity.StudentEvaluation;
import org.pritelor.entity.StudentTarget;
import org.pritelor.feign.BjyService;
import org.pritelor.format.ExceptionCodeEnum;
import org.pritelor.format.ResponseResult;
import org.pritelor.mapper.DevelopTargetSnapshotMapper;
import org.pritelor.mapper.EvaluationTaskMapper;
import org.pritelor.mapper.StudentEvaluationMapper;
import org.pritelor.mapper.StudentTargetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class StudentEvaluationService {
    private static final Logger log = LoggerFactory.getLogger(StudentEvaluationService.class);

    @Autowired
    StudentEvaluationMapper studentEvaluationMapper;
    @Autowired
    StudentTargetMapper studentTargetMapper;
    @Autowired
    EvaluationTaskMapper evaluationTaskMapper;
    @Autowired
    DevelopTargetSnapshotMapper developTargetSnapshotMapper;
    @Autowired
    BjyService bjyService;

    /**
     * 学生评价 详情
     *
     * @param id
     * @return
     */
    public ResponseResult getStudentEvaluationDetail(Long id) {
        try {
            //获取studentEvaluation
            StudentEvaluation studentEvaluation = studentEvaluationMapper.selectByPrimaryKey(id);
            // A missing row and a row whose isDelete equals the DELETED code both give EMPTY_DATA.
            // A null isDelete throws on intValue and ends in the generic ERROR result from the
            // catch.
            if (studentEvaluation == null || studentEvaluation.getIsDelete().intValue() == CommonConstant.DELETED.getCode()) {
                log.warn("不存在此学生评价");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此学生评价");
            }
             //微服务获取班级   教师  学生性别  学生生日
            StudentSimpleDto studentSimpleDto = bjyService.studentDetail(studentEvaluation.getStudentId());
            // Without remote data the whole detail fails, so no partial result is returned.
            // Otherwise gender, birthday, class name and both teachers are copied onto the
            // evaluation, which this method uses only as the response object and never writes
            // back.
            if (studentSimpleDto == null) {
                return ResponseResult.error("微服务未返回数据，请稍后再试");
            } else {
                studentEvaluation.setGender(studentSimpleDto.getGender());
                studentEvaluation.setBirthday(studentSimpleDto.getBirthday());
                studentEvaluation.setClassName(studentSimpleDto.getClassName());
                studentEvaluation.setMainTeacher(studentSimpleDto.getMainTeacher());
                studentEvaluation.setSecondTeacher(studentSimpleDto.getSecondTeacher());
            }
            //获取课程开放时间和截止时间
            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(studentEvaluation.getTaskId());
            // The development start and end times come from the owning task. A missing task throws
            // here and reaches the catch.
            studentEvaluation.setDevelopStartTime(task.getDevelopStartTime());
            studentEvaluation.setDevelopEndTime(task.getDevelopEndTime());

            //获取该学生评价下的studentTargets学生评估详情
            List<StudentTarget> targets = studentTargetMapper.selectByEvaluationId(id);
            //补全studentTarget信息
            if (targets != null && !targets.isEmpty()) {
                // Enrichment runs only for a non-empty list; an empty or null list is attached
                // unchanged.
                addInformation(targets);
            }
            studentEvaluation.setStudentTargets(targets);
            return ResponseResult.success(studentEvaluation);
        } catch (Exception e) {
            // Any failure, including remote errors, is logged with its stack trace and reported as
            // the generic ERROR code.
            log.error("系统错误", e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
    }

    /**
     * 补全studentTarget信息
     *
     * @param targets
     */
    private void addInformation(List<StudentTarget> targets) {
        // Fills display fields on each StudentTarget in place from two batch queries instead of
        // one query per row. The maps take null values, so a missing name or advice stays null.
        // Any other exception is logged and swallowed. The caller still returns its targets, which
        // may then lack these fields.
        try {
        //获取评价id的集合，转Set防止重复
        Set<Long> evaluationIds =
                targets.stream().map(StudentTarget::getEvaluationId).collect(Collectors.toSet());
        // Evaluation ids are deduplicated before the batch query, and the returned rows are keyed
        // by their id.
        List<StudentEvaluation> evaluations = studentEvaluationMapper.selectByIds(evaluationIds);
        //evaluationId_studentName studentEvaluation  id
        Map<Long, String> evaluationId_studentName =
                evaluations.stream().collect(HashMap::new,
                        (map, evaluation) -> map.put(evaluation.getId(), evaluation.getStudentName()), HashMap::putAll);
        //获取领域名称、课程名称、教育标准、教育标准类型、建议（按id分类）
        List<Long> targetIds = targets.stream().map(StudentTarget::getTargetId).collect(Collectors.toList());
        // Target ids are passed without deduplication. The returned snapshots are turned into five
        // maps keyed by snapshot id, one per copied field.
        List<DevelopTargetSnapshot> developTargets = developTargetSnapshotMapper.selectByIds(targetIds);
        Map<Long, String> targetId_domainName =
                developTargets.stream().collect(HashMap::new,
                        (map, target) -> map.put(target.getId(), target.getDomainName()), HashMap::putAll);
        Map<Long, String> targetId_targetName =
                developTargets.stream().collect(HashMap::new,
                        (map, target) -> map.put(target.getId(), target.getTargetName()), HashMap::putAll);
        Map<Long, String> targetId_standardJson =
                developTargets.stream().collect(HashMap::new,
                        (map, target) -> map.put(target.getId(), target.getStandardJson()), HashMap::putAll);
        Map<Long, String> targetId_standardType =
                developTargets.stream().collect(HashMap::new,
                        (map, target) -> map.put(target.getId(), target.getStandardType()), HashMap::putAll);
        Map<Long, String> targetId_advice =
                developTargets.stream().collect(HashMap::new,
                        (map, target) -> map.put(target.getId(), target.getAdvice()), HashMap::putAll);
        // A target whose evaluation or snapshot did not come back gets null in those fields,
        // because Map.get returns null for an absent key.
        targets.forEach(target -> {
            target.setStudentName(evaluationId_studentName.get(target.getEvaluationId()));
            target.setDomainName(targetId_domainName.get(target.getTargetId()));
            target.setTargetName(targetId_targetName.get(target.getTargetId()));
            target.setStandardJson(targetId_standardJson.get(target.getTargetId()));
            target.setStandardType(targetId_standardType.get(target.getTargetId()));
            target.setAdvice(targetId_advice.get(target.getTargetId()));
        });
        } catch (Exception e) {
            log.error("系统错误", e);
        }
    }

    /**
     * 公众号内给用户展示数量+1
     *
     * @param evaluationId
     * @return
     */
    public synchronized ResponseResult postMessage(Long evaluationId) {
        // The method is synchronized on this service object, so calls on it run one at a time and
        // two increments cannot read the same count.
        try {
            //获取studentEvaluation
            StudentEvaluation evaluation = studentEvaluationMapper.selectByPrimaryKey(evaluationId);
            if (evaluation != null) {
                // A null count starts at 1; otherwise the count grows by one, so 4 becomes 5.
                Integer viewNum = evaluation.getViewNum() == null ? 1 : evaluation.getViewNum() + 1;
                evaluation.setViewNum(viewNum);
                studentEvaluationMapper.updateByPrimaryKeySelective(evaluation);
            }
            // An unknown id is not an error: nothing is updated and success is still returned.
            return ResponseResult.success();
        } catch (Exception e) {
            log.error("系统错误", e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
    }

    /**
     * 根据发展目标获取活动列表
     */
    public ResponseResult getDevelopList(DevelopListReq req) {
        //微服务需要List<Integer> levelList, String domainName, Long studentId, List<Integer> targetIdList(sid集合)
        //{"domainName":"数学","levelList":[1],"studentId":61,"targetIdList":[1,2]}
        //传入的targetIdList是develop_target_snapshot的id，要根据id找到sid，再传给微服务
        log.info("DevelopListReq:{}", req);
        // studentId, domainName and a non-empty targetIdList are required; levelList is passed on
        // without a check.
        if (req == null || req.getStudentId() == null || req.getTargetIdList() == null || req.getDomainName() == null || req.getTargetIdList().isEmpty()) {
            log.warn("任务参数不能为空");
            return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
        }

        try {
            // The request's id list is converted to Longs by printing it and parsing the text as a
            // JSON array, so [1, 2] becomes the Longs 1 and 2. A non-numeric element throws and
            // ends in the ERROR result.
            List<Long> targetIds = JSONArray.parseArray(req.getTargetIdList().toString(), Long.class);
            //获取sid集合
            List<DevelopTargetSnapshot> developTargetSnapshots = developTargetSnapshotMapper.selectByIds(targetIds);
            // EMPTY_DATA is returned, naming the requested ids, only when none of them has a
            // snapshot. If some exist, the lookup continues with those.
            if (developTargetSnapshots == null || developTargetSnapshots.isEmpty()) {
                log.warn("不存在发展目标：{}", targetIds);
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA, "不存在发展目标:" + targetIds);
            }
            // One sid is taken from each returned snapshot.
            List<Long> sids = developTargetSnapshots.stream().map(DevelopTargetSnapshot::getSid).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(sids)) {
                log.warn("不存在发展目标：{}", targetIds);
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA, "不存在发展目标:" + targetIds);
            }

            // The sids go through the same text round trip to become the Integers that the request
            // field holds.
            List<Integer> sidIntegerList = JSONArray.parseArray(sids.toString(), Integer.class);
            //传给微服务
            req.setTargetIdList(sidIntegerList);
            // req was changed in place just above, so the caller's object now holds sids instead
            // of the snapshot ids it arrived with.
            List<ActDetailDTO> actDetailDTOs = bjyService.developList(req);
            return ResponseResult.success(actDetailDTOs);
        } catch (Exception e) {
            log.error("系统错误", e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
    }
}
