/*
 * Batch insert whose SQL the provider builds; mapped as a select, so rows returned by the
 * statement map back to T.
 */
package tk.mybatis.mapper.common.base.insert;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.SelectProvider;

import tk.mybatis.mapper.provider.base.BaseInsertWBCProvider;

public interface BatchInsertMapper<T> {

	/**
	 * 批量插入数据，SQL由 BaseInsertWBCProvider 动态生成
	 * */
	@SelectProvider(type = BaseInsertWBCProvider.class, method = "dynamicSQL")
	public List<T> batchInsert(Map<String, Object> params);

}
