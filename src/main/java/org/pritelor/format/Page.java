/*
 * Paging result with the requested page number and size, the total matching row count and the
 * records of that page.
 */
package org.pritelor.format;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页结果
 */
@Data
@NoArgsConstructor
public class Page<T> {

    private Integer page;

    private Integer size;

    private long total;

    private List<T> records;

    public Page(Integer page, Integer size) {
        this.page = page;
        this.size = size;
    }
}
