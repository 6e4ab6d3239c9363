/*
 * Builds student target queries by evaluation id list and deletion flag. andEvaluationIdIn stores
 * the List itself, which Criterion.isListValue reports as a list value.
 */
package org.pritelor.example;

import java.util.List;

public class StudentTargetExample extends GeneratedExample<StudentTargetExample.Criteria> {

    public StudentTargetExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria {

        public Criteria andEvaluationIdIn(List<Long> values) {
            addCriterion("evaluation_id in", values);
            return this;
        }

        public Criteria andIsDeleteEqualTo(Integer value) {
            addCriterion("is_delete =", value);
            return this;
        }
    }
}
