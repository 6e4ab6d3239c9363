/*
 * Checks the /wx endpoints for task lists, scoring, review, status changes, upload, sharing, views
 * and growth activities. It calls each endpoint and reads the student_evaluation, student_target
 * and evaluation_task rows back with jdbc. Most tests build a template with newTemplate, take a
 * begun task of it, and pick one student's evaluation from that task through evaluationId. They
 * then push it through scoring or status changes. The two private helpers reduce the stored state
 * to a short string or list, so each assertion checks it in one line.
 */
package org.pritelor;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * 老师与家长的 /wx 接口
 */
class WxTest extends EvaluationTestBase {

    private String evaluation(long id) {
        // Joins both status columns with evaluation_status first, giving strings such as "2/1", so
        // one equality checks both.
        return jdbc.queryForObject("SELECT CONCAT(evaluation_status, '/', check_status) FROM student_evaluation WHERE id = ?", String.class, id);
    }

    private java.util.List<Integer> levels(long evaluationId) {
        // Counts only rows with is_delete 0, in insert order, so the list reflects live scores
        // after a replace or a clear.
        return jdbc.queryForList("SELECT level FROM student_target WHERE evaluation_id = ? AND is_delete = 0 ORDER BY id", Integer.class, evaluationId);
    }

    @Test
    void taskListFiltersOnEitherState() throws Exception {
        int tid = newTemplate("小班评价");
        long begun = begunTask(tid);
        long created = newTasks(tid, "2030-01-01T00:00:00", "2030-02-01T00:00:00", 2)[0];
        // The two query parameters filter together. taskStatus 2 with checkStatus 1 yields only
        // the begun task, which carries its three student evaluations, while checkStatus 1 alone
        // yields both tasks, begun first.
        JsonNode tasks = get("/wx/task/list?taskStatus=2&checkStatus=1").get("data");
        assertThat(ids(tasks)).containsExactly(begun);
        assertThat(tasks.get(0).get("studentEvaluations")).hasSize(3);
        assertThat(ids(get("/wx/task/list?checkStatus=1").get("data"))).containsExactly(begun, created);
        // Under taskStatus 1, the first task returned has an empty studentEvaluations list. No
        // task matches checkStatus 2 before an upload.
        assertThat(get("/wx/task/list?taskStatus=1").get("data").get(0).get("studentEvaluations")).isEmpty();
        assertThat(get("/wx/task/list?checkStatus=2").get("data")).isEmpty();
    }

    @Test
    void setEvaluationStoresScoresOnce() throws Exception {
        int tid = newTemplate("小班评价");
        long id = evaluationId(begunTask(tid), 101);
        // Scoring with levels 3 and 1 is expected to set the statuses to 2/1 and store both levels
        // in that order.
        assertThat(score(tid, id, 3, 1).get("code").asInt()).isZero();
        assertThat(evaluation(id)).isEqualTo("2/1");
        assertThat(levels(id)).containsExactly(3, 1);
        // A second scoring of the same evaluation answers 20000 and leaves 3 and 1 in place, so
        // scores are stored only once.
        assertThat(score(tid, id, 2, 2).get("code").asInt()).isEqualTo(20000);
        assertThat(levels(id)).containsExactly(3, 1);
    }

    @Test
    void setEvaluationRefusesForeignTargetsEmptyTargetsAndTasksNotOpen() throws Exception {
        int tid = newTemplate("小班评价");
        int otherTemplate = newTemplate("其他模板");
        long task = begunTask(tid);
        long id = evaluationId(task, 101);
        // Scoring with the other template's targets answers 20000, and an empty studentTargets
        // array answers 10001.
        assertThat(score(otherTemplate, id, 3).get("code").asInt()).isEqualTo(20000);
        assertThat(call(post("/wx/evaluation/target"), "{\"id\":" + id + ",\"studentTargets\":[]}").get("code").asInt()).isEqualTo(10001);
        // Pausing the task makes scoring answer 30000. After a restart, check_progress 2 still
        // gives 30000 while check_progress 3 lets scoring through.
        call(patch("/task/pause/" + task));
        assertThat(score(tid, id, 3).get("code").asInt()).isEqualTo(30000);
        call(patch("/task/start/" + task));
        jdbc.update("UPDATE evaluation_task SET check_progress = 2 WHERE id = ?", task);
        assertThat(score(tid, id, 3).get("code").asInt()).isEqualTo(30000);
        jdbc.update("UPDATE evaluation_task SET check_progress = 3 WHERE id = ?", task);
        assertThat(score(tid, id, 3).get("code").asInt()).isZero();
    }

