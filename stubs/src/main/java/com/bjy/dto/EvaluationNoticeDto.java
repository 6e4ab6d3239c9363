/*
 * 替身：学校平台服务的评价分享通知请求。
 */
package com.bjy.dto;

import lombok.Data;

@Data
public class EvaluationNoticeDto {
    private Integer studentId;

    private Integer evaluationId;
}
