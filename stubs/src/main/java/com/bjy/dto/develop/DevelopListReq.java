/*
 * 替身：学校平台服务的成长活动查询请求。
 */
package com.bjy.dto.develop;

import java.util.List;

import lombok.Data;

@Data
public class DevelopListReq {
    private Long studentId;

    private String domainName;

    private List<Integer> levelList;

    private List<Integer> targetIdList;
}
