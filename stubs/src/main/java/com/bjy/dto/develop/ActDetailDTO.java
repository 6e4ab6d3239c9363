/*
 * 替身：学校平台服务返回的成长活动。
 */
package com.bjy.dto.develop;

import lombok.Data;

@Data
public class ActDetailDTO {
    private Long id;

    private Long studentId;

    private String domainName;

    //发展目标id（sid）
    private Integer targetId;

    private Integer level;

    private String title;
}
