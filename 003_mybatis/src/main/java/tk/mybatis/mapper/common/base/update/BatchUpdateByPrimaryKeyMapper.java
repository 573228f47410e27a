package tk.mybatis.mapper.common.base.update;

/**
 * Part of BaseUpdateMapper; declares no statement of its own yet.
 */
public interface BatchUpdateByPrimaryKeyMapper<T> {
}