    @Test
    void updateEvaluationReplacesScoresForReview() throws Exception {
        int tid = newTemplate("小班评价");
        long id = evaluationId(begunTask(tid), 101);
        score(tid, id, 3, 1);
        // The put replaces the two earlier levels with the single level given and moves the
        // statuses from 2/1 to 2/5. An empty studentTargets answers 10001 here as well.
        JsonNode result = call(put("/wx/evaluation/target"), "{\"id\":" + id + ",\"evaluation\":\"改过\",\"studentTargets\":[{\"targetId\":" + snapshotId(tid, 2) + ",\"level\":2}]}");
        assertThat(result.get("code").asInt()).isZero();
        assertThat(evaluation(id)).isEqualTo("2/5");
        assertThat(levels(id)).containsExactly(2);
        assertThat(call(put("/wx/evaluation/target"), "{\"id\":" + id + ",\"studentTargets\":[]}").get("code").asInt()).isEqualTo(10001);
    }

    @Test
    void evaluationStatusSkipsAndRestoresOnly() throws Exception {
        int tid = newTemplate("小班评价");
        long id = evaluationId(begunTask(tid), 101);
        score(tid, id, 3, 1);
        // Status 3 sets evaluation_status to 3 and clears the levels. Status 2 is then refused
        // with 20000, and status 1 brings the statuses back to 1/1.
        assertThat(call(post("/wx/evaluation/target/" + id + "?status=3")).get("code").asInt()).isZero();
        assertThat(evaluation(id)).isEqualTo("3/1");
        assertThat(levels(id)).isEmpty();
        assertThat(call(post("/wx/evaluation/target/" + id + "?status=2")).get("code").asInt()).isEqualTo(20000);
        assertThat(call(post("/wx/evaluation/target/" + id + "?status=1")).get("code").asInt()).isZero();
        assertThat(evaluation(id)).isEqualTo("1/1");
    }

    @Test
    void detailJoinsStudentTaskAndTargetFacts() throws Exception {
        int tid = newTemplate("小班评价");
        long id = evaluationId(begunTask(tid), 101);
        score(tid, id, 3, 1);
        JsonNode detail = get("/wx/evaluation/detail/" + id).get("data");
        // The detail merges student facts, class and teacher names, and a task date with the
        // target snapshot fields. The expected values are those the test setup holds for student
        // 101.
        assertThat(detail.get("gender").asInt()).isEqualTo(1);
        assertThat(detail.get("birthday").asText()).startsWith("2022-03-05");
        assertThat(detail.get("className").asText()).isEqualTo("小一班");
        assertThat(detail.get("mainTeacher").asText() + detail.get("secondTeacher").asText()).isEqualTo("王老师李老师");
        assertThat(detail.get("developEndTime").asText()).startsWith("2027-01-31");
        JsonNode target = detail.get("studentTargets").get(1);
        assertThat(target.get("targetName").asText()).isEqualTo("愿意与人交谈");
        assertThat(target.get("domainName").asText()).isEqualTo("语言");
        assertThat(target.get("standardJson").asText()).contains("愿意在集体面前讲话");
        assertThat(target.get("advice").asText()).isEqualTo("多与孩子交流");
        // Clearing one snapshot's advice must not drop that target from the detail, so both
        // targets still appear in order.
        jdbc.update("UPDATE develop_target_snapshot SET advice = NULL WHERE id = ?", snapshotId(tid, 1));
        assertThat(get("/wx/evaluation/detail/" + id).get("data").get("studentTargets").findValuesAsText("targetName")).containsExactly("喜欢参加体育活动", "愿意与人交谈");
        assertThat(get("/wx/evaluation/detail/999").get("code").asInt()).isEqualTo(20000);
    }

