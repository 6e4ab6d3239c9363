/*
 * Drives the /task endpoints, the /check review endpoint and the scheduled job against the real
 * tables, then checks both the replies and the rows. The error codes seen here are 10001 for
 * missing fields and 20000 for a task that is unknown, deleted or not named. 30000 is for a step
 * the current state forbids or for times out of order, and -1 for a failure such as an over-long
 * name or a target the platform does not know. Task status moves through 1 created, 2 running, 3
 * ended and 4 paused.
 */
package org.pritelor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.pritelor.schedul.TaskSchedul;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * /task、/check 接口与定时任务
 */
class TaskTest extends EvaluationTestBase {

    /**
     * Both times lie ahead, so taskSchedul.startTask leaves tasks with these times at status 1,
     * which the last test relies on.
     */
    private static final String FUTURE = "2030-01-01T00:00:00";
    private static final String LATER = "2030-02-01T00:00:00";

    @Autowired
    TaskSchedul taskSchedul;

    /**
     * Reads task_status straight from the table rather than through an endpoint.
     */
    private int status(long taskId) {
        return jdbc.queryForObject("SELECT task_status FROM evaluation_task WHERE id = ?", Integer.class, taskId);
    }

    @Test
    void insertCreatesOneTaskPerClass() throws Exception {
        int tid = newTemplate("小班评价");
        // One request with two classes yields two task rows.
        long[] ids = newTasks(tid, FUTURE, LATER, 1, 2);
        for (long id : ids) {
            Map<String, Object> row = jdbc.queryForMap("SELECT * FROM evaluation_task WHERE id = ?", id);
            // create_name, school_id and both initial states are filled in by the server; the
            // request body sends none of them.
            assertThat(row).containsEntry("task_status", 1).containsEntry("check_progress", 1)
                    .containsEntry("create_name", "管理员").containsEntry("school_id", 1L).containsEntry("name", "期末评价");
        }
        // class_name is the name sent in the request map, not the platform's class name.
        assertThat(jdbc.queryForList("SELECT class_name FROM evaluation_task ORDER BY class_id", String.class)).containsExactly("班1", "班2");
        // A 300-character name for class 2 makes the request fail with -1.
        JsonNode failed = call(post("/task"), "{\"name\":\"期末评价\",\"templateId\":" + tid + ",\"gradeId\":1,\"classId_className\":{\"1\":\"小一班\",\"2\":\"" + "班".repeat(300)
                + "\"},\"startTime\":\"" + FUTURE + "\",\"endTime\":\"" + LATER + "\",\"developStartTime\":\"" + FUTURE + "\",\"developEndTime\":\"" + LATER + "\"}");
        assertThat(failed.get("code").asInt()).isEqualTo(-1);
        // The count stays 2, so class 1's valid task from the failed request was not kept either.
        // The inserts of one request succeed or fail together.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM evaluation_task", Long.class)).isEqualTo(2);
    }

    @Test
    void insertRefusesMissingFieldsAndStartsAfterEnds() throws Exception {
        int tid = newTemplate("小班评价");
        // Without a grade, classes or times, the request is refused with 10001.
        assertThat(call(post("/task"), "{\"name\":\"期末评价\",\"templateId\":" + tid + "}").get("code").asInt()).isEqualTo(10001);
        String body = "{\"name\":\"期末评价\",\"templateId\":" + tid + ",\"gradeId\":1,\"classId_className\":{\"1\":\"小一班\"},";
        // A startTime after endTime gives 30000.
        assertThat(call(post("/task"), body + "\"startTime\":\"" + LATER + "\",\"endTime\":\"" + FUTURE
                + "\",\"developStartTime\":\"" + FUTURE + "\",\"developEndTime\":\"" + LATER + "\"}").get("code").asInt()).isEqualTo(30000);
        // A developStartTime after developEndTime is refused the same way.
        assertThat(call(post("/task"), body + "\"startTime\":\"" + FUTURE + "\",\"endTime\":\"" + LATER
                + "\",\"developStartTime\":\"" + LATER + "\",\"developEndTime\":\"" + FUTURE + "\"}").get("code").asInt()).isEqualTo(30000);
        // None of the refused requests leaves a row.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM evaluation_task", Long.class)).isZero();
    }

