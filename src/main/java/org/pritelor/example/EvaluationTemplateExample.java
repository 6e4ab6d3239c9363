/*
 * Builds template queries from Criteria groups. orderByClause, leftLimit and limitSize carry the
 * ordering and the row window for the mapper.
 */
package org.pritelor.example;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class EvaluationTemplateExample extends GeneratedExample<EvaluationTemplateExample.Criteria> {

    protected String orderByClause;

    protected Integer leftLimit;

    protected Integer limitSize;

    public EvaluationTemplateExample() {
        // Criteria::new lets the inherited createCriteria hand out this class's own Criteria type.
        super(Criteria::new);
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
            // The keyword is wrapped in %, so "小班" becomes "%小班%" and matches any name containing
            // it. A % or _ inside the keyword still acts as a wildcard, and a null keyword becomes
            // "%null%".
            addCriterion("name like", "%" + value + "%");
            return this;
        }
    }
}
