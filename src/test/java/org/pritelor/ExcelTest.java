/*
 * Exports tasks through the three /excel endpoints, reads each downloaded workbook back, and
 * checks the title merges, header cells and per-target cells. Every test starts from the same
 * data. In class 1, student 101 is scored 3 and 2, student 102 is scored 1 and 2, and student 103
 * is marked as not evaluated. In class 2, student 201 is scored 2 and 2, and the second student
 * stays unscored.
 */
package org.pritelor;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * /excel 导出，读回工作簿检查单元格
 */
class ExcelTest extends EvaluationTestBase {

    private int tid;
    private long task;
    private long otherTask;

    @BeforeEach
    void scoredTasks() throws Exception {
        tid = newTemplate("小班评价");
        task = begunTask(tid);
        score(tid, evaluationId(task, 101), 3, 2);
        score(tid, evaluationId(task, 102), 1, 2);
        // status=3 sets student 103 to "not evaluated", which the detail export later shows as
        // 不评价.
        call(post("/wx/evaluation/target/" + evaluationId(task, 103) + "?status=3"));
        otherTask = newTasks(tid, "2030-01-01T00:00:00", "2030-02-01T00:00:00", 2)[0];
        call(patch("/task/begin/" + otherTask));
        score(tid, evaluationId(otherTask, 201), 2, 2);
    }

    private Sheet export(String url, String fileName) throws Exception {
        MockHttpServletResponse response = mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get(url)).andReturn().getResponse();
        // The name is checked in its URL-encoded form, as it appears in Content-Disposition. These
        // names contain no spaces, so the %20 replacement makes no difference.
        assertThat(response.getHeader("Content-Disposition")).contains(URLEncoder.encode(fileName + ".xlsx", StandardCharsets.UTF_8.name()));
        return new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
    }

    private Row rowOf(Sheet sheet, String domainName) {
        // A row without a cell in column A would make this throw a NullPointerException rather
        // than skip the row.
        for (Row row : sheet) {
            if (domainName.equals(row.getCell(0).getStringCellValue())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + domainName);
    }

    private static String text(Row row, int cell) {
        return row.getCell(cell).getStringCellValue();
    }

    @Test
    void taskDetailHasALevelColumnPerStudent() throws Exception {
        Sheet sheet = export("/excel/task/detail/export?id=" + task, "期末评价（小一班）");
        assertThat(text(sheet.getRow(0), 0)).startsWith("班级：小一班");
        // The title is one cell merged across all six columns: three fixed columns plus one per
        // student.
        assertThat(sheet.getMergedRegion(0).formatAsString()).isEqualTo("A1:F1");
        Row header = sheet.getRow(1);
        assertThat(new String[]{text(header, 0), text(header, 1), text(header, 2), text(header, 3), text(header, 4), text(header, 5)})
                .containsExactly("领域名称", "教育目标名称", "教育标准", "张小明", "李小红", "陈小军");
        // Row 0 is the title, row 1 the header, and rows 2 and 3 the two targets, so the last
        // index is 3.
        assertThat(sheet.getLastRowNum()).isEqualTo(3);
        Row health = rowOf(sheet, "健康");
        assertThat(text(health, 1)).isEqualTo("喜欢参加体育活动");
        assertThat(text(health, 2)).isEqualTo("能在成人引导下参加体育活动");
        // Levels appear as words, and student 103 shows 不评价 in place of a level.
        assertThat(new String[]{text(health, 3), text(health, 4), text(health, 5)}).containsExactly("很好达到", "初步达到", "不评价");
        assertThat(text(rowOf(sheet, "语言"), 2)).isEqualTo("愿意在集体面前讲话");
        assertThat(text(rowOf(sheet, "语言"), 4)).isEqualTo("较好达到");
    }

    @Test
    void taskAnalysisCountsLevelsOverEvaluatedStudents() throws Exception {
        Sheet sheet = export("/excel/task/analysis/export?id=" + task, "期末评价分析报告（小一班）");
        assertThat(sheet.getMergedRegion(0).formatAsString()).isEqualTo("A1:D1");
        assertThat(text(sheet.getRow(1), 3)).isEqualTo("小一班");
        // Only students 101 and 102 were scored, so shares are over 2, not over the class's 3. For
        // health, one student reached level 1 and one level 3, giving 50.00% each.
        assertThat(text(rowOf(sheet, "健康"), 3)).isEqualTo("初步达到 1人 （50.00%）\n较好达到 0人 （0.00%）\n很好达到 1人 （50.00%）\n");
        assertThat(text(rowOf(sheet, "语言"), 3)).isEqualTo("初步达到 0人 （0.00%）\n较好达到 2人 （100.00%）\n很好达到 0人 （0.00%）\n");
    }

    @Test
    void tasksAnalysisCountsLevelsOverAllStudentsOfTheClasses() throws Exception {
        Sheet sheet = export("/excel/tasks/analysis/export?taskName=期末评价&templateId=" + tid + "&cidList=1,2&tidList=" + task + "," + otherTask,
                "期末评价分析报告（多班级）");
        // The headcount of 5 counts every student of both classes, scored or not.
        assertThat(text(sheet.getRow(0), 0)).isEqualTo("班级：小一班、小二班     人数：5");
        assertThat(sheet.getMergedRegion(0).formatAsString()).isEqualTo("A1:I1");
        assertThat(text(sheet.getRow(1), 8)).isEqualTo("很好达到比例");
        Row health = rowOf(sheet, "健康");
        // Counts are numeric cells and shares are text. Health level 1 is only student 102: 1 of 5
        // students, 20.00%.
        assertThat(health.getCell(3).getNumericCellValue()).isEqualTo(1);
        assertThat(text(health, 4)).isEqualTo("20.00%");
        assertThat(health.getCell(5).getNumericCellValue()).isEqualTo(1);
        assertThat(health.getCell(7).getNumericCellValue()).isEqualTo(1);
        Row language = rowOf(sheet, "语言");
        // Students 101, 102 and 201 all gave language level 2: 3 of 5 is 60.00%, and nobody
        // reached level 3.
        assertThat(language.getCell(5).getNumericCellValue()).isEqualTo(3);
        assertThat(text(language, 6)).isEqualTo("60.00%");
        assertThat(text(language, 8)).isEqualTo("0.00%");

        // With cidList=2, only class 2 is counted even though both task ids are passed. Student
        // 201's language level 2 over 2 students gives 50.00%.
        Sheet oneClass = export("/excel/tasks/analysis/export?taskName=期末评价&templateId=" + tid + "&cidList=2&tidList=" + task + "," + otherTask,
                "期末评价分析报告（多班级）");
        assertThat(text(oneClass.getRow(0), 0)).isEqualTo("班级：小二班     人数：2");
        assertThat(text(rowOf(oneClass, "语言"), 6)).isEqualTo("50.00%");
    }
}