    @Test
    void listFiltersPagesAndFillsNamesAndEvaluations() throws Exception {
        int small = newTemplate("小班评价");
        int other = newTemplate("其他模板");
        long begun = begunTask(small);
        newTasks(small, FUTURE, LATER, 2);
        newTasks(other, FUTURE, LATER, 1);
        // A task inserted straight into the table for school 2 must not appear in school 1's
        // lists.
        jdbc.update("INSERT INTO evaluation_task (name, template_id, grade_id, class_id, task_status, check_progress, school_id) VALUES ('期末评价', ?, 1, 1, 2, 1, 2)", small);
        // templateName matches part of the template name. The two school-1 tasks of 小班评价 match;
        // the other template's task and the school-2 row do not.
        JsonNode page = call(post("/task/list?page=1&size=2"), "{\"templateName\":\"小班\"}").get("data");
        assertThat(page.get("total").asLong()).isEqualTo(2);
        assertThat(page.get("records")).hasSize(2);
        assertThat(page.get("records").findValuesAsText("templateName")).containsOnly("小班评价");
        assertThat(page.get("records").findValuesAsText("gradeName")).containsOnly("小班");
        // classId, taskStatus and a partial name combine. Only the begun class-1 task is at status
        // 2 in school 1.
        JsonNode filtered = call(post("/task/list"), "{\"classId\":1,\"taskStatus\":2,\"name\":\"期末\"}").get("data");
        assertThat(filtered.get("total").asLong()).isEqualTo(1);
        assertThat(filtered.get("records").get(0).get("id").asLong()).isEqualTo(begun);
        // The matching task comes back with its three student evaluations filled in.
        assertThat(filtered.get("records").get(0).get("studentEvaluations")).hasSize(3);
        // Unfiltered, school 1 has three tasks, so page 2 of size 2 holds one.
        assertThat(call(post("/task/list?page=2&size=2"), "{}").get("data").get("records")).hasSize(1);
        // No task starts in 2031, so this startTime filter finds none.
        assertThat(call(post("/task/list"), "{\"startTime\":\"2031-01-01T00:00:00\"}").get("data").get("total").asLong()).isZero();
    }

    @Test
    void updateChangesEveryFieldBeforeBeginAndOnlyEndTimeAfter() throws Exception {
        int tid = newTemplate("小班评价");
        long id = newTasks(tid, FUTURE, LATER, 1)[0];
        // While the task is still at status 1, this body moves it to class 2 and changes its name
        // and times.
        String body = "{\"id\":" + id + ",\"templateId\":" + tid + ",\"gradeId\":1,\"name\":\"改名\",\"classId\":2,\"className\":\"小二班\","
                + "\"startTime\":\"2030-01-05T00:00:00\",\"endTime\":\"2030-03-01T00:00:00\"}";
        assertThat(call(patch("/task"), body).get("code").asInt()).isZero();
        assertThat(jdbc.queryForMap("SELECT name, class_id FROM evaluation_task WHERE id = ?", id)).containsEntry("name", "改名").containsEntry("class_id", 2L);
        jdbc.update("UPDATE evaluation_task SET task_status = 2 WHERE id = ?", id);
        // Once running, only endTime is applied: the name stays 改名 while the end date moves to
        // 2030-04-01.
        call(patch("/task"), body.replace("改名", "再改").replace("2030-03-01", "2030-04-01"));
        Map<String, Object> row = jdbc.queryForMap("SELECT name, DATE(end_time) AS end_date FROM evaluation_task WHERE id = ?", id);
        assertThat(row.get("name")).isEqualTo("改名");
        assertThat(row.get("end_date").toString()).isEqualTo("2030-04-01");
        // An unknown id answers 20000.
        assertThat(call(patch("/task"), body.replace("\"id\":" + id, "\"id\":999")).get("code").asInt()).isEqualTo(20000);
        // A body holding only the id lacks required fields and answers 10001.
        assertThat(call(patch("/task"), "{\"id\":" + id + "}").get("code").asInt()).isEqualTo(10001);
        // Back at status 1 the whole row is writable again, so the 300-character name reaches the
        // write and fails with -1.
        jdbc.update("UPDATE evaluation_task SET task_status = 1 WHERE id = ?", id);
        assertThat(call(patch("/task"), body.replace("改名", "名".repeat(300))).get("code").asInt()).isEqualTo(-1);
    }

