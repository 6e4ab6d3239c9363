/*
 * Holds one development target as the school platform returns it, with its education standards
 * kept as a JSON string.
 */
package org.pritelor.dto;

import lombok.Data;

/**
 * 学校平台返回的发展目标详情
 */
@Data
public class BjyDevelopTarget {
    private Long id;

    private String name;

    private Integer sort;

    private String domainName;

    //教育标准 [{type, content}, ...]
    private String standardJson;

    private String advice;
}
