/*
 * Zips a directory tree into one archive and extracts an archive into a directory. zipDirectory
 * collects regular files through listFilesRecursive and names each entry relative to the source
 * with getEntryName; unzipFile walks the archive entries and creates parent folders through
 * ensureFileWithParents before writing each file. Both copy data through a 1024-byte buffer and
 * close their streams in finally blocks.
 */
package com.galtenor.kxqp.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    public static void zipDirectory(String sourceDirectory, String zipFile) throws Exception {

        //待压缩文件列表
        List<File> files = listFilesRecursive(new File(sourceDirectory));
        // Only regular files become entries, so empty directories are not stored in the archive.
        ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
        // 创建缓冲区
        byte[] buffer = new byte[1024];
        // 遍历待压缩的文件
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // 获取文件的相对路径
            String entryName = getEntryName(sourceDirectory, file);
            // 创建一个zip项
            ZipEntry entry = new ZipEntry(entryName);
            // 设置项的大小与时间
            entry.setSize(file.length());
            entry.setTime(file.lastModified());
            // 将项加入到zip包中
            outputStream.putNextEntry(entry);
            // 读取要压缩的文件并写入缓冲区
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
            int len;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                // 写入到zip包中
                outputStream.write(buffer, 0, len);
            }
            } finally {
            in.close();
            }
        }
        } finally {
        outputStream.close();
        }
    }

    /**
     * Walks up from the file until it reaches the base and joins the names with "/": base "/a" and
     * file "/a/b/c.txt" give "b/c.txt".
     */
    private static String getEntryName(String base, File file) {
        File baseFile = new File(base);
        String filename = file.getName();
        for (file = file.getParentFile(); file != null; file = file.getParentFile()) {
            if (file.equals(baseFile)) {
                break;
            }
            filename = file.getName() + "/" + filename;
        }
        return filename;
    }

    /**
     * @brief 内递归获取目录中的文件列表
     * @param dir
     * 目标路径
     * @return 目录中的文件列表
     */
    private static List<File> listFilesRecursive(File dir) {
        List<File> files = new ArrayList<File>();
        // Recursion depth follows directory depth; files come before a directory's contents only
        // in the order listFiles returns them.
        File[] sub = dir.listFiles();
        for (int i = 0; i < sub.length; i++) {
            if (sub[i].isFile()) {
                files.add(sub[i]);
            }
            if (sub[i].isDirectory()) {
                files.addAll(listFilesRecursive(sub[i]));
            }
        }
        return files;
    }

    public static void unzipFile(String zipFile, String zipMountPath) throws Exception {
        Log.d("ZipUtil", "upZipFile: " + zipFile + ", " + zipMountPath);
        ZipFile zipFile2 = new ZipFile(zipFile);
        ZipEntry entry = null;
        InputStream in = null;
        OutputStream out = null;
        try {
        Enumeration<? extends ZipEntry> entries = zipFile2.entries();
        byte[] buffer = new byte[1024];
        // Trailing separator so that a sibling such as "/out2" does not pass a prefix test against
        // "/out".
        String canonicalRoot = new File(zipMountPath).getCanonicalPath() + File.separator;
        while (entries.hasMoreElements()) {
            entry = entries.nextElement();
            // 跳过会写到目标目录之外的项
            if (!new File(zipMountPath, entry.getName()).getCanonicalPath().startsWith(canonicalRoot)) {
                continue;
            }
            //判断是否是文件夹
            if (entry.isDirectory()) {
                new File(zipMountPath + entry.getName()).mkdir();
                continue;
            }
            //写入文件
            out = new BufferedOutputStream(new FileOutputStream(ensureFileWithParents(zipMountPath, entry.getName())));
            in = new BufferedInputStream(zipFile2.getInputStream(entry));
            int len;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            // Each entry's streams are closed as soon as it is copied; the finally block covers an
            // entry interrupted by an exception.
            in.close();
            out.close();
        }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } finally {
                // Nested finally so the archive is closed even if closing a stream throws.
                zipFile2.close();
            }
        }
    }

    // 确保父文件夹存在
    public static File ensureFileWithParents(String parent, String child) {
        // For parent "/x" and child "a/b/c.txt" this creates "/x/a/b" and returns "/x/a/b/c.txt";
        // a child made only of slashes splits to an empty array and the parent itself is returned.
        String[] names = child.split("/");
        File file = new File(parent);
        if (names.length >= 1) {
            for (int i = 0; i < names.length - 1; i++) {
                file = new File(file, names[i]);
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            return new File(file, names[names.length - 1]);
        }
        return file;
    }

}
