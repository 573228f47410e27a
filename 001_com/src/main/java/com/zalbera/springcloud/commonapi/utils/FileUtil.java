package com.zalbera.springcloud.commonapi.utils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 文件工具类
 */
public class FileUtil {
    /**
     * 从文件路径得到带有盘符的全称<br>
     * 实例：C:/temp/cc.txt，将返回 C:/temp/
     *
     * @param filePath      文件路径[full]
     * @return              带有盘符的全称
     */
    public String getFullPath(String filePath) {
        return FilenameUtils.getFullPath(filePath);
    }

    /**
     * 从文件路径得到除盘符及文件名之外的部分<br>
     * 实例：C:/temp/cc.txt，将返回temp/
     * @param filePath      [full]
     * @return String
     */
    public String getPath(String filePath) {
        return FilenameUtils.getPath(filePath);
    }

    /**
     * 获取文件名称
     *
     * @param filePath      文件路径[full]
     * @return
     */
    public String getFileName(String filePath) {
        return FilenameUtils.getName(filePath);
    }

    /**
     * 获取文件名称(不包含后缀名)
     *
     * @param filePath      文件路径[full]
     * @return
     */
    public String getBaseFileName(String filePath) {
        return FilenameUtils.getBaseName(filePath);
    }

    /**
     * 获取扩展名
     *
     * @return
     */
    public String getExtension(String filePath) {
        return FilenameUtils.getExtension(filePath);
    }

    /**
     * 获取无扩展名的路径
     *
     * @param filePath      文件路径[full]
     * @return
     */
    public String getPathWithNoExtension(String filePath) {
        return FilenameUtils.getFullPath(filePath) + FilenameUtils.getBaseName(filePath);
    }

    /**
     * 创建目录
     *
     * @param path 路径[full]
     */
    public boolean mkDir(String path) {
        try {
            FileUtils.forceMkdir(new File(path));
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * 删除目录
     *
     * @param path 路径[full]
     */
    public boolean rmDir(String path) {
        try {
            FileUtils.deleteDirectory(new File(path));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param fileName full
     * @return boolean true:是;
     */
    public boolean exists(String fileName)
    {
        return new File(fileName).exists();
    }

    /**
     *
     * 处理文件路径的间隔符
     *
     * @param fileName            文件路径[full]
     * @param headNeedSeparator   文件路径头是否需要间隔符 true:是；
     * @param endNeedSeparator    文件路径尾是否需要间隔符 true:是；
     *
     * @return
     */
    public String doSeparator(String fileName, boolean headNeedSeparator, boolean endNeedSeparator) {

        if (headNeedSeparator) {
            fileName = fileName.startsWith(File.separator) ? fileName :  File.separator + fileName;
        }
        else {
            fileName = fileName.startsWith(File.separator) ? fileName.substring(1) :  fileName;
        }

        if (endNeedSeparator) {
            fileName = fileName.endsWith(File.separator) ? fileName :  fileName + File.separator;
        }
        else {
            fileName = fileName.endsWith(File.separator) ? fileName.substring(0, fileName.length() - 1) :  fileName;
        }

        return fileName;
    }

}
