/*
 * Writes a list of rows into the single sheet of a new .xlsx workbook and sends it as a download
 * on the servlet response. In a row, a COLUMN_MERGE marker creates no cell; instead, a run of
 * markers is merged with the ordinary cell to its left. Numbers become numeric cells. Other
 * non-null values become text that wraps, all sharing one style. A null leaves the cell absent.
 */
package org.pritelor.utils.excel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出 excel（.xlsx）：每个 List 一行，"column_merge" 表示与左侧单元格合并
 */
public class ExcelUtils {

    public static final String COLUMN_MERGE = "column_merge";

    public static void export(HttpServletResponse response, String fileName, List<List<Object>> rows) throws Exception {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            //换行显示
            CellStyle wrapStyle = workbook.createCellStyle();
            wrapStyle.setWrapText(true);
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                List<Object> values = rows.get(r);
                // Left column of the merge run in progress, or -1 when none is open; it is reset
                // for each row.
                int mergeStart = -1;
                for (int c = 0; c < values.size(); c++) {
                    Object value = values.get(c);
                    // A marker in column 0 has no left neighbour, so it falls through and is
                    // written as plain text.
                    if (COLUMN_MERGE.equals(value) && c > 0) {
                        if (mergeStart < 0) {
                            mergeStart = c - 1;
                        }
                        // A run closes at the row's last value or before a non-marker. For ["A",
                        // marker, marker, "B"], the run opens at column 0 and closes at 2, merging
                        // columns 0 to 2.
                        if (c == values.size() - 1 || !COLUMN_MERGE.equals(values.get(c + 1))) {
                            sheet.addMergedRegion(new CellRangeAddress(r, r, mergeStart, c));
                            mergeStart = -1;
                        }
                        continue;
                    }
                    Cell cell = row.createCell(c);
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        cell.setCellValue(value.toString());
                        cell.setCellStyle(wrapStyle);
                    }
                }
            }
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("UTF-8");
            // URLEncoder turns spaces into +, which browsers keep literally in headers, so each +
            // is replaced by %20. The same encoded name serves both the filename and the filename*
            // parameters.
            String encodedName = URLEncoder.encode(fileName + ".xlsx", StandardCharsets.UTF_8.name()).replace("+", "%20");
            response.setHeader("Content-Disposition", "attachment;filename=" + encodedName + ";filename*=UTF-8''" + encodedName);
            workbook.write(response.getOutputStream());
            response.getOutputStream().flush();
        }
    }
}
