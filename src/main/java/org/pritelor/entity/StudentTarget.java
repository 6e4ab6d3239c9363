/*
 * Row for the level that one student evaluation reaches on one development target snapshot. The
 * unstored fields after the marker carry the student and target texts for listings.
 */
package org.pritelor.entity;

import java.util.Date;

import lombok.Data;

/**
 * 学生评价下每个发展目标的评分
 */
@Data
public class StudentTarget {
    private Long id;

    private Long taskId;

    /**
     * Points to StudentEvaluation.id.
     */
    private Long evaluationId;

    //发展目标快照id
    private Long targetId;

    //1-初步达到 2-较好达到 3-很好达到
    private Integer level;

    private Long schoolId;

    private Long createBy;

    private String createName;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;

    //以下不入库
    private String studentName;

    private String domainName;

    private String targetName;

    private String standardJson;

    private String standardType;

    private String advice;
}
