/*
 * Declares the MyBatis mapper for per-student target rows. It covers Example-based and primary-key
 * CRUD, lookups by evaluation id or task id, a filtered target list for one task and a batch
 * select across task ids.
 */
package org.pritelor.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.pritelor.entity.StudentTarget;
import org.pritelor.example.StudentTargetExample;

public interface StudentTargetMapper {
    long countByExample(StudentTargetExample example);

    int deleteByExample(StudentTargetExample example);

    int deleteByPrimaryKey(Long id);

    int insert(StudentTarget record);

    int insertSelective(StudentTarget record);

    List<StudentTarget> selectByExample(StudentTargetExample example);

    StudentTarget selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") StudentTarget record, @Param("example") StudentTargetExample example);

    int updateByExample(@Param("record") StudentTarget record, @Param("example") StudentTargetExample example);

    int updateByPrimaryKeySelective(StudentTarget record);

    int updateByPrimaryKey(StudentTarget record);

    List<StudentTarget> selectByEvaluationId(@Param("evaluationId") Long evaluationId);

    /**
     * Being void, this delete reports no count of removed rows.
     */
    void deleteByStudentEvaluationId(@Param("evaluationId") Long evaluationId);

    /**
     * Filters one task's targets by domain, target and student names and a level; every argument
     * is boxed, so any may be null, and how a null filter is treated rests with the mapped
     * statement.
     */
    List<StudentTarget> getTaskTargetList(@Param("taskId") Long taskId, @Param("domainName") String domainName,
                       @Param("targetName") String targetName, @Param("studentName") String studentName,@Param("level") Integer level);

    List<StudentTarget> selectListByTaskIds(@Param("taskIds")List<Long> taskIds);


    List<StudentTarget> selectByTaskId(@Param("taskId") Long taskId);
}
