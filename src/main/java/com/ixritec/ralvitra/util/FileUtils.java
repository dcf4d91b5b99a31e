package com.ixritec.ralvitra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * sdk根目录({@link AppConfig#rootPath})下的文件操作
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    private static File file(String folder, String name) {
        String path = AppConfig.rootPath;
        if (folder != null) {
            path += File.separator + folder;
        }
        return new File(path, name);
    }

    /**
     * 根目录下folder(可为null)中是否有name
     */
    public static boolean exists(String folder, String name) {
        return file(folder, name).exists();
    }

    /**
     * 删除根目录下folder中的文件或目录
     */
    public static boolean delete(String folder, String name) {
        return deleteAll(file(folder, name));
    }

    private static boolean deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        return f.delete();
    }

    /**
     * 重命名根目录下folder中的文件或目录
     */
    public static boolean rename(String folder, String from, String to) {
        return file(folder, from).renameTo(file(folder, to));
    }

    /**
     * 读取根目录下folder中的文本文件，不存在或读取失败时返回null
     */
    public static String readFile(String folder, String name) {
        File f = file(folder, name);
        if (!f.isFile()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            Logger.error(TAG, "readFile error : " + e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * 解压zip文件到目录
     */
    public static void unzip(String zipPath, String destPath) throws IOException {
        File dest = new File(destPath);
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                String outPath = out.getCanonicalPath();
                String destRoot = dest.getCanonicalPath();
                if (!outPath.equals(destRoot) && !outPath.startsWith(destRoot + File.separator)) {
                    throw new IOException("Zip entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                } finally {
                    os.close();
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * 目录中的文件数
     *
     * @param recursive 是否包含子目录中的文件
     */
    public static long countFiles(File dir, boolean recursive) {
        File[] children = dir.listFiles();
        if (children == null) {
            return 0;
        }
        long count = 0;
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) {
                    count += countFiles(child, true);
                }
            } else {
                count++;
            }
        }
        return count;
    }
}

