/*
 * A request object carrying only paging settings, with Lombok-generated accessors, equals and
 * toString.
 */
package org.pritelor.dto;

import lombok.Data;

@Data
public class QueryGradeListReq {

    // 分页
    private PageDto pageDto;
}
