package org.pritelor.example;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class StudentEvaluationExample {

    protected List<Criteria> oredCriteria = new ArrayList<>();

    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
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
