/*
 * Declares the MyBatis mapper for develop target snapshot rows. Example-driven and primary-key
 * count, delete, select and update calls sit beside four custom queries keyed by template id or by
 * a list of ids. The SQL is bound by method name, so each signature must keep its name and @Param
 * keys in step with its mapped statement.
 */
package org.pritelor.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.pritelor.entity.DevelopTargetSnapshot;
import org.pritelor.example.DevelopTargetSnapshotExample;

public interface DevelopTargetSnapshotMapper {
    /**
     * The count comes back as a long, while the write methods below return the int number of rows
     * affected.
     */
    long countByExample(DevelopTargetSnapshotExample example);

    int deleteByExample(DevelopTargetSnapshotExample example);

    int deleteByPrimaryKey(Long id);

    int insert(DevelopTargetSnapshot record);

    int insertSelective(DevelopTargetSnapshot record);

    List<DevelopTargetSnapshot> selectByExampleWithBLOBs(DevelopTargetSnapshotExample example);

    List<DevelopTargetSnapshot> selectByExample(DevelopTargetSnapshotExample example);

    DevelopTargetSnapshot selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") DevelopTargetSnapshot record, @Param("example") DevelopTargetSnapshotExample example);

    int updateByExampleWithBLOBs(@Param("record") DevelopTargetSnapshot record, @Param("example") DevelopTargetSnapshotExample example);

    int updateByExample(@Param("record") DevelopTargetSnapshot record, @Param("example") DevelopTargetSnapshotExample example);

    int updateByPrimaryKeySelective(DevelopTargetSnapshot record);

    int updateByPrimaryKeyWithBLOBs(DevelopTargetSnapshot record);

    int updateByPrimaryKey(DevelopTargetSnapshot record);

    /**
     * With one unannotated parameter, the mapped statement may refer to the template id by any
     * name.
     */
    List<DevelopTargetSnapshot> getDevelopTargetListByTid(Integer tid);

    List<DevelopTargetSnapshot> getTargets();

    int deleteByTemplateId(Integer tid);

    /**
     * The statement must iterate the ids under the key targetIds.
     */
    List<DevelopTargetSnapshot> selectByIds(@Param("targetIds") List<Long> targetIds);
}
