/*
 * 替身：学校平台服务的一个小型可用实现，数据取自 bjy-data.json（年级、班级、学生、发展目标、成长活动）。
 * 由 META-INF/spring.factories 注册，与应用同一进程提供 /bjy 接口，项目代码仍经 Feign 通过 HTTP 调用。
 */
package com.bjy.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bjy.common.ApiResult;
import com.bjy.dto.EvaluationNoticeDto;
import com.bjy.dto.develop.DevelopListReq;
import com.bjy.dto.develop.TargetListReq;
import com.bjy.service.AttendanceFeignService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.pritelor.dto.Classes;
import org.pritelor.dto.QueryGradeListReq;
import org.pritelor.dto.StudentListReq;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/bjy")
public class AttendanceStubController implements AttendanceFeignService {

    private final JSONObject data;

    public AttendanceStubController() throws IOException {
        try (InputStream in = new ClassPathResource("bjy-data.json").getInputStream()) {
            data = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
        }
    }

    private Stream<JSONObject> rows(String key) {
        return data.getJSONArray(key).toJavaList(JSONObject.class).stream();
    }

    //条件为空时不过滤
    private static boolean matches(Object wanted, Object actual) {
        return wanted == null || Objects.equals(wanted.toString(), String.valueOf(actual));
    }

    private static boolean in(Collection<?> wanted, Object actual) {
        return wanted == null || wanted.isEmpty() || wanted.stream().anyMatch(w -> matches(w, actual));
    }

    private JSONObject find(String key, Object id) {
        return id == null ? null : rows(key).filter(row -> matches(id, row.get("id"))).findFirst().orElse(null);
    }

    private static ApiResult notFound(String msg) {
        return new ApiResult(404, msg, null);
    }

    @Override
    public ApiResult gradeList(QueryGradeListReq req) {
        return ApiResult.success(data.getJSONArray("grades"));
    }

    @Override
    public ApiResult classList(Classes classes) {
        return ApiResult.success(rows("classes")
                .filter(c -> matches(classes.getGradeId(), c.get("gradeId")) && in(classes.getIdList(), c.get("id")))
                .collect(Collectors.toList()));
    }

    @Override
    public ApiResult studentList(StudentListReq req) {
        return ApiResult.success(rows("students")
                .filter(s -> matches(req.getGradeId(), s.get("gradeId")) && matches(req.getClassId(), s.get("classId")))
                .collect(Collectors.toList()));
    }

    @Override
    public ApiResult targetList(TargetListReq req) {
        return ApiResult.success(data.getJSONArray("targets"));
    }

    @Override
    public ApiResult detailTarget(Integer id) {
        JSONObject target = find("targets", id);
        return target == null ? notFound("发展目标不存在") : ApiResult.success(target);
    }

    @Override
    public ApiResult info(Long id) {
        JSONObject student = find("students", id);
        if (student == null) {
            return notFound("学生不存在");
        }
        JSONObject classes = find("classes", student.get("classId"));
        JSONObject info = new JSONObject();
        info.put("gender", student.get("gender"));
        info.put("birthday", student.get("birthday"));
        info.put("familyInfo", student.get("familyInfo"));
        info.put("className", classes.get("className"));
        info.put("mainTeacher", classes.get("mainName"));
        info.put("secondTeacher", classes.get("deputyName"));
        return ApiResult.success(info);
    }

    @Override
    public ApiResult notice(EvaluationNoticeDto noticeDto) {
        return find("students", noticeDto.getStudentId()) == null ? notFound("学生不存在") : ApiResult.success(null);
    }

    @Override
    public ApiResult developList(DevelopListReq req) {
        List<JSONObject> acts = rows("activities")
                .filter(a -> matches(req.getStudentId(), a.get("studentId")) && matches(req.getDomainName(), a.get("domainName"))
                        && in(req.getTargetIdList(), a.get("targetId")) && in(req.getLevelList(), a.get("level")))
                .collect(Collectors.toList());
        return ApiResult.success(acts);
    }

    @Override
    public ApiResult beLongNodeId(Long userId) {
        return ApiResult.success(data.getLong("nodeId"));
    }

    @Override
    public ApiResult manageNodeIds() {
        return ApiResult.success(data.getJSONArray("manageNodeIds"));
    }
}
