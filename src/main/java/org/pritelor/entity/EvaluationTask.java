/*
 * Row of one evaluation task for a single class of a grade, built from a template. taskStatus and
 * checkProgress hold its run and review states, and the upload and check fields record who last
 * submitted or reviewed it and when. Fields after the marker are not stored: a create request
 * sends classId_className, and one task is made per entry, while responses fill in names and
 * student evaluations.
 */
package org.pritelor.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import lombok.Data;

/**
 * 评价任务，每个班级一个
 */
@Data
public class EvaluationTask {
    private Long id;

    private String name;

    private Integer templateId;

    private Long gradeId;

    private Long classId;

    private String className;

    //任务状态 1-未开始 2-进行中 3-已结束 4-已暂停
    private Integer taskStatus;

    //审核状态 1-未审核 2-待审核 3-审核未通过 4-审核通过
    private Integer checkProgress;

    private Date startTime;

    private Date endTime;

    private Date developStartTime;

    private Date developEndTime;

    private Long schoolId;

    private Long createBy;

    private String createName;

    private Date createTime;

    private Date updateTime;

    private Long uploadBy;

    private String uploadName;

    private Date uploadTime;

    private Long checkBy;

    private String checkName;

    private Date checkTime;

    private Integer isDelete;

    //以下不入库
    //新建任务时选中的班级 班级id-班级名称
    private HashMap<Long, String> classId_className;

    /**
     * List and detail responses fill this with the task's student evaluations.
     */
    private List<StudentEvaluation> studentEvaluations;

    private String gradeName;

    private String templateName;
}
