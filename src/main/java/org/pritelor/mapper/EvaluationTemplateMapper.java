/*
 * Declares the MyBatis mapper for evaluation templates. It covers Example-based and primary-key
 * CRUD, a paged template list with a separate total count, a paged name search, a batch delete and
 * a batch lookup by id set.
 */
package org.pritelor.mapper;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.pritelor.entity.EvaluationTemplate;
import org.pritelor.example.EvaluationTemplateExample;

public interface EvaluationTemplateMapper {
    long countByExample(EvaluationTemplateExample example);

    int deleteByExample(EvaluationTemplateExample example);

    int deleteByPrimaryKey(Long id);

    int insert(EvaluationTemplate record);

    int insertSelective(EvaluationTemplate record);

    List<EvaluationTemplate> selectByExample(EvaluationTemplateExample example);

    /**
     * This lookup takes an Integer id, as does the set in selectByIds, while deleteByPrimaryKey
     * takes a Long.
     */
    EvaluationTemplate selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") EvaluationTemplate record, @Param("example") EvaluationTemplateExample example);

    int updateByExample(@Param("record") EvaluationTemplate record, @Param("example") EvaluationTemplateExample example);

    int updateByPrimaryKeySelective(EvaluationTemplate record);

    int updateByPrimaryKey(EvaluationTemplate record);

    List<EvaluationTemplate> getTemplateList(@Param("start") Integer start, @Param("size")Integer size);

    int deleteTemplateByIds(List<Long> templateIds);

    List<EvaluationTemplate> selectByName(@Param("name")String name, @Param("start") Integer start, @Param("size") Integer size);

    /**
     * Takes no filters, so it cannot reflect a name search from selectByName; it pairs with
     * getTemplateList.
     */
    long countTemplateList();

    List<EvaluationTemplate> selectByIds(@Param("templateIds") Set<Integer> templateIds);
}
