/*
 * Row of a school's evaluation template. targets carries its development target snapshots in
 * requests and responses but is not stored with the row.
 */
package org.pritelor.entity;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 评价模板
 */
@Data
public class EvaluationTemplate {
    private Integer id;

    private String name;

    private Long schoolId;

    private Long createBy;

    private String createName;

    private Date createTime;

    private Date updateTime;

    //is_delete 0-未删除 1-已删除
    private Integer isDelete;

    //模板的发展目标快照，不入库
    private List<DevelopTargetSnapshot> targets;
}