    @Test
    void uploadWaitsForEveryEvaluationAndAnOpenTask() throws Exception {
        int tid = newTemplate("小班评价");
        long task = begunTask(tid);
        long created = newTasks(tid, "2030-01-01T00:00:00", "2030-02-01T00:00:00", 2)[0];
        // The begun task has three evaluations. Two are scored here, and the third stays open, so
        // the first upload answers 30000.
        score(tid, evaluationId(task, 101), 3, 1);
        score(tid, evaluationId(task, 102), 2, 2);
        assertThat(call(put("/wx/check/upload/" + task)).get("code").asInt()).isEqualTo(30000);
        // Giving student 103's evaluation status 3 is what lets the begun task upload. The task
        // from newTasks is still refused with 30000.
        call(post("/wx/evaluation/target/" + evaluationId(task, 103) + "?status=3"));
        assertThat(call(put("/wx/check/upload/" + created)).get("code").asInt()).isEqualTo(30000);
        assertThat(call(put("/wx/check/upload/" + task)).get("code").asInt()).isZero();
        // A successful upload sets check_progress to 2 and every check_status of the task to 2.
        // Uploading again is then refused.
        assertThat(jdbc.queryForObject("SELECT check_progress FROM evaluation_task WHERE id = ?", Integer.class, task)).isEqualTo(2);
        assertThat(jdbc.queryForList("SELECT check_status FROM student_evaluation WHERE task_id = ?", Integer.class, task)).containsOnly(2);
        assertThat(call(put("/wx/check/upload/" + task)).get("code").asInt()).isEqualTo(30000);
    }

    @Test
    void shareNoticesAndGrowsShareFiguresByFamilySize() throws Exception {
        int tid = newTemplate("小班评价");
        long task = begunTask(tid);
        long a = evaluationId(task, 101), c = evaluationId(task, 103);
        assertThat(call(post("/wx/share"), "{\"studentId\":101,\"evaluationId\":" + a + "}").get("code").asInt()).isZero();
        JsonNode list = call(post("/wx/share/list"), "[{\"studentId\":101,\"evaluationId\":" + a + "},{\"studentId\":103,\"evaluationId\":" + c + "}]");
        assertThat(list.get("code").asInt()).isZero();
        // Student 101 is shared twice (once alone, once in the list) and student 103 once. The
        // expected 4/2 and 3/3 fit share_num growing by a family size of 2 or 3 on each share,
        // with share_person_num holding that size.
        assertThat(jdbc.queryForList("SELECT CONCAT(share_num, '/', share_person_num) FROM student_evaluation WHERE id IN (?, ?) ORDER BY id", String.class, a, c))
                .containsExactly("4/2", "3/3");
        // A list naming unknown student 999 answers -1.
        assertThat(call(post("/wx/share/list"), "[{\"studentId\":999,\"evaluationId\":" + a + "}]").get("code").asInt()).isEqualTo(-1);
    }

    @Test
    void messageCountsAView() throws Exception {
        long id = evaluationId(begunTask(newTemplate("小班评价")), 101);
        // Two posts are expected to raise view_num to 2, one per call.
        call(post("/wx/message?evaluationId=" + id));
        assertThat(call(post("/wx/message?evaluationId=" + id)).get("code").asInt()).isZero();
        assertThat(jdbc.queryForObject("SELECT view_num FROM student_evaluation WHERE id = ?", Integer.class, id)).isEqualTo(2);
    }

    @Test
    void developListAsksActivitiesForTheSnapshotsSids() throws Exception {
        int tid = newTemplate("小班评价");
        // The body is a format string whose %s takes the level list, so the same two snapshot ids
        // can be asked with different levels.
        String body = "{\"studentId\":101,\"domainName\":\"健康\",\"levelList\":[%s],\"targetIdList\":[" + snapshotId(tid, 1) + "," + snapshotId(tid, 2) + "]}";
        // Levels 1 and 2 return both activities, and level 2 alone returns only one.
        assertThat(call(post("/wx/develop/list"), String.format(body, "1,2")).get("data").findValuesAsText("title")).containsExactly("晨间跑步", "拍球比赛");
        assertThat(call(post("/wx/develop/list"), String.format(body, "2")).get("data").findValuesAsText("title")).containsExactly("拍球比赛");
        // A body without domainName answers 10001, and unknown snapshot id 999 answers 20000.
        assertThat(call(post("/wx/develop/list"), "{\"studentId\":101,\"targetIdList\":[1]}").get("code").asInt()).isEqualTo(10001);
        assertThat(call(post("/wx/develop/list"), "{\"studentId\":101,\"domainName\":\"健康\",\"targetIdList\":[999]}").get("code").asInt()).isEqualTo(20000);
    }
}
