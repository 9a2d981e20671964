/*
 * Plain holder that pairs a page count with a file id. fileId is a boxed Long and can be null,
 * while an unset pageNum reads 0.
 */
package kd.ai.cvp.entity;

/**
 * 算法服务返回的文件页码数与文件id
 */
public class AlgoPageNumAndFileIdVO {
    private int pageNum;
    private Long fileId;

    public int getPageNum() { return pageNum; }
    public void setPageNum(int pageNum) { this.pageNum = pageNum; }
    public Long getFileId() { return fileId; }
    public void setFileId(Long fileId) { this.fileId = fileId; }
}
