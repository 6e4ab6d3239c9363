/*
 * Holds one school class's data as a serializable object. Lombok generates its accessors, equals,
 * hashCode, toString and both constructors, and the object also carries query inputs such as
 * paging and an id list.
 */
package org.pritelor.dto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Classes implements Serializable {
    /**
     * The all-args constructor takes fields in declaration order, so reordering or inserting
     * fields changes its signature.
     */
    private Long id;

    private Long schoolId;

    private Long gradeId;

    private String classCode;

    private String className;

    private Integer isGradu;

    private Integer isDel;

    private Integer studentCount;

    private Long mainId;

    private Long deputyId;

    private Long nurseId;

    private String mainName;

    private String deputyName;

    private List<WorkerJsonDto> workerJson;

    private String nurseName;

    private Long createBy;

    private PageDto pageDto;
    private Integer sort;


    private String workerStr;

    //按id列表查询班级
    private List<Long> idList;

}
