/*
 * Declares the MyBatis mapper for student evaluation rows. It covers Example-based and primary-key
 * CRUD, with WithBLOBs select and update variants beside the plain ones. Custom lookups select by
 * task id, by student id or by an id set, and one counts across several task ids. selectByTid and
 * selectNotEmptyByTid take the same key and differ only in the statement they run.
 */
package org.pritelor.mapper;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.pritelor.entity.StudentEvaluation;
import org.pritelor.example.StudentEvaluationExample;

public interface StudentEvaluationMapper {
    long countByExample(StudentEvaluationExample example);

    int deleteByExample(StudentEvaluationExample example);

    int deleteByPrimaryKey(Long id);

    int insert(StudentEvaluation record);

    int insertSelective(StudentEvaluation record);

    List<StudentEvaluation> selectByExampleWithBLOBs(StudentEvaluationExample example);

    List<StudentEvaluation> selectByExample(StudentEvaluationExample example);

    StudentEvaluation selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") StudentEvaluation record, @Param("example") StudentEvaluationExample example);

    int updateByExampleWithBLOBs(@Param("record") StudentEvaluation record, @Param("example") StudentEvaluationExample example);

    int updateByExample(@Param("record") StudentEvaluation record, @Param("example") StudentEvaluationExample example);

    int updateByPrimaryKeySelective(StudentEvaluation record);

    int updateByPrimaryKeyWithBLOBs(StudentEvaluation record);

    int updateByPrimaryKey(StudentEvaluation record);

    List<StudentEvaluation> selectByTid(@Param("tid")Long tid);

    List<StudentEvaluation> selectByStudentId(@Param("studentId")Long studentId);

    /**
     * The count comes back as a boxed Long, unlike countByExample's primitive long, so unboxing it
     * assumes the statement yields a row.
     */
    Long selectStudentCount(@Param("taskIds")List<Long> taskIds);

    /**
     * The ids are bound under evaluationIds; as a Set they hold no duplicates.
     */
    List<StudentEvaluation> selectByIds(@Param("evaluationIds")Set<Long> evaluationIds);

    List<StudentEvaluation> selectNotEmptyByTid(@Param("tid")Long tid);
}
