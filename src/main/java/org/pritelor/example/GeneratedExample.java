/*
 * Holds the Criteria groups for one query. createCriteria builds a fresh group from the factory
 * that each subclass passes in, then appends it, so every call adds one more group to be joined by
 * OR.
 */
package org.pritelor.example;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * MyBatis Generator 风格的 Example：条件之间以 or 连接，各 Example 共用
 */
public abstract class GeneratedExample<C extends GeneratedCriteria> {

    @Getter
    protected List<C> oredCriteria = new ArrayList<>();

    private final Supplier<C> criteriaFactory;

    protected GeneratedExample(Supplier<C> criteriaFactory) {
        this.criteriaFactory = criteriaFactory;
    }

    public C createCriteria() {
        C criteria = criteriaFactory.get();
        oredCriteria.add(criteria);
        return criteria;
    }
}
