/*
 * Drives the /template endpoints through the shared test base and checks both the JSON answer and
 * the rows left behind, so each test covers an endpoint's reply together with its stored effect.
 * Templates come from newTemplate and tasks from newTasks. jdbc reads tables directly and also
 * edits them to set up states the endpoints do not offer, such as shifted create times, rows of
 * another school or tasks moved to a later status.
 */
package org.pritelor;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * /template 接口
 */
class TemplateTest extends EvaluationTestBase {

    /**
     * Three targets are sent, but only sids 1 and 2 are expected as snapshot rows, because the
     * third has a standardType of a single space. The new template is expected to carry school id
     * 1. A body with no targets must answer -1, and the count staying at one proves that the
     * refused insert stored nothing.
     */
    @Test
    void insertStoresTargetsAsSnapshotsAndSkipsBlankStandardType() throws Exception {
        JsonNode result = call(post("/template"), "{\"name\":\"小班评价\",\"targets\":[{\"sid\":1,\"targetName\":\"喜欢参加体育活动\",\"domainName\":\"健康\",\"standardType\":\"1\",\"standardJson\":\"[]\",\"advice\":\"多运动\"},"
                + "{\"sid\":2,\"targetName\":\"愿意与人交谈\",\"domainName\":\"语言\",\"standardType\":\"2\"},{\"sid\":3,\"targetName\":\"感知数量关系\",\"standardType\":\" \"}]}");
        int id = result.get("data").asInt();
        assertThat(id).isPositive();
        assertThat(jdbc.queryForList("SELECT sid FROM develop_target_snapshot WHERE tid = ? ORDER BY id", Long.class, id)).containsExactly(1L, 2L);
        assertThat(jdbc.queryForObject("SELECT school_id FROM evaluation_template WHERE id = ?", Long.class, id)).isEqualTo(1L);
        assertThat(call(post("/template"), "{\"name\":\"无目标\"}").get("code").asInt()).isEqualTo(-1);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM evaluation_template", Long.class)).isEqualTo(1);
    }

    @Test
    void listAnswersNewestFirstWithTargetsAndTotal() throws Exception {
        newTemplate("模板一");
        newTemplate("模板二");
        newTemplate("模板三");
        // Shifting each create_time forward by its own id in days makes a higher id newer. For
        // example, ids 1, 2 and 3 move 1, 2 and 3 days ahead. This fixes the newest-first order
        // even when the three inserts land within the same clock tick.
        jdbc.update("UPDATE evaluation_template SET create_time = NOW() + INTERVAL id DAY");
        // One row of school 2 and one row with is_delete 1 must both stay out of the list, which
        // is why total is still 3.
        jdbc.update("INSERT INTO evaluation_template (name, school_id, is_delete) VALUES ('他校', 2, 0), ('已删除', 1, 1)");
        JsonNode page = get("/template/list?page=1&size=2").get("data");
        assertThat(page.get("total").asLong()).isEqualTo(3);
        assertThat(page.get("records").findValuesAsText("name")).containsExactly("模板三", "模板二");
        assertThat(page.get("records").get(0).get("targets")).hasSize(2);
        // Page 2 of size 2 holds only the oldest template. With no paging parameters, all three
        // come back in one page.
        assertThat(get("/template/list?page=2&size=2").get("data").get("records").findValuesAsText("name")).containsExactly("模板一");
        assertThat(get("/template/list").get("data").get("records")).hasSize(3);
    }

    @Test
    void detailAnswersTemplateWithTargetsAndEmptyDataForUnknownOrDeleted() throws Exception {
        int id = newTemplate("小班评价");
        JsonNode detail = get("/template/" + id);
        assertThat(detail.get("data").get("name").asText()).isEqualTo("小班评价");
        assertThat(detail.get("data").get("targets").findValuesAsText("targetName")).containsExactly("喜欢参加体育活动", "愿意与人交谈");
        // An unknown id answers code 20000. The soft-deleted template below must answer the same
        // code, with the not-found message.
        assertThat(get("/template/999").get("code").asInt()).isEqualTo(20000);
        // The delete endpoint takes a JSON array of template ids as its body.
        call(delete("/template"), "[" + id + "]");
        JsonNode deleted = get("/template/" + id);
        assertThat(deleted.get("code").asInt()).isEqualTo(20000);
        assertThat(deleted.get("msg").asText()).contains("该模板不存在");
    }

