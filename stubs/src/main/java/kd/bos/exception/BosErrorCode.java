// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.exception;

public class BosErrorCode {
    public static ErrorCode downloadFailed = new ErrorCode("downloadFailed", "文件下载失败");
    public static ErrorCode fileIsExistFailed = new ErrorCode("fileIsExistFailed", "文件不存在");
}
