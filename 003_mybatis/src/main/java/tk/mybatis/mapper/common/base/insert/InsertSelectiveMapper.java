/*
 * Insert mappers whose SQL comes from BaseInsertWBCProvider's dynamicSQL: one takes an entity and
 * returns the affected-row count, the other takes a parameter map and, as a select provider,
 * returns one mapped T.
 */
package tk.mybatis.mapper.common.base.insert;

import java.util.Map;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.SelectProvider;

import tk.mybatis.mapper.provider.base.BaseInsertWBCProvider;

public interface InsertSelectiveMapper<T> {
	/**
	 * 保存一个实体，SQL由 BaseInsertWBCProvider 动态生成
	 */
	@InsertProvider(type = BaseInsertWBCProvider.class, method = "dynamicSQL")
	public int insertSelective(T record);
	/**
	 * 根据参数表插入数据，SQL由 BaseInsertWBCProvider 动态生成
	 * */
	@SelectProvider(type = BaseInsertWBCProvider.class, method = "dynamicSQL")
	public T insertSelectiveWBC(Map<String, Object> params);
}