    @Test
    void searchMatchesKeywordAnywhereAndRefusesEmptyName() throws Exception {
        newTemplate("小班上学期评价");
        newTemplate("中班上学期评价");
        newTemplate("小班下学期评价");
        // The keyword sits in the middle of both matching names, so the search is expected to
        // match anywhere in the name, in any order. The third name lacks the keyword and is left
        // out.
        JsonNode records = get("/template/search?name=上学期").get("data").get("records");
        assertThat(records.findValuesAsText("name")).containsExactlyInAnyOrder("小班上学期评价", "中班上学期评价");
        assertThat(records.get(0).get("targets")).hasSize(2);
        // An empty name parameter answers 10001 rather than matching everything.
        assertThat(get("/template/search?name=").get("code").asInt()).isEqualTo(10001);
    }

    @Test
    void updateReplacesNameAndTargets() throws Exception {
        int id = newTemplate("小班评价");
        // The task is left at the status newTasks gives it, and the update below must still
        // succeed with it linked.
        newTasks(id, "2030-01-01T00:00:00", "2030-02-01T00:00:00", 1);
        JsonNode result = call(patch("/template"), "{\"id\":" + id + ",\"name\":\"新名称\",\"targets\":[{\"sid\":3,\"targetName\":\"感知数量关系\",\"domainName\":\"科学\",\"standardType\":\"1\"}]}");
        assertThat(result.get("code").asInt()).isZero();
        JsonNode detail = get("/template/" + id).get("data");
        assertThat(detail.get("name").asText()).isEqualTo("新名称");
        assertThat(detail.get("targets").findValuesAsText("targetName")).containsExactly("感知数量关系");
        // An unknown id answers -1. A body without targets also answers -1, and the final check
        // shows it left the earlier target list untouched.
        assertThat(call(patch("/template"), "{\"id\":999,\"name\":\"新名称\",\"targets\":[]}").get("code").asInt()).isEqualTo(-1);
        assertThat(call(patch("/template"), "{\"id\":" + id + ",\"name\":\"无目标\"}").get("code").asInt()).isEqualTo(-1);
        assertThat(get("/template/" + id).get("data").get("targets").findValuesAsText("targetName")).containsExactly("感知数量关系");
    }

    @Test
    void updateIsRefusedOnceATaskHasBegunPausedOrEnded() throws Exception {
        int id = newTemplate("小班评价");
        long taskId = newTasks(id, "2030-01-01T00:00:00", "2030-02-01T00:00:00", 1)[0];
        // Each of statuses 2, 3 and 4 is written straight into the task row, and every one must
        // make the patch answer 30000. The name check after the loop shows that none of the three
        // attempts stored anything.
        for (int status : new int[]{2, 3, 4}) {
            jdbc.update("UPDATE evaluation_task SET task_status = ? WHERE id = ?", status, taskId);
            JsonNode result = call(patch("/template"), "{\"id\":" + id + ",\"name\":\"新名称\",\"targets\":[]}");
            assertThat(result.get("code").asInt()).isEqualTo(30000);
        }
        assertThat(get("/template/" + id).get("data").get("name").asText()).isEqualTo("小班评价");
    }

    @Test
    void deleteSoftDeletesAndIsRefusedForATemplateInUse() throws Exception {
        int free = newTemplate("未使用");
        int used = newTemplate("已使用");
        newTasks(used, "2030-01-01T00:00:00", "2030-02-01T00:00:00", 1);
        // A batch that mixes a free and a used template is refused as a whole with this message.
        // The free template is still deletable on its own afterward, which shows it was not
        // removed by the refused call.
        JsonNode refused = call(delete("/template"), "[" + free + "," + used + "]");
        assertThat(refused.get("code").asInt()).isEqualTo(-1);
        assertThat(refused.get("msg").asText()).isEqualTo("已经关联的模版被不能删除");
        assertThat(call(delete("/template"), "[" + free + "]").get("code").asInt()).isZero();
        // Deleting sets is_delete to 1 instead of removing the row, and the list then drops the
        // template.
        assertThat(jdbc.queryForObject("SELECT is_delete FROM evaluation_template WHERE id = ?", Integer.class, free)).isEqualTo(1);
        assertThat(get("/template/list").get("data").get("records").findValuesAsText("name")).containsExactly("已使用");
    }
}
