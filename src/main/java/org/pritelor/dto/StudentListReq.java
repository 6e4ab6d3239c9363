/*
 * Holds student-list query filters: single values, start/end date pairs, id lists and paging, as a
 * Serializable bean.
 */
package org.pritelor.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering or adding fields
 * changes its parameter list for every caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StudentListReq implements Serializable {
    private String name;
    private String mobile;
    private Long nodeId;
    private Long gradeId;
    private Long classId;
    private Integer status;
    private Date joinTimeStart;
    private Date joinTimeEnd;
    private Date leaveTransferTimeStart;
    private Date leaveTransferTimeEnd;
    private Date graduateTimeStart;
    private Date graduateTimeEnd;

    private List<Integer> studentTypes;

    private  List<Long> nodeIds;
    private List<Long> gradeIds;
    private Set<Long> classIds;
    private PageDto pageDto;

}
