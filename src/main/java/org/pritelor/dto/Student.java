/*
 * Carries one student's id and name as the school platform returns them.
 */
package org.pritelor.dto;

import lombok.Data;

/**
 * 学校平台返回的学生
 */
@Data
public class Student {
    private Long id;

    private String name;
}
