/*
 * Collects column conditions, each as condition text plus a bound value, in the order they are
 * added. isValid reports whether any were added. Criterion.isListValue marks values given as a
 * List, such as the arguments of the "in" conditions.
 */
package org.pritelor.example;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * MyBatis Generator 风格的查询条件，各 Example 的 Criteria 共用，
 * 由 mapper XML 的 Example_Where_Clause 拼接
 */
public abstract class GeneratedCriteria {

    @Getter
    protected List<Criterion> criteria = new ArrayList<>();

    public boolean isValid() {
        return !criteria.isEmpty();
    }

    protected void addCriterion(String condition, Object value) {
        // Conditions are appended, so call order is kept.
        criteria.add(new Criterion(condition, value));
    }

    @Getter
    public static class Criterion {
        private final String condition;

        private final Object value;

        Criterion(String condition, Object value) {
            this.condition = condition;
            this.value = value;
        }

        public boolean isListValue() {
            return value instanceof List;
        }
    }
}
