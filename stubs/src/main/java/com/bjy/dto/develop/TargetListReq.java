/*
 * 替身：学校平台服务的发展目标列表请求。
 */
package com.bjy.dto.develop;

import lombok.Data;

import org.pritelor.dto.PageDto;

@Data
public class TargetListReq {
    // 分页
    private PageDto pageDto;
}
