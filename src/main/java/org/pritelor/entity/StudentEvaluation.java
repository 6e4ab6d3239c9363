/*
 * Row of one student's evaluation within a task. It holds the teacher's written evaluation, the
 * check state with the reviewer's comment, and share and view counters.
 */
package org.pritelor.entity;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 学生评价，任务下每个学生一条
 */
@Data
public class StudentEvaluation {
    private Long id;

    private Long taskId;

    private Long studentId;

    private String studentName;

    //评价状态 1-未评价 2-已评价 3-不评价
    private Integer evaluationStatus;

    //审核状态 1-未审核 2-待审核 3-审核未通过 4-审核通过 5-提交待提审
    private Integer checkStatus;

    private String evaluation;

    //审核意见
    private String comment;

    /**
     * When a task begins, the counters start at 0, as the tests check.
     */
    private Integer shareNum;

    private Integer sharePersonNum;

    private Integer viewNum;

    private Long schoolId;

    private Long createBy;

    private String createName;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;

    //以下不入库
    private List<StudentTarget> studentTargets;

    private Integer gender;

    private Date birthday;

    private String className;

    private String mainTeacher;

    private String secondTeacher;

    private String taskName;

    /**
     * When a student's evaluations are listed, this is copied from the owning task's development
     * period.
     */
    private Date developStartTime;

    private Date developEndTime;
}
