/*
 * 替身：学校平台服务的 Feign 接口，地址取配置 bjy.url；stubs 中的 AttendanceStubController 实现它。
 */
package com.bjy.service;

import com.bjy.common.ApiResult;
import com.bjy.dto.EvaluationNoticeDto;
import com.bjy.dto.develop.DevelopListReq;
import com.bjy.dto.develop.TargetListReq;

import org.pritelor.dto.Classes;
import org.pritelor.dto.QueryGradeListReq;
import org.pritelor.dto.StudentListReq;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "attendance", url = "${bjy.url}", path = "/bjy")
public interface AttendanceFeignService {

    @PostMapping("/grade/list")
    ApiResult gradeList(@RequestBody QueryGradeListReq req);

    @PostMapping("/class/list")
    ApiResult classList(@RequestBody Classes classes);

    @PostMapping("/student/list")
    ApiResult studentList(@RequestBody StudentListReq req);

    @PostMapping("/develop/target/list")
    ApiResult targetList(@RequestBody TargetListReq req);

    @GetMapping("/develop/target/detail")
    ApiResult detailTarget(@RequestParam("id") Integer id);

    @GetMapping("/student/info")
    ApiResult info(@RequestParam("id") Long id);

    @PostMapping("/evaluation/notice")
    ApiResult notice(@RequestBody EvaluationNoticeDto noticeDto);

    @PostMapping("/develop/act/list")
    ApiResult developList(@RequestBody DevelopListReq req);

    @GetMapping("/node/belong")
    ApiResult beLongNodeId(@RequestParam("userId") Long userId);

    @GetMapping("/node/manage")
    ApiResult manageNodeIds();
}
