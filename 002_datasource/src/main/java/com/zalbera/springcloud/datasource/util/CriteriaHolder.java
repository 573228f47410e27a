package com.zalbera.springcloud.datasource.util;

import java.util.HashMap;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.entity.Example;

/**
 * Criteria on a table named at run time: each property is taken as its column name. Collected by
 * QueryUtils.queryTree2Map for the mapper XML (oredCriteria).
 */
public class CriteriaHolder extends Example.Criteria {

	public CriteriaHolder() {
		super(new HashMap<String, EntityColumn>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean containsKey(Object property) {
				return true;
			}

			@Override
			public EntityColumn get(Object property) {
				EntityColumn column = new EntityColumn();
				column.setProperty((String) property);
				column.setColumn((String) property);
				return column;
			}
		}, false, false);
	}
}
