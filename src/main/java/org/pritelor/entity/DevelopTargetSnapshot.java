/*
 * Row holding a template's own copy of one school-platform development target. tid links it to the
 * template and sid to the platform target.
 */
package org.pritelor.entity;

import java.util.Date;

import lombok.Data;

/**
 * 模板下的发展目标快照
 */
@Data
public class DevelopTargetSnapshot {
    private Long id;

    //模板id
    private Integer tid;

    //学校平台的发展目标id
    private Long sid;

    private String targetName;

    private String domainName;

    //选用的教育标准类型
    private String standardType;

    //教育标准 [{type, content}, ...]
    private String standardJson;

    private String advice;

    private Integer sort;

    private Long schoolId;

    private Long createBy;

    private String createName;

    private Date createTime;

    private Date updateTime;

    /**
     * Queries for live snapshots filter on is_delete = 0.
     */
    private Integer isDelete;
}
