/*
 * Pairs numeric error codes with descriptions and offers a static lookup from code to description.
 */
package org.pritelor.format;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * 系统错误码枚举
 *
 */
public enum ExceptionCodeEnum {
    /**
     * 网络错误
     */
    ERROR(-1, "网络错误"),

    /**
     * 成功
     */
    SUCCESS(0, "success"),

    /**
     * 需要登录
     */
    NEED_LOGIN(900, "用户未登录"),

    ERROR_PARAM(10000,"参数错误"),

    EMPTY_PARAM(10001,"参数为空"),

    ERROR_PARAM_LENGTH(10002,"参数长度错误"),

    EMPTY_DATA(20000,"数据不存在"),

    LOGIC_ERROR(30000,"逻辑错误");

    private final Integer code;

    private final String desc;

    private static final Map<Integer, ExceptionCodeEnum> ENUM_CACHE;

    static {
        // Indexes every constant by its code once, when the class loads. Codes must stay distinct,
        // because a repeated code would overwrite the earlier entry.
        ENUM_CACHE = new HashMap<>();
        for (ExceptionCodeEnum exceptionCodeEnum : ExceptionCodeEnum.values()) {
            ENUM_CACHE.put(exceptionCodeEnum.code, exceptionCodeEnum);
        }
    }

    /**
     * Looks up the description for a code; for example, 10001 returns EMPTY_PARAM's text. An
     * unknown or null code throws IllegalArgumentException.
     */
    public static String getDesc(Integer code) {
        return Optional.ofNullable(ENUM_CACHE.get(code))
                .map(ExceptionCodeEnum::getDesc)
                .orElseThrow(() -> new IllegalArgumentException("invalid exception code!"));
    }

    ExceptionCodeEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

}
