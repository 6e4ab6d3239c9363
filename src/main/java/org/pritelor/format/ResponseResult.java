/*
 * Wraps every response body with a code and a message. The success variants take both from
 * ExceptionCodeEnum.SUCCESS, which the tests read as code 0. The error variants take the code from
 * ERROR or from a given enum, and leave data null.
 */
package org.pritelor.format;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统统一返回包装类
 */
@Data
@NoArgsConstructor
public class ResponseResult<T> {

    private Integer code;

    private String msg;

    private T data;

    public ResponseResult(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public ResponseResult(T data) {
        this(ExceptionCodeEnum.SUCCESS.getCode(), ExceptionCodeEnum.SUCCESS.getDesc(), data);
    }

    /**
     * A success with no body: data stays null.
     */
    public static <T> ResponseResult<T> success() {
        return new ResponseResult<>(null);
    }

    public static <T> ResponseResult<T> success(T data) {
        return new ResponseResult<>(data);
    }

    public static <T> ResponseResult<T> error(String msg) {
        return new ResponseResult<>(ExceptionCodeEnum.ERROR.getCode(), msg, null);
    }

    public static <T> ResponseResult<T> error(ExceptionCodeEnum codeEnum) {
        return new ResponseResult<>(codeEnum.getCode(), codeEnum.getDesc(), null);
    }

    /**
     * Keeps the enum's code but puts msg in place of its description.
     */
    public static <T> ResponseResult<T> error(ExceptionCodeEnum codeEnum, String msg) {
        return new ResponseResult<>(codeEnum.getCode(), msg, null);
    }
}
