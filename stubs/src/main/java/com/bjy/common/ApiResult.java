/*
 * 替身：学校平台服务的返回包装（code 0 为成功），原服务在此无法获得。
 */
package com.bjy.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResult {
    private Integer code;

    private String msg;

    private Object data;

    public static ApiResult success(Object data) {
        return new ApiResult(0, "success", data);
    }
}
