/*
 * Stream helpers for serving file content with HTTP Range requests. getRangeSize parses a start
 * offset from the Range header. setContentLength subtracts that offset from the response's content
 * length, and skip discards that many bytes from the input, after which copy moves the rest.
 * setContentLength and skip each reparse the header, so they agree on one request.
 */
package com.zalbera.springcloud.commonapi.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * 描述: IO流相关工具. <br>
 * 
 */

public class IOUtils {

    private static Logger log = Logger.getLogger(IOUtils.class);

    /**
     * Servlet header lookups ignore case, so this matches the standard "Range" header.
     */
    private static final String HEADER_RANGE = "RANGE";

    /**
     * 
     * 将输入流InputStream的数据，写入到OutputStream输出流中.
     *
     * @param input
     * @param output
     * @return
     * @throws IOException
     */
    public static long copy(InputStream input, OutputStream output)
            throws IOException {
        // 缓存字节个数，1M
        byte[] buffer = new byte[1024 * 1024];
        // Reads in 1 MiB chunks until read returns -1 and returns the total bytes written; neither
        // stream is closed here.
        int n = 0;
        long count = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * 设置HttpServletResponse的ContentLength.
     *
     * @param req
     * @param rsp
     * @param fileLen
     */
    public static void setContentLength(HttpServletRequest req,
            HttpServletResponse rsp, Long fileLen) {
        // A null or negative length leaves the header unset. Example: length 1000 with
        // "bytes=200-" gives a content length of 800.
        if (fileLen == null || fileLen < 0) {
            return;
        }
        Long skip = IOUtils.getRangeSize(req);
        if (skip != null) {
            fileLen = fileLen - skip;
        }
        if (log.isDebugEnabled()) {
            log.debug("fileId is "
                    + (req.getParameter("fileId") == null ? "" : req
                            .getParameter("fileId")) + ", skip size is " + skip
                    + " , the response contentlenth is " + fileLen);
        }
        rsp.setContentLengthLong(fileLen);
    }

    /**
     * 如果请求包含 Range 属性头，跳过请求的指定范围部分字节.
     *
     * @param req
     * @param in
     * @throws IOException
     */
    public static void skip(HttpServletRequest req, InputStream in)
            throws IOException {
        Long skip = IOUtils.getRangeSize(req);
        if (skip != null && in != null) {
            // The commons-io skip keeps reading until the requested count is skipped or the stream
            // ends.
            org.apache.commons.io.IOUtils.skip(in, skip);
        }
    }

    /**
     * 
     * 根据HTTP HEADER 'RANGE'确定需要跳过的大小.
     *
     * @param req
     * @return
     */
    public static Long getRangeSize(HttpServletRequest req) {
        // 首先判断是否是Range请求
        String range = req.getHeader(HEADER_RANGE);
        if (StringUtils.isNotBlank(range)) {
            log.debug("fileId is "
                    + (req.getParameter("fileId") == null ? "" : req
                            .getParameter("fileId")) + ", http header["
                    + HEADER_RANGE + "] is : " + range);
            Long skip = null;
            // 去掉前缀
            range = StringUtils.remove(range, "bytes=");
            // Examples after the prefix is removed: "0-499" gives 0, "500-" gives 500, "-500"
            // gives 0, "500-999" gives 500 and "700" gives 700.
            try {
                // 如果以0-开头，或者以-结尾
                if (StringUtils.startsWith(range, "0-")
                        || StringUtils.endsWith(range, "-")) {
                    skip = Long.valueOf(StringUtils.substringBefore(range, "-"));
                }
                // 如果以-开头
                else if (StringUtils.startsWith(range, "-")) {
                    skip = 0L;
                }
                // 不以-开头或结尾且包含-，应该是 "a-b" 的形式
                else if (!StringUtils.startsWith(range, "-")
                        && !StringUtils.endsWith(range, "-")
                        && StringUtils.contains(range, "-")) {
                    skip = Long.valueOf(StringUtils.substringBefore(range, "-"));
                }
                else {
                    skip = Long.valueOf(range);
                }
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
                log.error("fileId is "
                        + (req.getParameter("fileId") == null ? "" : req
                                .getParameter("fileId")) + ", range is "
                        + req.getHeader(HEADER_RANGE)
                        + ", getRangeSize error ,the error message is : " + e);
                // An unparseable value is logged and treated as no range, so setContentLength and
                // skip leave the full content in place.
                skip = null;
            }
            return skip;
        }
        else {
            return null;
        }
    }

}
