package tk.mybatis.mapper.common.base;

import tk.mybatis.mapper.common.base.insert.BatchInsertMapper;
import tk.mybatis.mapper.common.base.insert.InsertMapper;
import tk.mybatis.mapper.common.base.insert.InsertSelectiveMapper;

/**
 * 综合这3个通用Mapper，方便继承和使用
 */
public interface BaseInsertMapper<T> extends InsertMapper<T>, InsertSelectiveMapper<T>, BatchInsertMapper<T> {
}
