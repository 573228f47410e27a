package tk.mybatis.mapper.common.base;

import tk.mybatis.mapper.common.base.update.BatchUpdateByPrimaryKeyMapper;
import tk.mybatis.mapper.common.base.update.BatchUpdateByPrimaryKeySelectiveMapper;
import tk.mybatis.mapper.common.base.update.UpdateByPrimaryKeyMapper;
import tk.mybatis.mapper.common.base.update.UpdateByPrimaryKeySelectiveMapper;

/**
 * 基础的更新综合
 */
public interface BaseUpdateMapper<T> extends UpdateByPrimaryKeyMapper<T>, UpdateByPrimaryKeySelectiveMapper<T>, BatchUpdateByPrimaryKeyMapper<T>, BatchUpdateByPrimaryKeySelectiveMapper<T> {

}
