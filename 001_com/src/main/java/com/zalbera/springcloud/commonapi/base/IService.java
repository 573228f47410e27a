package com.zalbera.springcloud.commonapi.base;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 公共服务接口
 *
 * @param <T>
 * 定义各微服务模块都共有的各种方法，比如新增、删除、修改、查询等
 */
@Service
public interface IService<T> {

	 /**
	  * 根据 主键查询（主要是ID，如联合主键，需要传入整个主键结构）
	  * @param key
	  */
    T selectByKey(Object key);

    /**
	 * 新增一个实体
	 * 
	 * @param t
	 */
	int save(T t);

	/**
	 * 新增一个实体（所有字段）
	 *
	 * @param t
	 */
	int saveAll(T t);
	
	/**
	 * 批量新增实体
	 *
	 * @param entities
	 */
	int batchInsert(List<T> entities);

	/**
	 * 根据 主键删除（主要是ID，如联合主键，需要传入整个主键结构）
	 * 
	 * @param key
	 */
	int deleteByPrimaryKey(Object key);
	
	/**
	 * 按ID更新所有字段
	 * 
	 * @param t
	 */
	int updateAll(T t);
	
	/**
	 * 批量更新
	 *
	 * @param entities
	 */
	int batchUpdateAll(List<T> entities);
	
	/**
	 * 按ID更新所有非空的字段
	 * 
	 * @param t
	 */
	int updateNotNull(T t);
	
	/**
	 * 批量更新
	 *
	 * @param entities
	 */
	int batchUpdateNotNull(List<T> entities);
	
	/**
	 * 查询:根据复杂组合条件查询
	 * 
	 * @param example
	 */
	List<T> selectByExample(Object example);
	
	/**
	 * 查询所有记录 分页
	 */
	List<T> selectAll(T condition, int pageNo, int pageSize);

	
	/**
	 * 按条件删除 实体
	 * 
	 * @param condition
	 */
	int delete(T condition);

	/**
	 * 按实体条件精确查询 返回一条或者多条记录,并支持分页
	 * 
	 * @param condition
	 */
	List<T> select(T condition, int pageNo, int pageSize);
}