    @Test
    void beginCreatesEvaluationsRefreshesSnapshotsAndIsRefusedTwice() throws Exception {
        int tid = newTemplate("小班评价");
        long id = begunTask(tid);
        // begin sets status 2 and creates one evaluation per class-1 student in the platform's
        // order. Each starts unevaluated and unchecked, with zero counters.
        assertThat(status(id)).isEqualTo(2);
        assertThat(jdbc.queryForList("SELECT student_name FROM student_evaluation WHERE task_id = ? AND evaluation_status = 1 AND check_status = 1 AND share_num = 0 AND view_num = 0 ORDER BY id",
                String.class, id)).containsExactly("张小明", "李小红", "陈小军");
        // begin also copies sort, advice and the standards text from the platform into the
        // snapshot, which was created without them.
        Map<String, Object> snapshot = jdbc.queryForMap("SELECT * FROM develop_target_snapshot WHERE id = ?", snapshotId(tid, 2));
        assertThat(snapshot).containsEntry("sort", 2).containsEntry("advice", "多与孩子交流");
        assertThat((String) snapshot.get("standard_json")).contains("愿意在集体面前讲话");
        // A second begin is refused with 30000 and adds no evaluations.
        assertThat(call(patch("/task/begin/" + id)).get("code").asInt()).isEqualTo(30000);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM student_evaluation WHERE task_id = ?", Long.class, id)).isEqualTo(3);
        // sid 99 is unknown to the platform, so beginning a task on this template fails with -1.
        // The task stays at status 1 with no evaluations, so a failed begin keeps nothing.
        int unknownTarget = call(post("/template"), "{\"name\":\"未知目标\",\"targets\":[{\"sid\":99,\"targetName\":\"无\",\"standardType\":\"1\"}]}").get("data").asInt();
        long failed = newTasks(unknownTarget, FUTURE, LATER, 2)[0];
        assertThat(call(patch("/task/begin/" + failed)).get("code").asInt()).isEqualTo(-1);
        assertThat(status(failed)).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM student_evaluation WHERE task_id = ?", Long.class, failed)).isZero();
    }

    @Test
    void pauseAndStartOnlyFromTheirStates() throws Exception {
        int tid = newTemplate("小班评价");
        long created = newTasks(tid, FUTURE, LATER, 2)[0];
        long id = begunTask(tid);
        // A task not yet begun cannot be paused, and a running task cannot be started.
        assertThat(call(patch("/task/pause/" + created)).get("code").asInt()).isEqualTo(30000);
        assertThat(call(patch("/task/start/" + id)).get("code").asInt()).isEqualTo(30000);
        // Pause is allowed only from 2 and gives 4; start is allowed only from 4 and returns to 2.
        // Repeating either is refused.
        assertThat(call(patch("/task/pause/" + id)).get("code").asInt()).isZero();
        assertThat(status(id)).isEqualTo(4);
        assertThat(call(patch("/task/pause/" + id)).get("code").asInt()).isEqualTo(30000);
        assertThat(call(patch("/task/start/" + id)).get("code").asInt()).isZero();
        assertThat(status(id)).isEqualTo(2);
        // Unknown ids answer 20000 for both operations.
        assertThat(call(patch("/task/pause/999")).get("code").asInt()).isEqualTo(20000);
        assertThat(call(patch("/task/start/999")).get("code").asInt()).isEqualTo(20000);
    }

    @Test
    void detailAnswersGradeNameEvaluationsAndScores() throws Exception {
        int tid = newTemplate("小班评价");
        long id = begunTask(tid);
        score(tid, evaluationId(id, 101), 3, 2);
        JsonNode task = get("/task/detail/" + id).get("data");
        assertThat(task.get("gradeName").asText()).isEqualTo("小班");
        assertThat(task.get("studentEvaluations")).hasSize(3);
        // The first evaluation is student 101's, with levels 3 and 2 in snapshot order.
        assertThat(task.get("studentEvaluations").get(0).get("studentTargets").findValuesAsText("level")).containsExactly("3", "2");
        assertThat(get("/task/detail/999").get("code").asInt()).isEqualTo(20000);
        // A soft-deleted task is reported with the same 20000 as an unknown id.
        jdbc.update("UPDATE evaluation_task SET is_delete = 1 WHERE id = ?", id);
        assertThat(get("/task/detail/" + id).get("code").asInt()).isEqualTo(20000);
    }

