/*
 * 替身：登录库的当前用户信息；bizId 为学校id。
 */
package com.kuaike.scrm.common.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors and both constructors.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CurrentUserInfo {
    private Long id;

    private String name;

    private Long bizId;
}
