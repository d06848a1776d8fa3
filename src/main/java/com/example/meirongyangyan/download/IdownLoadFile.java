/*
 * Download contract: each entry gives its own file URL and a list of further entries of the same
 * type.
 */
package com.example.meirongyangyan.download;

import java.util.List;

/**
 * 可下载的条目：自身的文件地址和要下载的文件列表
 */
public interface IdownLoadFile {
    String getFileUrl();

    List<IdownLoadFile> getFileList();
}
