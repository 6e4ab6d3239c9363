/*
 * Builds student evaluation queries by task id list and deletion flag. andTaskIdIn stores the List
 * itself, which Criterion.isListValue then reports as a list value.
 */
package org.pritelor.example;

import java.util.List;

public class StudentEvaluationExample extends GeneratedExample<StudentEvaluationExample.Criteria> {

    public StudentEvaluationExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria {

        public Criteria andTaskIdIn(List<Long> values) {
            addCriterion("task_id in", values);
            return this;
        }

        public Criteria andIsDeleteEqualTo(Integer value) {
            addCriterion("is_delete =", value);
            return this;
        }
    }
}