    @Test
    void deleteSoftDeletesAndRefusesSubmittedTasks() throws Exception {
        int tid = newTemplate("小班评价");
        long[] ids = newTasks(tid, FUTURE, LATER, 1, 2);
        // The second task is marked as submitted for review, with check progress 2.
        jdbc.update("UPDATE evaluation_task SET check_progress = 2 WHERE id = ?", ids[1]);
        // A batch that holds a submitted task is refused as a whole, and neither row gets
        // is_delete set.
        JsonNode refused = call(delete("/task"), "[" + ids[0] + "," + ids[1] + "]");
        assertThat(refused.get("code").asInt()).isEqualTo(30000);
        assertThat(jdbc.queryForObject("SELECT SUM(is_delete) FROM evaluation_task", Long.class)).isZero();
        // On its own, the unsubmitted task is deleted, and the list then shows only the other
        // task.
        assertThat(call(delete("/task"), "[" + ids[0] + "]").get("code").asInt()).isZero();
        assertThat(ids(call(post("/task/list"), "{}").get("data").get("records"))).containsExactly(ids[1]);
    }

    @Test
    void targetListFiltersScoresAndNeedsTaskId() throws Exception {
        int tid = newTemplate("小班评价");
        long id = begunTask(tid);
        score(tid, evaluationId(id, 101), 3, 2);
        score(tid, evaluationId(id, 102), 1, 3);
        // Two scored students times two targets give four rows, starting with student 101's health
        // target.
        JsonNode all = call(post("/task/target/list"), "{\"taskId\":" + id + "}").get("data");
        assertThat(all).hasSize(4);
        assertThat(all.get(0).get("studentName").asText()).isEqualTo("张小明");
        assertThat(all.get(0).get("targetName").asText()).isEqualTo("喜欢参加体育活动");
        // level 3 selects 101's health row and 102's language row.
        assertThat(call(post("/task/target/list"), "{\"taskId\":" + id + ",\"level\":3}").get("data").findValuesAsText("domainName"))
                .containsExactly("健康", "语言");
        // studentName and domainName match by part, which leaves 李小红's language row at level 3.
        assertThat(call(post("/task/target/list"), "{\"taskId\":" + id + ",\"studentName\":\"小红\",\"domainName\":\"语\"}").get("data").findValuesAsText("level"))
                .containsExactly("3");
        // Without a taskId the call answers 20000.
        assertThat(call(post("/task/target/list"), "{\"targetName\":\"交谈\"}").get("code").asInt()).isEqualTo(20000);
    }

    @Test
    void reportListAndStudentEvaluationsCarryScores() throws Exception {
        int tid = newTemplate("小班评价");
        long id = begunTask(tid);
        newTasks(tid, FUTURE, LATER, 2);
        score(tid, evaluationId(id, 101), 3, 2);
        // Filtered to class 1, one task comes back, carrying template and grade names and
        // per-student scores.
        JsonNode report = call(post("/task/report/list?page=1&size=10"), "{\"classId\":1}").get("data");
        assertThat(report.get("total").asLong()).isEqualTo(1);
        JsonNode task = report.get("records").get(0);
        assertThat(task.get("templateName").asText()).isEqualTo("小班评价");
        assertThat(task.get("gradeName").asText()).isEqualTo("小班");
        assertThat(task.get("studentEvaluations").get(0).get("studentTargets")).hasSize(2);
        // Once the begun task belongs to school 2, the name filter finds only class 2's task,
        // which stays in school 1.
        jdbc.update("UPDATE evaluation_task SET school_id = 2 WHERE id = ?", id);
        assertThat(call(post("/task/report/list"), "{\"name\":\"期末\"}").get("data").get("total").asLong()).isEqualTo(1);

        // Student 101's evaluations across tasks: one, carrying the task's name, its development
        // period and the two levels.
        JsonNode evaluations = get("/task/student/evaluation/101").get("data");
        assertThat(evaluations).hasSize(1);
        assertThat(evaluations.get(0).get("taskName").asText()).isEqualTo("期末评价");
        assertThat(evaluations.get(0).get("developStartTime").asText()).startsWith("2026-09-01");
        assertThat(evaluations.get(0).get("studentTargets").findValuesAsText("level")).containsExactly("3", "2");
    }

