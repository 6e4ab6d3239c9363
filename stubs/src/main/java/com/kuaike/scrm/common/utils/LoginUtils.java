/*
 * 替身：登录库，始终返回同一个已登录用户（学校id 1）。
 */
package com.kuaike.scrm.common.utils;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

/**
 * Each call builds a new user object with fixed values.
 */
public class LoginUtils {

    public static CurrentUserInfo getCurrentUser() {
        return new CurrentUserInfo(1L, "管理员", 1L);
    }
}
