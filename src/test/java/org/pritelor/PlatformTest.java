/*
 * Calls the grade, class, student and target list endpoints, which reach the school platform
 * through Feign, and checks the names they return and their order. It also runs the scheduled job
 * once on empty tables and expects no error and no tasks created.
 */
package org.pritelor;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.pritelor.schedul.TaskSchedul;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

/**
 * 经 Feign 调用学校平台替身的列表接口，以及空库上的定时任务
 */
class PlatformTest extends EvaluationTestBase {

    @Autowired
    TaskSchedul taskSchedul;

    @Test
    void gradeListAnswersTheGrades() throws Exception {
        JsonNode result = get("/task/grade/list");
        // Success is code 0 in the response wrapper.
        assertThat(result.get("code").asInt()).isZero();
        assertThat(result.get("data").findValuesAsText("gradeName")).containsExactly("小班", "中班");
    }

    @Test
    void classListKeepsToTheGrade() throws Exception {
        // Grade 1 has two classes and grade 2 has one; containsExactly also checks the order of
        // the reply.
        assertThat(get("/task/class/list?gid=1").get("data").findValuesAsText("className")).containsExactly("小一班", "小二班");
        assertThat(get("/task/class/list?gid=2").get("data").findValuesAsText("className")).containsExactly("中一班");
    }

    @Test
    void studentListKeepsToTheClass() throws Exception {
        assertThat(get("/task/student/list?gid=1&cid=1").get("data").findValuesAsText("name")).containsExactly("张小明", "李小红", "陈小军");
        assertThat(get("/task/student/list?gid=1&cid=2").get("data").findValuesAsText("name")).containsExactly("王小丽", "刘小强");
    }

    @Test
    void targetListAnswersTheTargets() throws Exception {
        JsonNode data = get("/template/target/list").get("data");
        assertThat(data.findValuesAsText("name")).containsExactly("喜欢参加体育活动", "愿意与人交谈", "感知数量关系");
        // standardJson comes back as a JSON string, so the check searches its text for a type
        // field.
        assertThat(data.get(0).get("standardJson").asText()).contains("\"type\":\"1\"");
    }

    @Test
    void schedulerRunsOnAnEmptyDatabase() {
        // The job is called directly because the cron trigger is disabled in the test properties.
        assertThatCode(() -> taskSchedul.startTask()).doesNotThrowAnyException();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM evaluation_task", Long.class)).isZero();
    }
}
