/*
 * Enumerates the message types for changes to users, organizations, schools, classes, students,
 * parents, teachers, terms, timetables, dictionaries and administrative-class teaching, each
 * pairing a numeric string code with a Chinese description. Codes run from "1" to "45" in
 * declaration order, in fifteen groups of three per entity. getByCode maps an incoming code string
 * back to its constant by scanning values() in that order.
 */
package com.zalbera.springcloud.commonapi.constant;

import org.apache.commons.lang.StringUtils;

/** 
* @ClassName: IMsgType 
* @Description 消息类型，包括用户消息和管理消息
*
*/
public enum IMsgType {
	
	//用户类型
	USER_UPDATE("1","变更用户"),
	USER_ADD("2","新增用户"),
	USER_DEL("3","删除用户"),
	
	
	//机构类型
	ORG_UPDATE("4","变更机构"),
	ORG_ADD("5","新增机构"),
	ORG_DEL("6","删除机构"),
	
	//学校数据类型
	SCHOOL_UPDATE("7","变更学校"),
	SCHOOL_ADD("8","新增学校"),
	SCHOOL_DEL("9","删除学校"),
	
	CLASS_UPDATE("10","变更班级"),
	CLASS_ADD("11","新增班级"),
	CLASS_DEL("12","删除班级"),
	
	STUDENT_UPDATE("13","变更学生"),
	STUDENT_ADD("14","新增学生"),
	STUDENT_DEL("15","删除学生"),
	
	PARENT_UPDATE("16","变更家长"),
	PARENT_ADD("17","新增家长"),
	PARENT_DEL("18","删除家长"),
	
	TEACHER_UPDATE("19","变更教师"),
	TEACHER_ADD("20","新增教师"),
	TEACHER_DEL("21","删除教师"),
	
	TEACH_UPDATE("22","变更任课"),
	TEACH_ADD("23","新增任课"),
	TEACH_DEL("24","删除任课"),
	
	TERM_UPDATE("25","变更学期"),
	TERM_ADD("26","新增学期"),
	TERM_DEL("27","删除学期"),
	
	/**
	 * These three reuse the same descriptions as the CLASS group, so only the code or the constant
	 * name tells them apart.
	 */
	TEACH_CLASS_UPDATE("28","变更班级"),
	TEACH_CLASS_ADD("29","新增班级"),
	TEACH_CLASS_DEL("30","删除班级"),
	
	TIMETABLE_SYNC("31","作息同步"),
	TIMETABLE_UPDATE("32","作息消息占位"),
	TIMETABLE_DEL("33","作息删除"),
	
	CURRICULUMWEEK_SYNC("34","同步周课表"),
	CURRICULUMWEEK_UPDATE("35","周课表消息占位"),
	CURRICULUMWEEK_DEL("36","删除周课表"),
	
	CURRICULUMDAY_ADD("37","新增日课表"),
	CURRICULUMDAY_UPDATE("38","修改日课表"),
	CURRICULUMDAY_DEL("39","删除日课表"),
	
	DICTITEM_ADD("40","新增字典"),
	DICTITEM_UPDATE("41","修改字典"),
	DICTITEM_DEL("42","删除字典(占位)"),
	
	  //行政班任课与学校共同
		AD_TEACH_UPDATE("43","变更行政班任课"),
		AD_TEACH_ADD("44","新增行政班任课"),
		AD_TEACH_DEL("45","删除行政班任课");
	
    /**
     * Mutable through setCode, and enum constants are single shared instances, so a change here is
     * seen by every user and by getByCode.
     */
    private String code;

    private String desc;
    
    IMsgType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
    
    /**
     * Compares the given code against each constant's current getCode() with equals, first match
     * wins; for example "3" yields USER_DEL. A null or empty code, or one matching nothing such as
     * "46", returns null, so callers must check for null.
     */
    public static  IMsgType getByCode(String code){
    	if (StringUtils.isNotEmpty(code)){
    		IMsgType[] enums =IMsgType.values();
    		for (int i = 0; i < enums.length; i++) {
				if (code.equals(enums[i].getCode())){
					return enums[i];
				}
			}
    	}
    	return null;
    }
    
    
}
