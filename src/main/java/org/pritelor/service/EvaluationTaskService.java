/*
 * Runs evaluation tasks, each one a per-class round of student assessments tied to a template,
 * through their life cycle and review. insertTask creates one task per class, and taskBegin then
 * creates one student evaluation per student and refreshes the template's development-target
 * snapshots. Teachers then record target levels with setStudentEvaluation or
 * updateStudentEvaluation, or mark a student with updateStudentEvaluationStatus.
 * uploadStudentEvaluationCheck moves a finished task and its evaluations to waiting review, and
 * checkEvaluationTask passes or refuses them, with a refusal reopening the task for edits. Task
 * status moves from created to begun, back and forth between begun and paused, from begun or
 * paused to ended, and from ended back to begun through startTaskSchedule, while the list, report
 * and share methods read the same tables and attach evaluations and targets in memory through
 * shared grouping helpers.
 */
package org.pritelor.service;

import com.bjy.dto.EvaluationNoticeDto;
import com.bjy.dto.StudentSimpleDto;
import com.google.common.collect.Lists;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.pritelor.constant.CommonConstant;
import org.pritelor.dto.BjyDevelopTarget;
import org.pritelor.dto.Student;
import org.pritelor.entity.DevelopTargetSnapshot;
import org.pritelor.entity.EvaluationTask;
import org.pritelor.entity.EvaluationTemplate;
import org.pritelor.entity.StudentEvaluation;
import org.pritelor.entity.StudentTarget;
import org.pritelor.example.StudentEvaluationExample;
import org.pritelor.example.StudentTargetExample;
import org.pritelor.feign.BjyService;
import org.pritelor.format.ExceptionCodeEnum;
import org.pritelor.format.Page;
import org.pritelor.format.ResponseResult;
import org.pritelor.mapper.DevelopTargetSnapshotMapper;
import org.pritelor.mapper.EvaluationTaskMapper;
import org.pritelor.mapper.EvaluationTemplateMapper;
import org.pritelor.mapper.StudentEvaluationMapper;
import org.pritelor.mapper.StudentTargetMapper;
import org.pritelor.utils.CommonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class EvaluationTaskService {

    private static final Logger log = LoggerFactory.getLogger(EvaluationTaskService.class);

    @Autowired
    EvaluationTaskMapper evaluationTaskMapper;
    @Autowired
    StudentEvaluationMapper studentEvaluationMapper;
    /**
     * Snapshot rows of development targets: submitted targets are checked against their tid, and
     * taskBegin refreshes the rows for the task's template.
     */
    @Autowired
    DevelopTargetSnapshotMapper developTargetSnapshotMapper;
    /**
     * Per-target level rows stored under a student evaluation; they are inserted, deleted by
     * evaluation id and grouped back onto evaluations for display.
     */
    @Autowired
    StudentTargetMapper studentTargetMapper;
    /**
     * Used only to look up template names for the report list.
     */
    @Autowired
    EvaluationTemplateMapper evaluationTemplateMapper;
    /**
     * Remote collaborator that supplies grade names, the students of a grade and class, live
     * target details, share notices and a student's family details; most callers invoke it inside
     * a try block, so a failed call becomes an ERROR result.
     */
    @Autowired
    BjyService bjyService;

    /**
     * All per-class inserts share one transaction, so a failure on the third of five classes also
     * removes the first two rows.
     */
    @Transactional
    public ResponseResult insertTask(EvaluationTask task) throws Exception {
        try {
            // Read once before the loop and reused for every inserted row.
            CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
            // Keys are class ids and values class names; each entry yields one task row, so an
            // empty map passes validation and inserts nothing.
            HashMap<Long,String> classId_className = task.getClassId_className();

            //必填参数判空1：模板id 2：班级id 3：年纪id 4：任务名称 5：开始时间 6：结束时间 7：发展开始时间 8：发展结束时间
            if(classId_className == null || task.getTemplateId() == null || task.getGradeId() == null
                    || task.getName() == null || task.getStartTime() == null || task.getEndTime() == null
                    || task.getDevelopStartTime() == null || task.getDevelopEndTime() == null){

                log.warn("任务参数不能为空");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
            }
            //开始时间大于结束时间不允许新建
            if(task.getStartTime().compareTo(task.getEndTime()) == 1
                    || task.getDevelopStartTime().compareTo(task.getDevelopEndTime()) == 1){

                // Only a compareTo result of exactly 1 counts as start after end, so a start equal
                // to the end is accepted; both the task window and the development window are
                // checked.
                log.warn("开始时间不能大于结束时间");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"开始时间不能大于结束时间");
            }

            //每个班级新建一个任务
            classId_className.forEach((classId,className)->{
                //新建任务
                {
                    //清空id，每次插入新记录
                    task.setId(null);
                    //班级信息
                    task.setClassId(classId);
                    // The same request object is changed and inserted for each class, so every row
                    // shares the template, grade, name and both windows, and only id, class id and
                    // class name differ between rows.
                    task.setClassName(className);
                    //任务新建状态
                    task.setTaskStatus(CommonConstant.TASK_CREATED.getCode());
                    //审核状态为创建
                    task.setCheckProgress(CommonConstant.CHECK_CREATED.getCode());
                    // Without a login, the creator and school fields keep whatever the request
                    // supplied.
                    if(userInfo != null){
                        //创建人员信息获取
                        task.setCreateBy(userInfo.getId());
                        task.setCreateName(userInfo.getName());
                        // The school id is the user's bizId, the same value that getTaskList and
                        // getReportTargetList pass as their only manageNodeIds entry.
                        task.setSchoolId(userInfo.getBizId());
                    }
                    task.setCreateTime(new Date());
                    task.setUpdateTime(new Date());
                    task.setIsDelete(CommonConstant.NOT_DELETE.getCode());

                    // An exception thrown here leaves the lambda and reaches the catch below,
                    // which undoes every row inserted so far.
                    evaluationTaskMapper.insertSelective(task);
                }
            });

        } catch (Exception e) {
            log.error("新建任务异常，事务回滚",e);
            // setRollbackOnly lets the method return an error result instead of rethrowing, while
            // Spring still discards the writes made in this transaction.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
        return ResponseResult.success();
    }

    /**
     * 1.任务列表，返回任务及其学生评价
     */
    public ResponseResult getTaskList(EvaluationTask evaluationTask,Integer page,Integer size){
        //未填分页参数，默认最大值2147483647
        if(page == null || size == null){
            // Missing paging means one page holding everything: page 1 with size Integer.MAX_VALUE
            // gives start 0, so the limit never cuts the result.
            page = 1;
            size = Integer.MAX_VALUE;
        }
        // Offset of the first row; for page 3 with size 20 it is (3 - 1) * 20 = 40.
        int start = (page - 1) * size;
        //分页设置最大值2147483647
        Page<EvaluationTask> taskPage = new Page<EvaluationTask>(page,size);
        List<Long> manageNodeIds = new ArrayList<>();
        // The scope list holds only the caller's bizId; the call sits outside the try, so a
        // failure reading the login is not turned into an ERROR result.
        manageNodeIds.add(LoginUtils.getCurrentUser().getBizId());
        // The list and count queries take the same filters and scope, the count without start and
        // size, so total covers every matching task while records hold one page; a filter added to
        // one query must also be added to the other.
        try {
            //任务查询
            List<EvaluationTask> taskList = evaluationTaskMapper.getTaskList(evaluationTask.getName(),
                    evaluationTask.getTemplateName(),evaluationTask.getClassId(),evaluationTask.getTaskStatus(),evaluationTask.getGradeId(),
                    evaluationTask.getCheckProgress(),evaluationTask.getDevelopStartTime(),evaluationTask.getDevelopEndTime(),evaluationTask.getStartTime(),evaluationTask.getEndTime(),start,size,manageNodeIds);
            //数量查询
            long total = evaluationTaskMapper.countTaskList(evaluationTask.getName(),
                    evaluationTask.getTemplateName(),evaluationTask.getClassId(),evaluationTask.getTaskStatus(),evaluationTask.getGradeId(),evaluationTask.getCheckProgress(),
                    evaluationTask.getDevelopStartTime(),evaluationTask.getDevelopEndTime(),evaluationTask.getStartTime(),evaluationTask.getEndTime(),manageNodeIds);
            // Grade names are fetched once per call as a map and looked up per task; a grade
            // missing from the map leaves gradeName null.
            HashMap<Long,String> gradeId_gradeName = bjyService.gradeInfoMap();

            //满足条件任务的id集合
            List<Long> taskIdList = taskList.stream()
                    .map(EvaluationTask::getId)
                    .collect(Collectors.toList());
            //关联任务的学生评价信息列表
            List<StudentEvaluation> studentEvaluationList = listStudentEvaluation(taskIdList);
            //学生评价信息根据任务分块
            Map<Long, List<StudentEvaluation>> taskIdMap = mapStudentEvaluation(studentEvaluationList);
            //填充任务的学生评价和年级名称
            taskList.forEach(task->{
                //关联任务的学生评价信息列表
                List<StudentEvaluation> studentEvaluations = taskIdMap.getOrDefault(task.getId(),Collections.emptyList());
                // Tasks with no evaluations are absent from the grouping, so getOrDefault gives
                // them an empty list rather than null.
                task.setStudentEvaluations(studentEvaluations);
                //年级名称
                task.setGradeName(gradeId_gradeName.get(task.getGradeId()));
            });

            taskPage.setRecords(taskList);
            taskPage.setTotal(total);

        }catch (Exception e){
            log.error("系统错误",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }

        return ResponseResult.success(taskPage);
    }

    /**
     * 学生评价信息按任务id分组
     * @param studentEvaluationList
     * @return
     */
    Map<Long,List<StudentEvaluation>> mapStudentEvaluation(List<StudentEvaluation> studentEvaluationList){
        //所有学生评价信息
        Map<Long,List<StudentEvaluation>> taskIdMap = studentEvaluationList.stream().collect(Collectors.groupingBy(StudentEvaluation::getTaskId));

        // groupingBy keys the map by task id and keeps the query's row order inside each list; a
        // row with a null task id makes it throw.
        return taskIdMap;
    }
    /**
     * 关联任务的学生评价信息列表
     * @param taskIdList
     * @return
     */
    List<StudentEvaluation> listStudentEvaluation(List<Long> taskIdList){

        //关联任务的学生评价信息列表
        StudentEvaluationExample example = new StudentEvaluationExample();
        StudentEvaluationExample.Criteria exampleCriteria = example.createCriteria();
        // The task-id filter is added only when ids are present; with a null or empty list the
        // query is limited by the delete flag alone.
        if(CollectionUtils.isNotEmpty(taskIdList)){
            exampleCriteria.andTaskIdIn(taskIdList);
        }
        exampleCriteria.andIsDeleteEqualTo(CommonConstant.NOT_DELETE.getCode());
        //所有学生评价信息
        List<StudentEvaluation> studentEvaluationList = studentEvaluationMapper.selectByExample(example);

        return studentEvaluationList;
    }

    /**
     * 学生评价id对应发展目标评价
     * @param studentTargetList
     * @return
     */
    Map<Long,List<StudentTarget>> mapStudentTarget(List<StudentTarget> studentTargetList){
        // Evaluations that have no target rows get no key here, so a lookup for them returns null.
        Map<Long,List<StudentTarget>> evaluationIdMap = studentTargetList.stream().collect(Collectors.groupingBy(StudentTarget::getEvaluationId));

        return evaluationIdMap;
    }
    /**
     * 学生评价id对应发展目标评价
     * @param evaluationIdSet
     * @return
     */
    List<StudentTarget> listStudentTarget(Set<Long> evaluationIdSet){

        //学生评价id对应发展目标评价
        StudentTargetExample example = new StudentTargetExample();
        StudentTargetExample.Criteria exampleCriteria = example.createCriteria();
        // The set is copied into a list because the criteria take a list; the set has already
        // removed duplicate evaluation ids.
        exampleCriteria.andEvaluationIdIn(Lists.newArrayList(evaluationIdSet));
        exampleCriteria.andIsDeleteEqualTo(CommonConstant.NOT_DELETE.getCode());
        //所有学生发展目标评价信息
        List<StudentTarget> studentTargetList = studentTargetMapper.selectByExample(example);

        return studentTargetList;
    }

    /**
     * 2.编辑任务：新建状态可修改基础信息，其他状态仅可修改结束时间
     */
    public ResponseResult updateTask(EvaluationTask task) throws Exception {
        // Not transactional: the method is one read followed by one update, and any exception
        // becomes an ERROR result.
        try{
            //任务参数判空：1：id 2：模板id 3：年级 4：任务名称
            if(task.getId() == null || task.getTemplateId() == null || task.getGradeId() == null|| task.getName() == null){

                log.warn("任务参数不能为空");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
            }
            //编辑任务id获取
            EvaluationTask taskDB = evaluationTaskMapper.selectByPrimaryKey(task.getId());
            //判断任务是否存在
            if(taskDB == null){
                log.warn("编辑的任务id不存在");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"编辑的任务id不存在");
            }
            //新建状态可修改全部信息，否则仅修改结束时间
            if(taskDB.getTaskStatus() == CommonConstant.TASK_CREATED.getCode()){
                // A task still in created status has no student evaluations yet, so its template,
                // grade, class, name and both time windows may all be replaced with the request
                // values.
                taskDB.setTemplateId(task.getTemplateId());
                taskDB.setGradeId(task.getGradeId());
                taskDB.setClassId(task.getClassId());
                taskDB.setClassName(task.getClassName());
                taskDB.setName(task.getName());
                taskDB.setStartTime(task.getStartTime());
                taskDB.setEndTime(task.getEndTime());
                taskDB.setDevelopStartTime(task.getDevelopStartTime());
                taskDB.setDevelopEndTime(task.getDevelopEndTime());
            }else{
                // Once the task has begun, paused or ended, only the end time is taken from the
                // request and every other request field is ignored.
                taskDB.setEndTime(task.getEndTime());
            }
            taskDB.setUpdateTime(new Date());

            evaluationTaskMapper.updateByPrimaryKeySelective(taskDB);

        }catch (Exception e){
            log.error("编辑任务异常",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }

        return ResponseResult.success();
    }

    /**
     * 暂停任务，只有进行中任务可暂停
     */
    public ResponseResult pauseTask(Long id)throws Exception{

        try {
            log.info("暂停任务，id：{}",id);
            //任务id获取
            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(id);
            //判断任务是否存在
            if(task == null){
                log.warn("不存在此任务");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA);
            }
            //只有进行中任务能暂停
            if(task.getTaskStatus() != CommonConstant.TASK_BEGIN.getCode()){
                // Only a begun task can be paused; created, paused and ended tasks are refused,
                // and on success only the status changes before the write.
                log.warn("任务状态不是进行中不能暂停");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"任务状态不是进行中不能暂停");
            }

            task.setTaskStatus(CommonConstant.TASK_PAUSE.getCode());
            evaluationTaskMapper.updateByPrimaryKeySelective(task);

        } catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }

        return ResponseResult.success();
    }
    /**
     * 开始任务，只有已暂停任务可重新开始
     */
    public ResponseResult startTask(Long id)throws Exception{

        try {
            log.info("开始任务，id：{}",id);
            //任务id获取
            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(id);
            //判断任务是否存在
            if(task == null){
                log.warn("不存在此任务");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA);
            }
            //只有暂停中任务能开始
            if(task.getTaskStatus() != CommonConstant.TASK_PAUSE.getCode()){
                // Resuming is allowed only from paused; a created task must go through taskBegin,
                // which also creates the student evaluations.
                log.warn("任务状态不是已暂停不能开始");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"任务状态不是已暂停不能开始");
            }
            task.setTaskStatus(CommonConstant.TASK_BEGIN.getCode());
            evaluationTaskMapper.updateByPrimaryKeySelective(task);
        } catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
        return ResponseResult.success();
    }

    /**
     * 自动重新开始已结束任务
     */
    public void startTaskSchedule(Long id) {
        // Returns nothing and logs every failure, so the caller cannot tell whether the task was
        // reopened.
        try {
            log.info("自动开始已结束任务，id：{}",id);
            //任务id获取
            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(id);
            //判断任务是否存在
            if(task == null){
                log.warn("不存在此任务");
                return;
            }
            //只有已结束任务能开始
            if(task.getTaskStatus() != CommonConstant.TASK_END.getCode()){
                // Only ended tasks are reopened; the task returns to begun with its review
                // progress and evaluations unchanged.
                log.warn("任务状态不是已结束不能开始");
                return;
            }
            task.setTaskStatus(CommonConstant.TASK_BEGIN.getCode());
            evaluationTaskMapper.updateByPrimaryKeySelective(task);
        } catch (Exception e) {
            log.error("系统错误",e);
        }
    }

    /**
     * 3.查看任务详情
     * ① 查看基础信息
     * ② 查看学生评价评分
     */
    public ResponseResult getTaskDetail(Long id)throws Exception{

        try {
            log.info("获取任务详情，id：{}",id);
            //任务id获取
            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(id);
            //判断任务是否存在
            if(task == null){
                log.warn("不存在此任务");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA);
            }
            // A task flagged as deleted is reported with the same EMPTY_DATA code as one that does
            // not exist.
            if(task.getIsDelete() == CommonConstant.DELETED.getCode()){
                log.warn("任务已删除");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此任务");
            }

            //年级名称返回
            HashMap<Long,String> gradeId_gradeName = bjyService.gradeInfoMap();
            task.setGradeName(gradeId_gradeName.get(task.getGradeId()));

            // The list set on the task is the same object that fillStudentEvaluation fills next,
            // so the targets appear in the returned task.
            List<StudentEvaluation> studentEvaluations = studentEvaluationMapper.selectByTid(id);
            task.setStudentEvaluations(studentEvaluations);

            //填充学生发展目标评价
            fillStudentEvaluation(studentEvaluations);

            return ResponseResult.success(task);

        } catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
    }
    /**
     * 为学生评价填充发展目标评价
     */
    private void fillStudentEvaluation(List<StudentEvaluation> studentEvaluations) {
        //学生评价id集合
        Set<Long> studentEvaluationIdSet = studentEvaluations.stream().map(StudentEvaluation::getId).collect(Collectors.toSet());
        //学生评价下的发展目标评价
        List<StudentTarget> studentTargetList = listStudentTarget(studentEvaluationIdSet);
        //学生发展评价不为空的情况
        if(CollectionUtils.isNotEmpty(studentTargetList)){
            //发展目标评价根据学生评价分块
            Map<Long, List<StudentTarget>> listMap = mapStudentTarget(studentTargetList);
            // Runs only when at least one target row exists; evaluations without rows then get
            // null, and when there are no rows at all, the evaluations' targets stay as loaded.
            studentEvaluations.forEach(studentEvaluation->{
                studentEvaluation.setStudentTargets(listMap.get(studentEvaluation.getId()));
            });
        }
    }

    /**
     * 4.任务开始- ▪ 获取班级下学生，创建学生评价 ▪ 更新发展目标快照
     * ① 创建学生评价
     * ② 将任务改为‘进行中’
     */
    @Transactional
    public ResponseResult taskBegin(Long tid)throws Exception{
        // All writes below share one transaction, so a failure after some students were inserted
        // removes them and leaves the task in created status.
        log.info("任务开始，创建相关学生发展评价. 任务id：{}",tid);
        try {

            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(tid);
            //只有新建任务才能开启
            if(task.getTaskStatus() != CommonConstant.TASK_CREATED.getCode()){
                log.warn("只能开启未开始任务");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"只能开启未开始任务");
            }
            //年级班级信息
            Long gid = task.getGradeId();
            Long cid = task.getClassId();
            //调用接口获取班级下学生信息
            List<Student> students = bjyService.studentList(gid,cid);

            // One evaluation row per student returned for the task's grade and class, starting
            // unevaluated with review status created and share and view counts of zero.
            students.forEach(student->{
                StudentEvaluation studentEvaluation = new StudentEvaluation();
                studentEvaluation.setTaskId(tid);
                studentEvaluation.setEvaluationStatus(CommonConstant.EVALUATION_CREATED.getCode());
                studentEvaluation.setStudentId(student.getId());
                studentEvaluation.setIsDelete(CommonConstant.NOT_DELETE.getCode());
                studentEvaluation.setShareNum(0);
                studentEvaluation.setViewNum(0);
                //随学生评价创建-审核状态创建
                studentEvaluation.setCheckStatus(CommonConstant.CHECK_CREATED.getCode());
                studentEvaluation.setStudentName(student.getName());

                // Creator and school come from the task rather than the login, so the evaluations
                // match the task whoever starts it.
                studentEvaluation.setCreateBy(task.getCreateBy());
                studentEvaluation.setCreateName(task.getCreateName());
                studentEvaluation.setSchoolId(task.getSchoolId());

                studentEvaluationMapper.insertSelective(studentEvaluation);

            });

            //获取发展目标数据快照
            List<DevelopTargetSnapshot> developTargets = developTargetSnapshotMapper.getDevelopTargetListByTid(task.getTemplateId());
            //任务开始时更新目标快照中的数据
            developTargets.forEach(developTarget->{
                // Each snapshot row of the task's template is refreshed from the remote target
                // whose id it holds in sid, so evaluations see that target's sort, name,
                // standards, domain and advice as they stand when the task begins.
                BjyDevelopTarget bjyDevelopTarget = bjyService.detailTarget(developTarget.getSid().intValue());

                developTarget.setSort(bjyDevelopTarget.getSort());
                developTarget.setTargetName(bjyDevelopTarget.getName());
                developTarget.setStandardJson(bjyDevelopTarget.getStandardJson());
                developTarget.setDomainName(bjyDevelopTarget.getDomainName());
                developTarget.setAdvice(bjyDevelopTarget.getAdvice());

                developTarget.setUpdateTime(new Date());
                developTargetSnapshotMapper.updateByPrimaryKeySelective(developTarget);
            });

            //任务状态设置为进行中
            task.setTaskStatus(CommonConstant.TASK_BEGIN.getCode());
            // The switch to begun comes last, so the task reaches begun only after its evaluations
            // and snapshots are written.
            evaluationTaskMapper.updateByPrimaryKeySelective(task);

        } catch (Exception e) {
            log.error("系统错误",e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
        return ResponseResult.success();
    }
    /**
     * 根据任务状态查询任务列表
     * @param taskStatus 任务状态
     * @param checkStatus 审核状态
     */
    public ResponseResult getTaskListByStatus(Integer taskStatus, Integer checkStatus){
        // Either filter may be null; the status helpers below pass null for checkStatus.
        List<EvaluationTask> tasks = evaluationTaskMapper.getTaskListByStatus(taskStatus, checkStatus);
        //获取上述任务的关联评价信息
        fillEvaluationTask(tasks);

        return new ResponseResult<List<EvaluationTask>>(tasks);
    }

    /**
     * 为任务填充评价信息
     * @param evaluationTaskList
     */
    private void fillEvaluationTask(List<EvaluationTask> evaluationTaskList) {
        // Loads the evaluations for all tasks in one query and hands them out by task id instead
        // of querying once per task.
        List<Long> evaluationTaskIdList = evaluationTaskList.stream().map(EvaluationTask::getId).collect(Collectors.toList());
        List<StudentEvaluation> studentEvaluationList = listStudentEvaluation(evaluationTaskIdList);
        Map<Long, List<StudentEvaluation>> studentEvaluationMap = mapStudentEvaluation(studentEvaluationList);

        evaluationTaskList.forEach(task->{
            // Every task receives a non-null list, which is empty when it has no evaluations.
            task.setStudentEvaluations(studentEvaluationMap.getOrDefault(task.getId(),Collections.emptyList()));
        });
    }

    /**
     * 5.查询新建状态的任务
     */
    public List<EvaluationTask> getNotStartTask(){

        // This helper and the two below differ only in the task status they pass, and none of them
        // filters by review progress or attaches evaluations.
        List<EvaluationTask> tasks = evaluationTaskMapper.getTaskListByStatus(CommonConstant.TASK_CREATED.getCode(),null);

        return tasks;
    }
    /**
     * 6.查询进行中的任务
     */
    public List<EvaluationTask> getBeginTask(){

        List<EvaluationTask> tasks = evaluationTaskMapper.getTaskListByStatus(CommonConstant.TASK_BEGIN.getCode(),null);

        return tasks;
    }
    /**
     * 7.查询已结束的任务
     */
    public List<EvaluationTask> getEndTask(){

        List<EvaluationTask> tasks = evaluationTaskMapper.getTaskListByStatus(CommonConstant.TASK_END.getCode(),null);

        return tasks;
    }

    /**
     * 8.老师新增学生评价
     * ① 必须确定发展目标
     * ② 不处于未评价状态下不可进入
     */
    @Transactional
    public ResponseResult setStudentEvaluation(StudentEvaluation studentEvaluation) throws Exception{
        // The stored evaluation, its task and every submitted target are validated before any
        // write, so a request is either refused with nothing changed or applied in full within
        // this transaction.
        try {
            CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
            //参数判空
            Long studentEvaluationId = studentEvaluation.getId();
            if(studentEvaluation == null || studentEvaluationId == null
                    || studentEvaluation.getStudentTargets().isEmpty()){
                log.warn("参数不能为空");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
            }
            //判断学生评价是否存在
            StudentEvaluation studentEvaluationDB = studentEvaluationMapper.selectByPrimaryKey(studentEvaluationId);
            if(studentEvaluationDB == null){
                log.warn("不存在此学生评价");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此学生评价");
            }
            //判断该评价是否已删除
            if(studentEvaluationDB.getIsDelete() == CommonConstant.DELETED.getCode()){
                log.warn("学生评价已删除");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此学生评价");
            }
            //未评价学生才能新增评价
            if(studentEvaluationDB.getEvaluationStatus() != CommonConstant.EVALUATION_CREATED.getCode()){
                // Only an unevaluated record takes a first evaluation; an evaluated one goes
                // through updateStudentEvaluation, and one marked not evaluated must first be
                // reset through updateStudentEvaluationStatus.
                log.warn("只能给未评价学生新增评价");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"只能给未评价学生新增评价");
            }

            //判断任务是否是进行中状态且待提交或待重新提交
            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(studentEvaluationDB.getTaskId());
            // The task must be begun and its review progress created or refused; while the task
            // waits for review or after it has passed, evaluations cannot change.
            if(task.getTaskStatus() != CommonConstant.TASK_BEGIN.getCode()
                    ||(task.getCheckProgress() != CommonConstant.CHECK_CREATED.getCode() &&
                    task.getCheckProgress() != CommonConstant.CHECK_REFUSE.getCode())){
                log.warn("只有待提交和待重新提交任务才可评价");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"只有待提交和待重新提交任务才可评价");
            }

            //该学生评价下发展目标评价信息
            List<StudentTarget> targets = studentEvaluation.getStudentTargets();
            //需要创建的学生发展评价发展目标
            for(StudentTarget target :targets){
                //判断发展目标id和发展目标评价是否为空
                if(target.getTargetId() == null || target.getLevel() == null){
                    log.warn("参数不能为空");
                    return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
                }
                //判断目标发展是否存在,是否属于对应的任务模板
                DevelopTargetSnapshot developTarget = developTargetSnapshotMapper.selectByPrimaryKey(target.getTargetId());
                // targetId refers to a snapshot row, and that row's tid must equal the task's
                // template id, so a missing target or one from another template rejects the whole
                // request.
                if(developTarget == null){
                    log.warn("发展目标不存在，id： {}",target.getTargetId());
                    return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"发展目标不存在，id："+target.getTargetId());
                }
                //判断发展目标是否属于该任务模板
                if(!Objects.equals(task.getTemplateId(), developTarget.getTid())){
                    log.warn("发展目标不属于该任务模板，id：{}",target.getTargetId());
                    return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"发展目标不属于该任务模板，id："+target.getTargetId());
                }
            }

            //建立学生评价下的学生发展评价
            targets.forEach(target->{
                {
                    // Each target is tied to the stored evaluation's task and id, overriding any
                    // task or evaluation the request carried.
                    target.setTaskId(studentEvaluationDB.getTaskId());
                    target.setEvaluationId(studentEvaluationId);

                    if(userInfo != null){
                        target.setCreateBy(userInfo.getId());
                        target.setCreateName(userInfo.getName());
                        target.setSchoolId(userInfo.getBizId());
                    }
                    target.setCreateTime(new Date());
                    target.setUpdateTime(new Date());
                    target.setIsDelete(CommonConstant.NOT_DELETE.getCode());
                    // One plain insert per submitted target; two entries with the same targetId
                    // become two rows.
                    studentTargetMapper.insert(target);
                }
            });
            //学生评价状态改为已评，评价信息新建
            {
                // Marking the evaluation done after its targets are written is what lets
                // uploadStudentEvaluationCheck count it as finished; the review status is left as
                // it was.
                studentEvaluationDB.setEvaluationStatus(CommonConstant.EVALUATION_OVER.getCode());
                studentEvaluationDB.setEvaluation(studentEvaluation.getEvaluation());
                studentEvaluationMapper.updateByPrimaryKeySelective(studentEvaluationDB);
            }

        } catch (Exception e) {
            log.error("系统错误",e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }

        return ResponseResult.success();
    }

    /**
     * 9.修改学生评价（已评或未评学生可修改）
     */
    @Transactional
    public ResponseResult updateStudentEvaluation(StudentEvaluation studentEvaluation) throws Exception{
        try {
            CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
            //参数判空
            Long studentEvaluationId = studentEvaluation.getId();
            if(studentEvaluation == null || studentEvaluationId == null
                    || studentEvaluation.getStudentTargets().isEmpty()){
                log.warn("参数不能为空");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
            }

            //判断学生评价是否存在
            StudentEvaluation studentEvaluationDB = studentEvaluationMapper.selectByPrimaryKey(studentEvaluationId);
            if(studentEvaluationDB == null){
                log.warn("不存在此学生评价");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此学生评价");
            }
            //判断该评价是否已删除
            if(studentEvaluationDB.getIsDelete() == CommonConstant.DELETED.getCode()){
                log.warn("学生评价已删除");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此学生评价");
            }
            //仅可修改状态为已评或未评学生
            if(studentEvaluationDB.getEvaluationStatus() != CommonConstant.EVALUATION_OVER.getCode()
                    && studentEvaluationDB.getEvaluationStatus() != CommonConstant.EVALUATION_CREATED.getCode()){
                // Both evaluated and unevaluated records pass, so this method also works as a
                // first evaluation; a record marked not evaluated, or in any other status, is
                // refused.
                log.warn("只能给已评价学生修改评价");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"只能给已评价学生修改评价");
            }
            //判断任务是否是进行中状态且待提交或待重新提交
            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(studentEvaluationDB.getTaskId());
            if(task.getTaskStatus() != CommonConstant.TASK_BEGIN.getCode()
                    ||(task.getCheckProgress() != CommonConstant.CHECK_CREATED.getCode() &&
                    task.getCheckProgress() != CommonConstant.CHECK_REFUSE.getCode())){
                log.warn("只有待提交和待重新提交任务才可评价");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"只有待提交和待重新提交任务才可评价");
            }


            //该学生评价下发展目标评价信息
            List<StudentTarget> targets = studentEvaluation.getStudentTargets();
            //需要修改的学生发展评价发展目标
            for(StudentTarget target :targets){
                //判断发展目标id和发展目标评价是否为空
                if(target.getTargetId() == null || target.getLevel() == null){
                    log.warn("参数不能为空");
                    return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
                }
                //判断目标发展是否存在,是否属于对应的任务模板
                DevelopTargetSnapshot developTarget = developTargetSnapshotMapper.selectByPrimaryKey(target.getTargetId());
                if(developTarget == null){
                    log.warn("发展目标不存在，id：{}",target.getTargetId());
                    return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"发展目标不存在，id："+target.getTargetId());
                }
                //判断发展目标是否属于该任务模板
                if(!Objects.equals(task.getTemplateId(), developTarget.getTid())){
                    log.warn("发展目标不属于该任务模板，id：{} ",target.getTargetId());
                    return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"发展目标不属于该任务模板，id："+target.getTargetId());
                }
            }

            //删除原有的该学生评价下的学生发展评价
            {
                // The existing target rows are removed before the new ones are inserted, so the
                // submitted list replaces the old one entirely, and the transaction restores the
                // old rows if an insert fails.
                studentTargetMapper.deleteByStudentEvaluationId(studentEvaluationId);
            }

            //建立学生评价下的学生发展评价
            targets.forEach(target->{
                {
                    target.setTaskId(studentEvaluationDB.getTaskId());
                    target.setEvaluationId(studentEvaluationId);

                    if(userInfo != null){
                        target.setCreateBy(userInfo.getId());
                        target.setCreateName(userInfo.getName());
                        target.setSchoolId(userInfo.getBizId());
                    }
                    target.setCreateTime(new Date());
                    target.setUpdateTime(new Date());
                    target.setIsDelete(CommonConstant.NOT_DELETE.getCode());
                    studentTargetMapper.insert(target);
                }
            });
            //学生评价状态改为已评，评价信息新建
            {
                studentEvaluationDB.setEvaluationStatus(CommonConstant.EVALUATION_OVER.getCode());
                studentEvaluationDB.setEvaluation(studentEvaluation.getEvaluation());
                // Review status becomes CHECK_UPLOAD, which uploadStudentEvaluationCheck later
                // moves to waiting along with created and refused records.
                studentEvaluationDB.setCheckStatus(CommonConstant.CHECK_UPLOAD.getCode());
                // Unlike the selective update in setStudentEvaluation, updateByPrimaryKey under
                // the MyBatis Generator convention writes every column of the stored record,
                // including a null evaluation text.
                studentEvaluationMapper.updateByPrimaryKey(studentEvaluationDB);
            }

        } catch (Exception e) {
            log.error("系统错误",e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }


        return ResponseResult.success();
    }

    /**
     * 10.学生评价设置不评或取消不评
     */
    @Transactional
    public ResponseResult updateStudentEvaluationStatus(Long id, Integer status) throws Exception{

        try {
            //参数判空
            if(status == null){
                log.warn("参数不能为空");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
            }

            //判断学生评价是否存在
            StudentEvaluation studentEvaluationDB = studentEvaluationMapper.selectByPrimaryKey(id);
            if(studentEvaluationDB == null){
                log.warn("不存在此学生评价");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此学生评价");
            }

            //判断该评价是否已删除
            if(studentEvaluationDB.getIsDelete() == CommonConstant.DELETED.getCode()){
                log.warn("学生评价已删除");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此学生评价");
            }

            //判断任务是否是进行中状态且待提交或待重新提交
            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(studentEvaluationDB.getTaskId());
            if(task.getTaskStatus() != CommonConstant.TASK_BEGIN.getCode()
                    ||(task.getCheckProgress() != CommonConstant.CHECK_CREATED.getCode() &&
                    task.getCheckProgress() != CommonConstant.CHECK_REFUSE.getCode())){
                log.warn("只有待提交和待重新提交任务才可评价");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"只有待提交和待重新提交任务才可评价");
            }

            //新增不评记录，需要删除原有评价的相关评分
            if(status == CommonConstant.EVALUATION_EMPTY.getCode()){
                // Marking a student not evaluated deletes the student's target rows and clears the
                // text, so a later reset starts from an empty evaluation.
                studentTargetMapper.deleteByStudentEvaluationId(id);
                //评价状态改为不评
                studentEvaluationDB.setEvaluationStatus(CommonConstant.EVALUATION_EMPTY.getCode());
                studentEvaluationDB.setEvaluation(null);

                //取消不评，评价状态变为未评，可正常评价
            }else if(status == CommonConstant.EVALUATION_CREATED.getCode()){
                // Resetting to unevaluated changes only the status; any target rows and text are
                // left as they are.
                studentEvaluationDB.setEvaluationStatus(CommonConstant.EVALUATION_CREATED.getCode());
            }else{
                // Any other requested status, such as evaluated, is refused; only the two
                // evaluation methods set that status.
                log.warn("只能修改评价状态为未评价或不评价");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"只能修改评价状态为未评价或不评价");
            }

            // A full-row update, so the null text from the not-evaluated branch is written as
            // well.
            studentEvaluationMapper.updateByPrimaryKey(studentEvaluationDB);


        } catch (Exception e) {
            log.error("系统错误",e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }


        return ResponseResult.success();
    }

    /**
     * 11.审核任务
     */
    @Transactional
    public ResponseResult checkEvaluationTask(EvaluationTask evaluationTask) throws Exception{

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        try {
            //参数判空
            if(evaluationTask == null){
                log.warn("参数不能为空");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_PARAM);
            }

            //判断任务是否存在
            EvaluationTask evaluationTaskDB = evaluationTaskMapper.selectByPrimaryKey(evaluationTask.getId());
            if(evaluationTaskDB == null){
                log.warn("不存在此评价任务");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此评价任务");
            }

            //判断任务是否已删除
            if(evaluationTaskDB.getIsDelete() == CommonConstant.DELETED.getCode()){
                log.warn("评价任务已删除");
                return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此评价任务");
            }

            //只有待审核任务才可审核
            if(evaluationTaskDB.getCheckProgress() != CommonConstant.CHECK_WAITING.getCode()){
                // Review applies only while progress is waiting, which
                // uploadStudentEvaluationCheck sets.
                log.warn("只有待审核任务才可审核");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"只有待审核任务才可审核");
            }

            //该任务下所有待审核状态的学生评价id
            List<Long> db_ids = new ArrayList<>();
            // Only evaluations in waiting status must be reviewed; those that passed in an earlier
            // round keep their pass status and are not sent again.
            List<StudentEvaluation> evaluationsDB = studentEvaluationMapper.selectByTid(evaluationTask.getId());
            List<StudentEvaluation> evaluations = evaluationTask.getStudentEvaluations();
            for(StudentEvaluation evaluationDB:evaluationsDB){
                if(evaluationDB.getCheckStatus() == CommonConstant.CHECK_WAITING.getCode()){
                    db_ids.add(evaluationDB.getId());
                }
            }
            //提交的审核必须覆盖所有待审核的学生评价
            List<Long> ids = evaluationTask.getStudentEvaluations().stream().map(StudentEvaluation::getId).collect(Collectors.toList());
            // CommonUtils.equalList compares the submitted ids with the waiting ids, and if it
            // reports them unequal, the whole review is refused before any write.
            if(!CommonUtils.equalList(ids,db_ids)){
                log.warn("必须审核所有待审核任务才能提交");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"必须审核所有待审核任务才能提交");
            }
            //批量审核
            int checkStatus = CommonConstant.CHECK_PASS.getCode();
            // Progress starts as pass and drops to refuse at the first evaluation not marked pass:
            // with three evaluations marked pass, pass and anything else, the third is stored as
            // refuse and so is the task.
            for(StudentEvaluation evaluation : evaluations){
                StudentEvaluation evaluationDB = studentEvaluationMapper.selectByPrimaryKey(evaluation.getId());
                // Any submitted status other than pass, including waiting, is stored as refuse.
                if(evaluation.getCheckStatus() == CommonConstant.CHECK_PASS.getCode()){
                    evaluationDB.setCheckStatus(evaluation.getCheckStatus());
                }else{
                    //只要有一个不通过，任务就不通过
                    evaluationDB.setCheckStatus(CommonConstant.CHECK_REFUSE.getCode());
                    checkStatus = CommonConstant.CHECK_REFUSE.getCode();
                }
                // The reviewer's comment is copied onto every evaluation, whether it passed or was
                // refused.
                evaluationDB.setComment(evaluation.getComment());

                studentEvaluationMapper.updateByPrimaryKeySelective(evaluationDB);
            }

            //学生评价审核只要有一个不通过，任务就不通过
            evaluationTaskDB.setCheckProgress(checkStatus);
            // Reviewer id, name and time are recorded only when a login is present; the progress
            // change is written in either case.
            if(userInfo != null){
                evaluationTaskDB.setCheckBy(userInfo.getId());
                evaluationTaskDB.setCheckName(userInfo.getName());
                evaluationTaskDB.setCheckTime(new Date());
            }

            evaluationTaskMapper.updateByPrimaryKeySelective(evaluationTaskDB);

        } catch (Exception e) {
            log.error("系统错误",e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }

        return ResponseResult.success();
    }


    /**
     * 12.删除任务
     */
    public ResponseResult<Object> deleteTasks(List<Long> ids) {
        try {
            //任务id是否有审核中或审核通过任务
            List<EvaluationTask> tasks = evaluationTaskMapper.getTaskListByIds(ids);
            // Every listed task must still be unsubmitted; one task that is waiting, passed or
            // refused blocks the whole batch, and nothing is deleted.
            for(EvaluationTask task :tasks){
                if(task.getCheckProgress() != CommonConstant.CHECK_CREATED.getCode()){
                    log.warn("只能删除未提交审核任务,任务id：{}"+task.getId());
                    return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"只能删除未提交审核任务,任务id：{}"+task.getId());
                }
            }
            // Ids that match no task are absent from the checked list and go to the delete call
            // unchecked.
            evaluationTaskMapper.deleteTaskByIds(ids);
        }catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }


        return ResponseResult.success();
    }

    /**
     * 13.申请审核
     */
    public ResponseResult<Object> uploadStudentEvaluationCheck(Long id) throws Exception {

        // There is no catch in this method, so exceptions from the mappers or the login lookup
        // reach the caller instead of becoming an ERROR result.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        //判断任务是否存在
        EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(id);
        if(task == null){
            log.warn("不存在此评价任务");
            return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此评价任务");
        }

        //判断任务是否已删除
        if(task.getIsDelete() == CommonConstant.DELETED.getCode()){
            log.warn("评价任务已删除");
            return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此评价任务");
        }
        //只有任务状态进行中才能提交审核
        if(task.getTaskStatus() != CommonConstant.TASK_BEGIN.getCode()){
            log.warn("只有进行中任务能够提交审核");
            return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"只有进行中任务能够提交审核");
        }

        // A task may be submitted for the first time from created or submitted again after a
        // refusal.
        Integer taskCheckStatus = task.getCheckProgress();
        //未提交审核或审核未通过状态任务可提交审核
        if(taskCheckStatus != CommonConstant.CHECK_CREATED.getCode()  && taskCheckStatus != CommonConstant.CHECK_REFUSE.getCode()){
            log.warn("只有未审核或审核未通过任务能够提交审核");
            return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"只有未审核或审核未通过任务能够提交审核");
        }
        //该任务下学生评价都必须已评或不评
        List<StudentEvaluation> evaluations = studentEvaluationMapper.selectByTid(id);
        // Every evaluation must be evaluated or marked not evaluated; a single unevaluated student
        // blocks submission.
        for(StudentEvaluation evaluation :evaluations){
            Integer evaluationStatus = evaluation.getEvaluationStatus();
            if(evaluationStatus != CommonConstant.EVALUATION_EMPTY.getCode() && evaluationStatus != CommonConstant.EVALUATION_OVER.getCode()){
                log.warn("学生评价全部完成才能提交审核");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"学生评价全部完成才能提交审核");
            }
        }

        //更新修改任务信息-任务审核信息
        //审核状态改为待审核
        task.setCheckProgress(CommonConstant.CHECK_WAITING.getCode());
        if(userInfo != null){
            task.setUploadBy(userInfo.getId());
            task.setUploadName(userInfo.getName());
            task.setUploadTime(new Date());
        }
        // The task's progress is written before its evaluations are moved.
        evaluationTaskMapper.updateByPrimaryKeySelective(task);

        //更新该任务下学生评价的审核信息
        //审核创建或审核未通过或上传待审核状态改为待审核
        evaluations.forEach(evaluation->{
            // Created, refused and uploaded evaluations move to waiting, while those that passed
            // earlier stay passed; after a round in which two of five passed, only the other three
            // wait and must be covered by the next checkEvaluationTask.
            if(evaluation.getCheckStatus() == CommonConstant.CHECK_CREATED.getCode()
                    || evaluation.getCheckStatus() == CommonConstant.CHECK_REFUSE.getCode()
                    || evaluation.getCheckStatus() == CommonConstant.CHECK_UPLOAD.getCode()) {
                evaluation.setCheckStatus(CommonConstant.CHECK_WAITING.getCode());
                studentEvaluationMapper.updateByPrimaryKeySelective(evaluation);
            }
        });

        return ResponseResult.success();
    }


    /**
     * 14.发展目标评分展开
     */
    public ResponseResult<Object> getTaskTargetList(StudentTarget studentTarget) {
        // A missing task id is reported with EMPTY_DATA rather than EMPTY_PARAM.
        if(studentTarget.getTaskId() == null) {
            log.warn("taskId不能为空");
            return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"taskId不能为空");
        }
        //任务id获取
        EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(studentTarget.getTaskId());
        //判断任务是否存在
        if(task == null){
            log.warn("不存在此评价任务");
            return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此评价任务");
        }

        //判断任务是否已删除
        if(task.getIsDelete() == CommonConstant.DELETED.getCode()){
            log.warn("评价任务已删除");
            return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在此评价任务");
        }

        // Filtering by domain, target name, student name and level is left to the mapper query;
        // the checks above only confirm that the task exists and is not deleted.
        List<StudentTarget> targets = studentTargetMapper.getTaskTargetList(studentTarget.getTaskId(),studentTarget.getDomainName(),
                studentTarget.getTargetName(),studentTarget.getStudentName(),studentTarget.getLevel());

        return ResponseResult.success(targets);
    }

    /**
     * 15.任务结束：将进行中或暂停中的任务改为‘已结束’
     */

    public ResponseResult taskEnd(Long tid)throws Exception{
        log.info("任务结束，将任务状态改为已结束. 任务id："+tid);
        try {

            EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(tid);
            //只有进行中和暂停中任务能结束
            if(task.getTaskStatus() != CommonConstant.TASK_BEGIN.getCode()
                    && task.getTaskStatus() != CommonConstant.TASK_PAUSE.getCode()){
                // Ending is allowed from begun or paused; within this class, an ended task is
                // reopened only through startTaskSchedule.
                log.warn("只能结束进行中任务或暂停中任务");
                return ResponseResult.error(ExceptionCodeEnum.LOGIC_ERROR,"只能结束进行中任务或暂停中任务");
            }

            task.setTaskStatus(CommonConstant.TASK_END.getCode());
            evaluationTaskMapper.updateByPrimaryKeySelective(task);

        } catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
        return ResponseResult.success();
    }

    /**
     * 16.发展报告汇总
     */
    public ResponseResult getReportTargetList(EvaluationTask evaluationTask,Integer page,Integer size){
        log.info("evaluationTask:{},page:{},size{}",evaluationTask,page,size);
        //未填分页参数，默认最大值2147483647
        if(page == null || size == null){
            // Same paging defaults as getTaskList: with no page or size, one page of everything is
            // read from offset 0.
            page = 1;
            size = Integer.MAX_VALUE;
        }
        int start = (page - 1) * size;
        //分页设置最大值2147483647
        Page<EvaluationTask> taskPage = new Page<EvaluationTask>(page,size);
        List<Long> manageNodeIds = new ArrayList<>();
        manageNodeIds.add(LoginUtils.getCurrentUser().getBizId());
        // The list and count again share their filters, without start and size, so total covers
        // all matching tasks.
        try {
            //报告列表
            List<EvaluationTask> taskList = evaluationTaskMapper.
                    getReportTargetList(evaluationTask.getName(),evaluationTask.getClassId(),evaluationTask.getGradeId(),
                    evaluationTask.getDevelopStartTime(),evaluationTask.getDevelopEndTime(),start,size,manageNodeIds);
            //查询数量
            long total = evaluationTaskMapper.countReportTargetList(evaluationTask.getName(),evaluationTask.getClassId(),evaluationTask.getGradeId(),
                evaluationTask.getDevelopStartTime(),evaluationTask.getDevelopEndTime(), manageNodeIds);

            // Enrichment is skipped for an empty page, so no template or grade lookup runs when
            // there is nothing to fill.
            if(!taskList.isEmpty()){
                //模板名称
                Set<Integer> templateIds = taskList.stream().map(EvaluationTask::getTemplateId).collect(Collectors.toSet());
                List<EvaluationTemplate> evaluationTemplates = evaluationTemplateMapper.selectByIds(templateIds);
                // toMap keys the names by template id; a template with a null name makes toMap
                // throw, and the call returns ERROR.
                Map<Integer,String> templateId_templateName = evaluationTemplates.stream().collect(Collectors.toMap(EvaluationTemplate::getId, EvaluationTemplate::getName));
                //年级名称
                HashMap<Long,String> gradeId_gradeName = bjyService.gradeInfoMap();
                taskList.forEach(task->{
                    task.setTemplateName(templateId_templateName.get(task.getTemplateId()));
                    task.setGradeName(gradeId_gradeName.get(task.getGradeId()));
                });

                // Attaches evaluations to all tasks of the page with one query, before their
                // targets are filled.
                fillEvaluationTask(taskList);

                //学生发展评价
                taskList.forEach(task->{
                    List<StudentEvaluation> studentEvaluationList = task.getStudentEvaluations();
                    // Targets are then loaded task by task, one query for each task in the page.
                    fillStudentEvaluation(studentEvaluationList);

                });
            }
            taskPage.setRecords(taskList);
            taskPage.setTotal(total);
        }catch (Exception e){
            log.error("系统错误",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
        return ResponseResult.success(taskPage);
    }

    /**
     * 学生的评价列表
     */
    public ResponseResult getStudentEvaluationList(Long id){
        List<StudentEvaluation> evaluations = new ArrayList<>();
        try {
            evaluations = studentEvaluationMapper.selectByStudentId(id);

            // Each evaluation receives its task's name and development window through three maps
            // keyed by task id.
            Set<Long> taskIds = evaluations.stream().map(StudentEvaluation::getTaskId).collect(Collectors.toSet());
            List<EvaluationTask> tasks = evaluationTaskMapper.selectByIds(taskIds);
            Map<Long,String> taskId_taskName = tasks.stream().collect(Collectors.toMap(EvaluationTask::getId,EvaluationTask::getName));
            // toMap rejects null values, so a task with a null name or development time makes this
            // call return ERROR.
            Map<Long,Date> taskId_developStartTime = tasks.stream().collect(Collectors.toMap(EvaluationTask::getId, EvaluationTask::getDevelopStartTime));
            Map<Long,Date> taskId_developEndTime = tasks.stream().collect(Collectors.toMap(EvaluationTask::getId, EvaluationTask::getDevelopEndTime));

            if(!evaluations.isEmpty()){
                evaluations.forEach(evaluation -> {
                    evaluation.setTaskName(taskId_taskName.get(evaluation.getTaskId()));
                    evaluation.setDevelopStartTime(taskId_developStartTime.get(evaluation.getTaskId()));
                    evaluation.setDevelopEndTime(taskId_developEndTime.get(evaluation.getTaskId()));
                });
                //学生发展评价评分
                fillStudentEvaluation(evaluations);
            }
        }catch (Exception e){
            log.error("系统错误",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }
        return ResponseResult.success(evaluations);
    }

    /**
     * 17.报告分享
     */
    public ResponseResult share(EvaluationNoticeDto noticeDto) {
        try {
            // The notice is sent before the count update and its result is returned as is; the
            // count is raised whatever code the notice returns.
            ResponseResult result = bjyService.notice(noticeDto);
            // evaluationId is an Integer in the notice and is widened here to the Long key.
            StudentEvaluation evaluation = studentEvaluationMapper.selectByPrimaryKey(noticeDto.getEvaluationId().longValue());
            addShareNum(evaluation);
            return result;
        } catch (Exception e) {
            log.error("系统错误",e);
            return ResponseResult.error(ExceptionCodeEnum.ERROR);
        }

    }

    /**
     * 批量分享
     * @param noticeDtoList
     * @return
     */
    public ResponseResult shareList(List<EvaluationNoticeDto> noticeDtoList) {
        for (EvaluationNoticeDto noticeDto:
             noticeDtoList) {

            // Notices are sent one at a time; the first non-zero result code stops the loop and
            // returns an error without counting any share, including the ones already sent.
            ResponseResult result = bjyService.notice(noticeDto);
            if(result.getCode() != 0){
                return ResponseResult.error("微服务未返回数据，请稍后再试");
            }
        }

        // The ids are collected into a set, so an evaluation shared twice in one batch has its
        // count raised once.
        Set<Integer> ids = noticeDtoList.stream().map(EvaluationNoticeDto::getEvaluationId).collect(Collectors.toSet());
        Set<Long> evaluationIds = ids.stream().map(Long::valueOf).collect(Collectors.toSet());
        List<StudentEvaluation> studentEvaluations = studentEvaluationMapper.selectByIds(evaluationIds);
        if(studentEvaluations != null){
            studentEvaluations.forEach(evaluation -> addShareNum(evaluation));

        }

        return ResponseResult.success();
    }

    /**
     * synchronized on the service instance makes share and shareList count updates run one at a
     * time in this process; the passed object is used only for its id.
     */
    synchronized void addShareNum(StudentEvaluation evaluation){
        //在同步方法内重新读取学生评价，并发分享时不基于旧的分享数累加
        evaluation = evaluation == null ? null : studentEvaluationMapper.selectByPrimaryKey(evaluation.getId());
        if(evaluation == null){
            log.error("学生评价不存在");
            return;
        }
        log.info("=========添加学生评价：{}分享人数==========",evaluation.getStudentId());
        // The number of people a share reaches is the size of the student's family list from the
        // remote service.
        StudentSimpleDto dto = bjyService.studentDetail(evaluation.getStudentId());

        if(dto == null){
            log.error("学生id：{}不存在",evaluation.getStudentId());
            return;
        }
        if(evaluation != null){
            // With a stored count of 5 and three family members, the count becomes 8 and
            // sharePersonNum becomes 3; a null stored count is written as 0, and sharePersonNum
            // always holds the latest family size rather than a running total.
            Integer shareNum = evaluation.getShareNum() == null? 0:evaluation.getShareNum()+dto.getFamilyInfo().size();
            evaluation.setShareNum(shareNum);
            evaluation.setSharePersonNum(dto.getFamilyInfo().size());
            studentEvaluationMapper.updateByPrimaryKeySelective(evaluation);
        }

    }

}
