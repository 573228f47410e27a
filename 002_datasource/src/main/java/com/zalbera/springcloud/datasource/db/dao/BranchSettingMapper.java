/*
 * Mapper behind BranchSettingService: alongside the inherited entity operations, its generic table
 * methods each take one map holding "_tableName", column lists and query values filled in by the
 * service, and further calls insert a db user, create a database and read the current time.
 */
package com.zalbera.springcloud.datasource.db.dao;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.datasource.mapper.MyMapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.mapstruct.Mapper;

@Mapper
public interface BranchSettingMapper extends MyMapper<BranchSettingInfo> {

	Long getTableRecordCount(Map<String,Object> map);
	List<Map<String,Object>> queryTableRecordForList(Map<String,Object> map);
	void insertTableRecord(Map<String,Object> map);
	void batchInsertTableRecord(Map<String,Object> map);
	void deleteTableRecord(Map<String,Object> map);
	void updateTableRecord(Map<String,Object> map);
	
	void insertDBUser(BranchSettingInfo branchSettingInfo);

	String createDataBase(BranchSettingInfo branchSettingInfo);
	
	Date getCurrentTime();

}
