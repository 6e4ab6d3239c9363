package org.pritelor.example;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class EvaluationTemplateExample {

    protected String orderByClause;

    protected Integer leftLimit;

    protected Integer limitSize;

    protected List<Criteria> oredCriteria = new ArrayList<>();

    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends GeneratedCriteria {

        public Criteria andIsDeleteEqualTo(Integer value) {
            addCriterion("is_delete =", value);
            return this;
        }

        public Criteria andSchoolIdEqualTo(Long value) {
            addCriterion("school_id =", value);
            return this;
        }

        //名称包含关键词即匹配
        public Criteria andNameLike(String value) {
            addCriterion("name like", "%" + value + "%");
            return this;
        }
    }
}
