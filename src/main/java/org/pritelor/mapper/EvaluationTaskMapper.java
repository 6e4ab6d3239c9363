/*
 * Declares the MyBatis mapper for evaluation tasks. Beside the Example-based and primary-key CRUD
 * calls it offers two paging pairs, getTaskList with countTaskList and getReportTargetList with
 * countReportTargetList. In each pair the list call takes the count's filters plus start and size,
 * so a caller fetches one page and the matching total with the same criteria. Further lookups
 * select tasks by status, by template, or by batches of ids, and deleteTaskByIds removes a batch.
 */
package org.pritelor.mapper;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.pritelor.entity.EvaluationTask;
import org.pritelor.example.EvaluationTaskExample;

public interface EvaluationTaskMapper {
    long countByExample(EvaluationTaskExample example);

    int deleteByExample(EvaluationTaskExample example);

    int deleteByPrimaryKey(Long id);

    int insert(EvaluationTask record);

    int insertSelective(EvaluationTask record);

    List<EvaluationTask> selectByExample(EvaluationTaskExample example);

    EvaluationTask selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") EvaluationTask record, @Param("example") EvaluationTaskExample example);

    int updateByExample(@Param("record") EvaluationTask record, @Param("example") EvaluationTaskExample example);

    int updateByPrimaryKeySelective(EvaluationTask record);

    int updateByPrimaryKey(EvaluationTask record);

    /**
     * The filters are boxed values, dates and a school id list, so any of them may be passed as
     * null; start and size are primitive ints and must always be supplied.
     */
    List<EvaluationTask> getTaskList(@Param("taskName") String taskName, @Param("templateName") String templateName, @Param("cid") Long cid, @Param("taskStatus") Integer taskStatus,@Param("gradeId") Long gradeId, @Param("checkProgress") Integer checkProgress,
                                     @Param("developStartTime")Date developStartTime, @Param("developEndTime")Date developEndTime,
                                     @Param("startTime") Date startTime, @Param("endTime") Date endTime, @Param("start") int start, @Param("size") int size,@Param("schoolIdList") List<Long> schoolIdList);

    /**
     * Takes exactly the filters of getTaskList without start and size; a filter added to one must
     * be added to the other, or the total will not match the pages.
     */
    long countTaskList(@Param("taskName") String taskName, @Param("templateName") String templateName, @Param("cid") Long cid, @Param("taskStatus") Integer taskStatus,@Param("gradeId") Long gradeId, @Param("checkProgress") Integer checkProgress,
                       @Param("developStartTime")Date developStartTime, @Param("developEndTime")Date developEndTime,
                       @Param("startTime") Date startTime,@Param("endTime") Date endTime,@Param("schoolIdList") List<Long> schoolIdList);

    int deleteTaskByIds(List<Long> taskIds);

    List<EvaluationTask> getTaskListByStatus(@Param("taskStatus") Integer taskStatus, @Param("checkProgress") Integer checkProgress);

    List<EvaluationTask> getReportTargetList(@Param("name") String name, @Param("classId") Long classId, @Param("gradeId") Long gradeId,
                                     @Param("developStartTime")Date developStartTime, @Param("developEndTime")Date developEndTime,
                                             @Param("start") int start, @Param("size") int size,@Param("schoolIdList") List<Long> schoolIdList);

    /**
     * Mirrors getReportTargetList's filters without start and size, so the same pairing rule
     * applies.
     */
    long countReportTargetList(@Param("name") String name, @Param("classId") Long classId, @Param("gradeId") Long gradeId,
                       @Param("developStartTime")Date developStartTime, @Param("developEndTime")Date developEndTime,@Param("schoolIdList") List<Long> schoolIdList);

    List<EvaluationTask> selectByTemplateId(@Param("tid") Integer tid);

    /**
     * Takes one template id alongside separate lists of class ids and template ids, each under its
     * own key.
     */
    List<EvaluationTask> selectByTemplateIdAndNameAndCids(@Param("templateId") Long templateId, @Param("taskName") String taskName, @Param("cidLongList") List<Long> cidLongList,
                                                          @Param("tidLongList") List<Long> tidLongList);

    /**
     * This lookup takes a List, while selectByIds takes a Set, which cannot carry duplicate ids.
     */
    List<EvaluationTask> getTaskListByIds(@Param("ids") List<Long> ids);

    List<EvaluationTask> selectByIds(@Param("taskIds") Set<Long> taskIds);
}