    @Test
    void checkNeedsEveryWaitingEvaluationAndSetsTheTaskResult() throws Exception {
        int tid = newTemplate("小班评价");
        long id = begunTask(tid);
        long a = evaluationId(id, 101), b = evaluationId(id, 102), c = evaluationId(id, 103);
        // Body that reviews all three evaluations; %d sets the third one's check status.
        String all = "{\"id\":" + id + ",\"studentEvaluations\":[{\"id\":" + a + ",\"checkStatus\":4,\"comment\":\"好\"},{\"id\":" + b + ",\"checkStatus\":4},{\"id\":" + c + ",\"checkStatus\":%d,\"comment\":\"再改\"}]}";
        // Before scoring and upload no evaluation is waiting for review, so the check is refused
        // with 30000.
        assertThat(call(patch("/check/task"), String.format(all, 4)).get("code").asInt()).isEqualTo(30000);
        score(tid, a, 1, 1);
        score(tid, b, 2, 2);
        score(tid, c, 3, 3);
        // Scoring all three and then uploading the task puts them up for review.
        assertThat(call(put("/wx/check/upload/" + id)).get("code").asInt()).isZero();
        // Reviewing only one of three waiting evaluations is refused.
        assertThat(call(patch("/check/task"), "{\"id\":" + id + ",\"studentEvaluations\":[{\"id\":" + a + ",\"checkStatus\":4}]}").get("code").asInt()).isEqualTo(30000);
        // Reviewing all three with the third rejected (3) succeeds. One rejection sets the task's
        // check progress to 3 and records the reviewer's name.
        assertThat(call(patch("/check/task"), String.format(all, 3)).get("code").asInt()).isZero();
        assertThat(jdbc.queryForMap("SELECT check_progress, check_name FROM evaluation_task WHERE id = ?", id))
                .containsEntry("check_progress", 3).containsEntry("check_name", "管理员");
        // Each evaluation keeps its own status and comment; 102 sent no comment, so it is stored
        // as null.
        assertThat(jdbc.queryForList("SELECT CONCAT(check_status, IFNULL(comment, '')) FROM student_evaluation WHERE task_id = ? ORDER BY id", String.class, id))
                .containsExactly("4好", "4", "3再改");

        // The rejected evaluation is rescored and the task uploaded again. Only that evaluation
        // now waits, so reviewing it alone passes the task to 4.
        call(put("/wx/evaluation/target"), "{\"id\":" + c + ",\"studentTargets\":[{\"targetId\":" + snapshotId(tid, 1) + ",\"level\":2}]}");
        call(put("/wx/check/upload/" + id));
        assertThat(call(patch("/check/task"), "{\"id\":" + id + ",\"studentEvaluations\":[{\"id\":" + c + ",\"checkStatus\":4}]}").get("code").asInt()).isZero();
        assertThat(jdbc.queryForObject("SELECT check_progress FROM evaluation_task WHERE id = ?", Integer.class, id)).isEqualTo(4);
    }

    @Test
    void schedulerBeginsEndsAndBeginsAgainOnDates() throws Exception {
        int tid = newTemplate("小班评价");
        // A start time in the past makes this task due; the other task starts in 2030.
        long due = newTasks(tid, "2020-01-01T00:00:00", LATER, 1)[0];
        long notDue = newTasks(tid, FUTURE, LATER, 2)[0];
        // One run begins the due task, creating its three evaluations, and leaves the other at 1.
        taskSchedul.startTask();
        assertThat(status(due)).isEqualTo(2);
        assertThat(status(notDue)).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM student_evaluation WHERE task_id = ?", Long.class, due)).isEqualTo(3);

        // Once end_time has passed, the next run ends the task with status 3.
        jdbc.update("UPDATE evaluation_task SET end_time = '2020-02-01' WHERE id = ?", due);
        taskSchedul.startTask();
        assertThat(status(due)).isEqualTo(3);

        // Moving endTime forward again through the update endpoint lets the next run set the task
        // back to 2.
        call(patch("/task"), "{\"id\":" + due + ",\"templateId\":" + tid + ",\"gradeId\":1,\"name\":\"期末评价\",\"endTime\":\"" + LATER + "\"}");
        taskSchedul.startTask();
        assertThat(status(due)).isEqualTo(2);
    }
}
