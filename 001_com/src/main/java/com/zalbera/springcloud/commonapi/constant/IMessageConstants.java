package com.zalbera.springcloud.commonapi.constant;

/**
* @ClassName: IMessageConstants
* @Description 业务级提示常量
*
*/
public interface IMessageConstants {

	//无分支
	String BRANCHCODE_ISNULL = "File upload branchCode parameters are required";
	//文件上传成功
    String FILE_UPLOAD_SUCCESS = "File upload is successed";
	//文件上传失败
    String FILE_UPLOAD_FAILED = "File upload is Failed";
}
