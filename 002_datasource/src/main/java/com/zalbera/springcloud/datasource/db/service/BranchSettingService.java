/*
 * Wraps BranchSettingMapper for callers that work on any table by name. Each table method turns a
 * QueryTree into a parameter map with QueryUtils, adds "_tableName" and any column lists under
 * underscore keys, and passes the map to the matching mapper call. It also queries branch settings
 * by status and domain through the inherited example-based select, and forwards the db user,
 * database creation and current-time calls.
 */
package com.zalbera.springcloud.datasource.db.service;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.commonapi.utils.DateUtil;
import com.zalbera.springcloud.datasource.base.BaseService;
import com.zalbera.springcloud.datasource.db.dao.BranchSettingMapper;
import com.zalbera.springcloud.datasource.util.QueryUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
@Component
public class BranchSettingService extends BaseService<BranchSettingInfo> {

	@Autowired
	private BranchSettingMapper mapper;
	
	public Long getTableRecordCount(String _tableName, QueryTree queryTree ){
		Map<String,Object> map = QueryUtils.queryTree2Map(queryTree);
		map.put("_tableName", _tableName);
		return mapper.getTableRecordCount(map);
	}
	public List<Map<String,Object>> queryTableRecordForList(String _tableName, QueryTree queryTree,String... _selectColumns ){
		Map<String,Object> map = QueryUtils.queryTree2Map(queryTree);
		map.put("_tableName", _tableName);
		// Columns are passed only when the first one is non-blank; otherwise no "_selectColumns"
		// key is set and the mapper receives none.
		if(null!=_selectColumns && _selectColumns.length>0 && StringUtils.isNotBlank(_selectColumns[0])){
			map.put("_selectColumns", Arrays.asList(_selectColumns) );
		}
		return mapper.queryTableRecordForList(map);
	}
	public void insertTableRecord(String _tableName, String[] _insertColumns, Map<String,Object> map ){
		// Writes the table and column keys into the caller's own map, so that map comes back
		// changed after the insert.
		map.put("_tableName", _tableName);
		map.put("_insertColumns", Arrays.asList(_insertColumns));
		mapper.insertTableRecord(map);
	}
	public void batchInsertTableRecord(String _tableName, String[] _insertColumns, List<?> _insertRecords ){
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("_tableName", _tableName);
		map.put("_insertColumns", Arrays.asList(_insertColumns));
		map.put("_insertRecords", _insertRecords);
		mapper.batchInsertTableRecord(map);
	}
	public void deleteTableRecord(String _tableName, QueryTree queryTree ){
		Map<String,Object> map = QueryUtils.queryTree2Map(queryTree);
		map.put("_tableName", _tableName);
		mapper.deleteTableRecord(map);
	}
	public void updateTableRecord(String _tableName, String[] _updateColumns, Map<String, Object> data, QueryTree queryTree ){
		Map<String,Object> map = QueryUtils.queryTree2Map(queryTree);
		map.put("_tableName", _tableName);
		map.put("_updateColumns", Arrays.asList(_updateColumns));
		// Data values are merged after the control keys, so a data entry named "_tableName" or
		// "_updateColumns" would replace them.
		map.putAll(data);
		mapper.updateTableRecord(map);
	}
	
	public List<BranchSettingInfo> queryBranchSettingByExample(BranchSettingInfo branchSettingInfo){
		Example example =new Example(branchSettingInfo.getClass());
		example.createCriteria().andEqualTo("status",branchSettingInfo.getStatus());
		if(StringUtils.isNotBlank(branchSettingInfo.getBranchDomain())){
			// getOredCriteria().get(0) is the criteria created just above, so the domain condition
			// is ANDed with status, e.g. status normal and one given domain.
			example.getOredCriteria().get(0).andEqualTo("branchDomain",branchSettingInfo.getBranchDomain());
		}
		return this.selectByExample(example);
	}
	
	public void insertDBUser(BranchSettingInfo branchSettingInfo){
		mapper.insertDBUser(branchSettingInfo);
	}
	
	public void installDataBase(BranchSettingInfo branchSettingInfo){
		mapper.createDataBase(branchSettingInfo);
	}
	public Response<String> getCurrentTimeStr() {
		Date currentTime = mapper.getCurrentTime();
		// The time comes from the mapper, not the local clock, and is formatted with a 24-hour
		// clock.
		return new Response<String>(DateUtil.format(currentTime, "yyyy-MM-dd HH:mm:ss"));
	}

	@Override
	public boolean cacheable() {
		return false;
	}

}
