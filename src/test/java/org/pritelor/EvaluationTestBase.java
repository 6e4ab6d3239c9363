/*
 * Base class for the integration tests. It starts the full application on port 18080 against the
 * evaluation_test database, which is created if absent. A cron value of "-" disables the scheduled
 * trigger, and five evaluation tables are emptied before each test. Helpers send HTTP calls
 * through MockMvc and parse the JSON replies, while others read ids straight from the tables with
 * JdbcTemplate. newTemplate, newTasks, begunTask and score are meant to be called in that order to
 * reach a scored task.
 */
package org.pritelor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 测试基类：真实上下文、MariaDB 上的测试库 evaluation_test，学校平台替身经 Feign 走 HTTP，定时任务不自动触发
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=18080",
        "spring.datasource.url=jdbc:mysql://localhost:3306/evaluation_test?createDatabaseIfNotExist=true&useUnicode=true&characterEncoding=utf8",
        "job.task.cron=-"})
@AutoConfigureMockMvc
public abstract class EvaluationTestBase {

    // Two targets with sid 1 and 2; snapshotId and score depend on those numbers. Their
    // standardJson starts as "[]" and is replaced with the platform's standards when a task
    // begins, as TaskTest checks.
    protected static final String TARGETS = "[{\"sid\":1,\"targetName\":\"喜欢参加体育活动\",\"domainName\":\"健康\",\"standardType\":\"1\",\"standardJson\":\"[]\"},"
            + "{\"sid\":2,\"targetName\":\"愿意与人交谈\",\"domainName\":\"语言\",\"standardType\":\"2\",\"standardJson\":\"[]\"}]";

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;

    // A plain ObjectMapper used only to parse replies into trees. It is independent of the
    // application's own mapper settings.
    protected final ObjectMapper mapper = new ObjectMapper();

    @BeforeEach
    void cleanTables() {
        // TRUNCATE also resets auto-increment counters, so every test starts from empty tables
        // with fresh ids.
        for (String table : new String[]{"evaluation_template", "develop_target_snapshot", "evaluation_task", "student_evaluation", "student_target"}) {
            jdbc.execute("TRUNCATE TABLE " + table);
        }
    }

    protected JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        // UTF-8 is passed so that Chinese text in replies decodes correctly when the response
        // names no charset.
        return mapper.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    protected JsonNode call(MockHttpServletRequestBuilder request, String body) throws Exception {
        return call(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    protected int newTemplate(String name) throws Exception {
        // The new template id is read from the data field of the reply.
        return call(post("/template"), "{\"name\":\"" + name + "\",\"targets\":" + TARGETS + "}").get("data").asInt();
    }

    /** 为模板在小班（年级 1）的各班级建任务，按班级顺序返回任务 id */
    protected long[] newTasks(int templateId, String start, String end, long... classIds) throws Exception {
        // For classIds 1, 2 this builds "1":"班1","2":"班2". That is why TaskTest sees the class
        // names 班1 and 班2 rather than the platform's names.
        StringBuilder classes = new StringBuilder();
        for (long cid : classIds) {
            classes.append(classes.length() == 0 ? "" : ",").append("\"").append(cid).append("\":\"班").append(cid).append("\"");
        }
        // Every task gets the same name and development period; only the start and end times
        // differ between calls.
        call(post("/task"), "{\"name\":\"期末评价\",\"templateId\":" + templateId + ",\"gradeId\":1,\"classId_className\":{" + classes
                + "},\"startTime\":\"" + start + "\",\"endTime\":\"" + end
                + "\",\"developStartTime\":\"2026-09-01T00:00:00\",\"developEndTime\":\"2027-01-31T00:00:00\"}");
        // Each id is read back as the highest task id for that template and class, which is the
        // row just inserted. The result keeps the order of classIds.
        return Arrays.stream(classIds).map(cid -> jdbc.queryForObject(
                "SELECT MAX(id) FROM evaluation_task WHERE template_id = ? AND class_id = ?", Long.class, templateId, cid)).toArray();
    }

    /** 一个已开始的任务（小一班：学生 101、102、103），返回任务 id */
    protected long begunTask(int templateId) throws Exception {
        // The start time lies in 2030, so the task is begun explicitly. Beginning it creates
        // evaluations for class 1's three students.
        long id = newTasks(templateId, "2030-01-01T00:00:00", "2030-02-01T00:00:00", 1)[0];
        call(patch("/task/begin/" + id));
        return id;
    }

    protected long evaluationId(long taskId, long studentId) {
        // queryForObject throws EmptyResultDataAccessException unless the task has begun and the
        // student is in its class.
        return jdbc.queryForObject("SELECT id FROM student_evaluation WHERE task_id = ? AND student_id = ?", Long.class, taskId, studentId);
    }

    protected long snapshotId(int templateId, long sid) {
        // Only the template's live copy of the target matches, because of is_delete = 0.
        return jdbc.queryForObject("SELECT id FROM develop_target_snapshot WHERE tid = ? AND sid = ? AND is_delete = 0", Long.class, templateId, sid);
    }

    /** 老师给学生评价打分：levels 依次对应模板的 sid 1、2 */
    protected JsonNode score(int templateId, long evaluationId, int... levels) throws Exception {
        StringBuilder targets = new StringBuilder();
        for (int i = 0; i < levels.length; i++) {
            // levels[i] goes to the snapshot with sid i + 1. So score(tid, e, 3, 2) rates sid 1 at
            // level 3 and sid 2 at level 2, and passing fewer levels leaves later targets
            // unscored.
            targets.append(i == 0 ? "" : ",").append("{\"targetId\":").append(snapshotId(templateId, i + 1)).append(",\"level\":").append(levels[i]).append("}");
        }
        // Every call sends the same written evaluation text with the scores.
        return call(post("/wx/evaluation/target"), "{\"id\":" + evaluationId + ",\"evaluation\":\"评语\",\"studentTargets\":[" + targets + "]}");
    }

    /** 列表中各项自身的 id（不含嵌套） */
    protected List<Long> ids(JsonNode list) {
        List<Long> ids = new ArrayList<>();
        // Nested evaluations and targets are not read, only each item's top-level id.
        list.forEach(item -> ids.add(item.get("id").asLong()));
        return ids;
    }

    protected JsonNode get(String url) throws Exception {
        // The builder is fully qualified because this method's own name, get, hides the static
        // import.
        return call(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get(url));
    }
}
