/*
 * Builds spreadsheet reports of evaluation results and writes them to the HTTP response through
 * ExcelUtils.export. Every export follows the same path. It loads the task or tasks, groups their
 * StudentTarget rows by target id, and looks up one DevelopTargetSnapshot per target to get the
 * domain, the target name and the standard text. It then adds one row per target under two header
 * rows. tasksAnalysisExport and taskAnalysisExport turn per-level counts into counts and
 * percentages through addTargetAnalysis and addTaskAnalysis, while taskDetailExport puts each
 * student's level in its own column. Class names come from the remote BjyService, and nothing is
 * exported until every row has been built.
 */
package org.pritelor.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mysql.cj.util.StringUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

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
import org.pritelor.utils.excel.ExcelUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExcelService {

    private static final Logger log = LoggerFactory.getLogger(ExcelService.class);

    @Autowired
    EvaluationTaskMapper evaluationTaskMapper;
    @Autowired
    StudentEvaluationMapper studentEvaluationMapper;
    @Autowired
    StudentTargetMapper studentTargetMapper;
    @Autowired
    DevelopTargetSnapshotMapper developTargetSnapshotMapper;
    @Autowired
    BjyService bjyService;

    /**
     * 多班级分析报告 导出excel
     * @param response
     * @return
     * @throws Exception
     */
    public ResponseResult tasksAnalysisExport(HttpServletResponse response, String taskName, Long templateId, String cidList, String tidList) throws Exception {
        log.info("=========taskName:{}、templateId：{}、cidList:{}、tidList:{}==========", taskName, templateId, cidList, tidList);
        // All four parameters are required, and a missing one comes back as an error result rather
        // than an exception, so no spreadsheet is written.
        if (StringUtils.isNullOrEmpty(cidList) || templateId == null || StringUtils.isNullOrEmpty(taskName) || StringUtils.isNullOrEmpty(tidList)) {
            log.warn("参数不能为空");
            return ResponseResult.error("参数不能为空");
        }

        //处理数据，将String转为List<Long>,并根据templateId和任务名称获取任务列表
        String[] cidListStr = cidList.split(",");
        // Each piece is trimmed before parsing, so "1, 2" gives 1 and 2. String.split drops
        // trailing empty pieces, so a trailing comma is ignored. An empty middle piece or a
        // non-number makes Long.parseLong throw NumberFormatException, which leaves this method as
        // an exception rather than as an error result.
        List<String> cidStrList = Arrays.asList(cidListStr);
        List<Long> cidLongList = cidStrList.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        String[] tidListStr = tidList.split(",");
        List<String> tidStrList = Arrays.asList(tidListStr);
        // Task ids follow the same split, trim and parse rules as the class ids above.
        List<Long> tidLongList = tidStrList.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        // Tasks must match the template, the exact task name and both id lists at once. With no
        // match, EMPTY_DATA is returned and the response body is left untouched.
        List<EvaluationTask> taskList = evaluationTaskMapper.selectByTemplateIdAndNameAndCids(templateId, taskName, cidLongList, tidLongList);
        if (taskList.isEmpty()) {
            log.error("不存在对应的任务");
            return ResponseResult.error(ExceptionCodeEnum.EMPTY_DATA,"不存在对应的任务");
        }

        //获取学生总数
        List<Long> taskIds = taskList.stream().map(EvaluationTask::getId).collect(Collectors.toList());
        // A single student count covers all matched tasks. It is the denominator for every
        // percentage in this report, so each target's shares are measured against the whole group
        // of classes, not against one class.
        Long studentNum = studentEvaluationMapper.selectStudentCount(taskIds);
        //获取任务下的studentTarget
        List<StudentTarget> studentTargets = studentTargetMapper.selectListByTaskIds(taskIds);
        //将studentTargets按targetId分类，groupBy group(targetId, [studentTarget,studentTarget,...])
        Map<Long, List<StudentTarget>> targetId_StudentTargets = studentTargets.stream().
                collect(Collectors.groupingBy(StudentTarget::getTargetId));

        //微服务获取班级名称
        String className = bjyService.className(cidLongList).toString();
        // The title row puts class names and the student count in the first cell. Eight
        // column_merge placeholders pad it to the nine columns of the header row below, so every
        // row handed to ExcelUtils has the same width.
        List<Object> head1 = Arrays.asList("班级：" + className + "     人数：" + studentNum, "column_merge", "column_merge", "column_merge", "column_merge", "column_merge", "column_merge", "column_merge", "column_merge");
        List<Object> head2 = Arrays.asList("领域名称", "教育目标名称","教育标准", "初步达到人数", "初步达到比例","较好达到人数", "较好达到比例", "很好达到人数", "很好达到比例");
        List<List<Object>> sheetDataList = new ArrayList<>();
        sheetDataList.add(head1);
        sheetDataList.add(head2);
        // groupingBy builds a HashMap, so target rows come out in no defined order, not sorted by
        // domain or id. Each target costs one snapshot query, so the number of queries grows with
        // the number of distinct targets.
        targetId_StudentTargets.forEach((targetId, targetStudentTargets) -> {
            //领域名称 教育目标名称 教育标准 初步达到人数 初步达到比例 较好达到人数 较好达到比例 很好达到人数 很好达到比例
            List<Object> targetAnalysis = new ArrayList<>();
            DevelopTargetSnapshot developTargetSnapshot = developTargetSnapshotMapper.selectByPrimaryKey(targetId);
            targetAnalysis.add(developTargetSnapshot.getDomainName());
            targetAnalysis.add(developTargetSnapshot.getTargetName());
            // standardJson is read as an array of objects with type and content fields. Only
            // entries whose type equals the snapshot's standardType are kept, and the content of
            // the first one fills the standard column, so at least one entry must match.
            JSONArray standards = JSONObject.parseArray(developTargetSnapshot.getStandardJson());
            //JSONArray转String集合
            List<String> standardContents = standards.stream().filter(t -> ((JSONObject) t).getString("type").equals(developTargetSnapshot.getStandardType()))
                    .map(t -> ((JSONObject) t).getString("content")).collect(Collectors.toList());
            targetAnalysis.add(standardContents.get(0));
            //按等级进行分类
            Map<Integer, List<StudentTarget>> level_studentTargets = targetStudentTargets.stream().collect(Collectors.groupingBy(StudentTarget::getLevel));
            // The three calls add count and ratio pairs in COMPLETE, GOOD, GREAT order, which
            // fills the six count and ratio columns of head2. A level that no student reached
            // still gets 0 and 0.00%.
            addTargetAnalysis(targetAnalysis, level_studentTargets, CommonConstant.COMPLETE.getCode(), studentNum);
            addTargetAnalysis(targetAnalysis, level_studentTargets, CommonConstant.GOOD.getCode(), studentNum);
            addTargetAnalysis(targetAnalysis, level_studentTargets, CommonConstant.GREAT.getCode(), studentNum);
            sheetDataList.add(targetAnalysis);
        });
        // The export runs only after every target row has been added. The file name is the task
        // name followed by a fixed report suffix.
        ExcelUtils.export(response, taskName + "分析报告（多班级）", sheetDataList);
        return ResponseResult.success();
    }


    /**
     * 添加某等级的分析数据：达到人数、达到比例
     * @param targetAnalysis
     * @param level_studentTargets
     * @param code
     * @param studentNum
     * @return
     */
    public List<Object> addTargetAnalysis(List<Object> targetAnalysis, Map<Integer, List<StudentTarget>> level_studentTargets, Integer code, Long studentNum) {
        // Adds two cells to targetAnalysis in place and returns the same list; the callers ignore
        // the returned value.
        int completeNum;
        //如果某等级的学生为空，设为0
        if (level_studentTargets.get(code) == null) {
            completeNum = 0;
        } else {
            completeNum = level_studentTargets.get(code).size();
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // completeNum is cast to float before multiplying, so the division by studentNum is done
        // in floating point. For example, 7 of 30 students gives 700 / 30 = 23.333..., which is
        // formatted as 23.33 and stored as 23.33%. DecimalFormat rounds half-even by default.
        String completePercent = df.format((float) completeNum * 100 / studentNum);
        // The count goes in as a number and the ratio as text carrying its own percent sign.
        targetAnalysis.add(completeNum);
        targetAnalysis.add(completePercent + "%");
        return targetAnalysis;
    }

    /**
     * 任务详情 导出excel
     *
     * @param response
     * @param id
     * @throws Exception
     */
    public void taskDetailExport(HttpServletResponse response, Long id) throws Exception {
        //班级 教师 日期
        EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(id);
        //获取教学评估课程 学生名称集合
        List<StudentEvaluation> studentEvaluations = studentEvaluationMapper.selectByTid(id);
        //将学生评价的id和学生名组成Map
        Map<Long, String> evaluationId_studentName = studentEvaluations.stream().
                collect(HashMap::new, (map, evaluation) -> map.put(evaluation.getId(), evaluation.getStudentName()), HashMap::putAll);

        //获取任务下的studentTarget
        List<StudentTarget> studentTargets = studentTargetMapper.selectByTaskId(id);
        //将studentTargets按targetId分类，groupBy group(targetId, [studentTarget,studentTarget,...])
        Map<Long, List<StudentTarget>> targetId_StudentTargets = studentTargets.stream().
                collect(Collectors.groupingBy(StudentTarget::getTargetId));
        // The remote className call takes a list, so the task's single class id is wrapped in one.
        List<Long> cidLongList = new ArrayList<>();
        cidLongList.add(task.getClassId());
        //微服务获取班级名称
        String className = bjyService.className(cidLongList).toString();
        // The title row starts with three cells, sitting over the fixed columns, and gains one
        // placeholder per student below so it stays as wide as head2. Both rows are copied into
        // ArrayLists because the fixed-size list from Arrays.asList rejects add.
        List<Object> head1 = new ArrayList<>(Arrays.asList("班级：" + className + "     教师：" + task.getUploadName() + "     日期：" + excelDate(), "column_merge", "column_merge"));
        List<Object> head2 = new ArrayList<>(Arrays.asList("领域名称", "教育目标名称", "教育标准"));
        //将学生名添加到表头
        evaluationId_studentName.forEach((evaluationId, studentName) -> {
            // The student columns follow the iteration order of evaluationId_studentName, and every
            // data row iterates that same map, so each student's header and cells line up even
            // though the order itself is undefined.
            head1.add("column_merge");
            head2.add(studentName);
        });
        List<List<Object>> sheetDataList = new ArrayList<>();
        sheetDataList.add(head1);
        sheetDataList.add(head2);

        // Each target row has three fixed cells followed by one level cell per student, in the
        // header's column order.
        targetId_StudentTargets.forEach((targetId, targetStudentTargets) -> {
            //领域名称 教育目标名称 教育标准 学生1 学生2 学生3 ...
            List<Object> targetAnalysis = new ArrayList<>();
            DevelopTargetSnapshot developTargetSnapshot = developTargetSnapshotMapper.selectByPrimaryKey(targetId);
            targetAnalysis.add(developTargetSnapshot.getDomainName());
            targetAnalysis.add(developTargetSnapshot.getTargetName());
            JSONArray standards = JSONObject.parseArray(developTargetSnapshot.getStandardJson());
            //JSONArray转String集合
            List<String> standardContents = standards.stream().filter(t -> ((JSONObject) t).getString("type").equals(developTargetSnapshot.getStandardType()))
                    .map(t -> ((JSONObject) t).getString("content")).collect(Collectors.toList());
            // As in the multi-class report, the first standard entry whose type matches
            // standardType is used, so a match must exist.
            targetAnalysis.add(standardContents.get(0));
            //评价id与等级的映射 (evaluationId, level)
            Map<Long, Integer> id_level = targetStudentTargets.stream().collect(Collectors.toMap(StudentTarget::getEvaluationId, StudentTarget::getLevel));
            evaluationId_studentName.forEach((evaluationId, studentName) -> {
                // Levels 1 to 3 become the COMPLETE, GOOD and GREAT messages, and any other level
                // becomes a dash. A student with no row for this target gets the EVALUATION_EMPTY
                // message, so every row has exactly one cell per student column.
                Integer level = id_level.get(evaluationId);
                if (level != null) {
                    switch (level) {
                        case 1:
                            targetAnalysis.add(CommonConstant.COMPLETE.getMessage());
                            break;
                        case 2:
                            targetAnalysis.add(CommonConstant.GOOD.getMessage());
                            break;
                        case 3:
                            targetAnalysis.add(CommonConstant.GREAT.getMessage());
                            break;
                        default:
                            targetAnalysis.add("————");
                            break;
                    }
                } else {
                    targetAnalysis.add(CommonConstant.EVALUATION_EMPTY.getMessage());
                }
            });
            sheetDataList.add(targetAnalysis);
        });
        // The file name combines the task name with the class name fetched above.
        ExcelUtils.export(response, task.getName() + "（" + className + "）", sheetDataList);
    }

    /**
     * Returns the current date as yyyy-MM-dd in the server's default time zone, using a new
     * SimpleDateFormat on each call rather than a shared one.
     */
    public String excelDate() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(date);
        return dateString;
    }

    /**
     * 任务分析报告 导出excel
     * @param response
     * @param id 任务id
     * @throws Exception
     */
    public void taskAnalysisExport(HttpServletResponse response, Long id) throws Exception {
        //班级 教师 日期
        EvaluationTask task = evaluationTaskMapper.selectByPrimaryKey(id);
        //获取任务下非空的学生评价
        List<StudentEvaluation> studentEvaluations = studentEvaluationMapper.selectNotEmptyByTid(id);

        //获取任务下的studentTarget
        List<StudentTarget> studentTargets = studentTargetMapper.selectByTaskId(id);
        //将studentTargets按targetId分类，groupBy group(targetId, [studentTarget,studentTarget,...])
        Map<Long, List<StudentTarget>> targetId_StudentTargets = studentTargets.stream().
                collect(Collectors.groupingBy(StudentTarget::getTargetId));
        List<Long> cidLongList = new ArrayList<>();
        // As in the detail export, the single class id is wrapped in a list for the remote
        // className lookup.
        cidLongList.add(task.getClassId());
        //微服务获取班级名称
        String className = bjyService.className(cidLongList).toString();
        // This sheet has four columns: the three fixed ones plus one analysis column headed by the
        // class name. The title row therefore carries three placeholders.
        List<Object> head1 = new ArrayList<>(Arrays.asList("班级：" + className + "     教师：" + task.getUploadName() + "     日期：" + excelDate(), "column_merge", "column_merge","column_merge"));
        List<Object> head2 = new ArrayList<>(Arrays.asList("领域名称", "教育目标名称", "教育标准", className));
        List<List<Object>> sheetDataList = new ArrayList<>();
        sheetDataList.add(head1);
        sheetDataList.add(head2);

        targetId_StudentTargets.forEach((targetId, targetStudentTargets) -> {
            //领域名称 教育目标名称 教育标准 班级分析
            List<Object> targetAnalysis = new ArrayList<>();
            DevelopTargetSnapshot developTargetSnapshot = developTargetSnapshotMapper.selectByPrimaryKey(targetId);
            targetAnalysis.add(developTargetSnapshot.getDomainName());
            targetAnalysis.add(developTargetSnapshot.getTargetName());
            JSONArray standards = JSONObject.parseArray(developTargetSnapshot.getStandardJson());
            //JSONArray转String集合
            List<String> standardContents = standards.stream().filter(t -> ((JSONObject) t).getString("type").equals(developTargetSnapshot.getStandardType()))
                    .map(t -> ((JSONObject) t).getString("content")).collect(Collectors.toList());
            targetAnalysis.add(standardContents.get(0));
            //按等级进行分类
            Map<Integer, List<StudentTarget>> level_studentTargets = targetStudentTargets.stream().collect(Collectors.groupingBy(StudentTarget::getLevel));
            // The denominator here is the number of evaluations returned by selectNotEmptyByTid,
            // not the total used in tasksAnalysisExport. For example, with 20 such evaluations and
            // 5 at level 2, the GOOD line reads 5 people and 25.00%.
            if (level_studentTargets != null && !level_studentTargets.isEmpty()) {
                StringBuilder analysisStr = new StringBuilder();
                // Each call adds one newline-terminated line to the same StringBuilder, giving
                // three lines in COMPLETE, GOOD, GREAT order. The builder itself, not a String, is
                // placed in the cell.
                analysisStr = addTaskAnalysis(analysisStr, level_studentTargets, CommonConstant.COMPLETE.getCode(), studentEvaluations.size());
                analysisStr = addTaskAnalysis(analysisStr, level_studentTargets, CommonConstant.GOOD.getCode(), studentEvaluations.size());
                analysisStr = addTaskAnalysis(analysisStr, level_studentTargets, CommonConstant.GREAT.getCode(), studentEvaluations.size());
                targetAnalysis.add(analysisStr);
            }
            sheetDataList.add(targetAnalysis);
        });
        // The file name combines the task name, a report suffix and the class name.
        ExcelUtils.export(response, task.getName() + "分析报告（" + className + "）", sheetDataList);
    }

    /**
     * 添加任务分析数据
     * @param analysisStr 待添加的字符串
     * @param level_studentTargets 按级别分类的studentTargets
     * @param code 要查询的级别
     * @param studentNum 学生总数
     * @return
     */
    public StringBuilder addTaskAnalysis(StringBuilder analysisStr, Map<Integer, List<StudentTarget>> level_studentTargets, Integer code, Integer studentNum) {
        // This uses the same counting rule as addTargetAnalysis, but the denominator is an Integer
        // and the result is written as text into the builder rather than as two cells.
        List<StudentTarget> targetList = level_studentTargets.get(code);
        int completeNum;
        //如果某等级的学生为空，设为0
        if (targetList == null) {
            completeNum = 0;
        } else {
            completeNum = targetList.size();
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // The float cast avoids integer truncation: 1 of 3 gives 100 / 3 = 33.333..., which prints
        // as 33.33.
        String completePercent = df.format((float) completeNum * 100 / studentNum);
        //格式如：初步达到 3人 （10.00%）
        String message = null;
        // Only codes 1 to 3 set a message. Any other code leaves message null, and string
        // concatenation then writes the word null at the start of the line.
        switch (code) {
            case 1: message = CommonConstant.COMPLETE.getMessage();
                break;
            case 2: message = CommonConstant.GOOD.getMessage();
                break;
            case 3: message = CommonConstant.GREAT.getMessage();
                break;
        }
        // Each line ends with a newline so the three levels stack inside one cell. The builder is
        // changed in place and also returned.
        analysisStr.append(message + " " + completeNum + "人 （" + completePercent + "%）\n");
        return analysisStr;
    }
}
