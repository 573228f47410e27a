package tk.mybatis.mapper.provider.base;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.mapperhelper.EntityHelper;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

/**
 * BaseInsertProvider with the inserts that take the branch code: a key column whose
 * {@code @GeneratedValue} generator holds {branchCode} gets its value from that generator SQL,
 * with {branchCode} bound to the branchCode parameter. Both return the inserted rows (PostgreSQL
 * RETURNING).
 */
public class BaseInsertWBCProvider extends BaseInsertProvider {

    private static final String BRANCH_CODE = "{branchCode}";

    public BaseInsertWBCProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    /**
     * Parameters: record (the entity; its non-null columns are inserted) and branchCode.
     */
    public String insertSelectiveWBC(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        setResultType(ms, entityClass);
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (EntityColumn column : EntityHelper.getColumns(entityClass)) {
            if (!column.isInsertable()) {
                continue;
            }
            if (isBranchCodeKey(column)) {
                columns.append(column.getColumn()).append(",");
                values.append(branchCodeKeyValue(column));
            } else {
                columns.append(SqlHelper.getIfNotNull("record", column, column.getColumn() + ",", isNotEmpty()));
                values.append(SqlHelper.getIfNotNull("record", column, column.getColumnHolder("record", null, ","), isNotEmpty()));
            }
        }
        return SqlHelper.insertIntoTable(entityClass, tableName(entityClass))
                + "<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">" + columns + "</trim>"
                + "<trim prefix=\"VALUES(\" suffix=\")\" suffixOverrides=\",\">" + values + "</trim> RETURNING *";
    }

    /**
     * Parameters: list (the entities; all their columns are inserted) and branchCode.
     */
    public String batchInsert(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        setResultType(ms, entityClass);
        StringBuilder sql = new StringBuilder(SqlHelper.insertIntoTable(entityClass, tableName(entityClass)));
        sql.append(SqlHelper.insertColumns(entityClass, false, false, false));
        sql.append(" VALUES <foreach collection=\"list\" item=\"record\" separator=\",\">");
        sql.append("<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
        for (EntityColumn column : EntityHelper.getColumns(entityClass)) {
            if (!column.isInsertable()) {
                continue;
            }
            sql.append(isBranchCodeKey(column) ? branchCodeKeyValue(column) : column.getColumnHolder("record", null, ","));
        }
        return sql.append("</trim></foreach> RETURNING *").toString();
    }

    private static boolean isBranchCodeKey(EntityColumn column) {
        return null != column.getGenerator() && column.getGenerator().contains(BRANCH_CODE);
    }

    /**
     * The record's own value, else the generator SQL as a sub-query.
     */
    private static String branchCodeKeyValue(EntityColumn column) {
        return SqlHelper.getIfNotNull("record", column, column.getColumnHolder("record", null, ","), false)
                + SqlHelper.getIfIsNull("record", column, "(" + column.getGenerator().replace(BRANCH_CODE, "#{branchCode}") + "),", false);
    }
}
