/*
 * 替身：学校平台服务返回的学生简要信息。
 */
package com.bjy.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class StudentSimpleDto {
    private Integer gender;

    private Date birthday;

    private String className;

    private String mainTeacher;

    private String secondTeacher;

    //家庭成员
    private List<Object> familyInfo;
}
