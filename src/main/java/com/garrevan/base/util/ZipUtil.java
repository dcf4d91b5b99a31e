/*
 * Reads, writes and builds zip archives on the file system. unzipFile and unzipDeviceResource
 * first scan an archive only to decide whether image file name suffixes should be stripped, then
 * open the same file again and pass it to unzipStream, which does the actual extraction under a
 * target folder. zipFile packs a file or a whole folder by calling addToZip, which walks folders
 * recursively and writes into one shared ZipOutputStream. No state is shared between calls except
 * the TAG used for logging.
 */
package com.garrevan.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * <ul>
 * <li>说明:压缩文件工具类</li>
 * </ul>
 */
public class ZipUtil
{

    /**
     * <ul>
     * <li>说明:TAG </li>
     * </ul>
     */
    private  static final String TAG = "c0";

    /**
     * Lists entries in stream order without extracting anything; the returned File objects hold
     * only relative entry paths and are never created on disk. includeFolder and includeFile pick
     * which kinds of entry are kept, so passing false for both always returns an empty list.
     */
    public static List<File> listZipFiles(String zipFile, boolean includeFolder, boolean includeFile) throws Exception
    {
        List<File> fileList = new ArrayList<File>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry zipEntry;
        String path;
        File file;
        while ((zipEntry = in.getNextEntry()) != null)
        {
            path = zipEntry.getName();
            if (zipEntry.isDirectory())
            {
                // Directory entry names end with a trailing slash, which is cut off, so "res/"
                // becomes the File "res".
                path = path.substring(0, path.length() - 1);
                file = new File(path);
                if (includeFolder)
                {
                    fileList.add(file);
                }
            }
            else
            {
                file = new File(path);
                if (includeFile)
                {
                    fileList.add(file);
                }
            }
        }
        in.close();
        return fileList;
    }

    /**
     * 
     * <ul>
     * <li>说明:将压缩文件解压缩到目标路径</li>
     * @param sourceFileName
     * @param unZipFilePath
     * @throws IOException
     */
    public static void unzipFile(String sourceFileName, String unZipFilePath)
            throws IOException
    {
        // 是否去掉图片文件名后缀，包内先出现index.html时不去掉
        boolean stripSuffix = true;
        // First pass: the archive is read only to choose stripSuffix, and no data is written.
        Logger.logError(TAG, "unzip file:" + sourceFileName);

        InputStream inputStream = new FileInputStream(sourceFileName);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);

        ZipEntry zipEntry = null;
        while ((zipEntry = zipInputStream.getNextEntry()) != null)
        {
            String name = zipEntry.getName();
            if (name == null)
                continue;

            // Whichever marker appears first wins because both branches break: "design.xml" keeps
            // stripping on, while "index.html" outside any "help/" path turns it off. If neither
            // marker appears, stripping stays on.
            if (name.contains("design.xml"))
            {
                stripSuffix = true;
                inputStream.close();
                break;
            }
            if (name.contains("index.html") && !name.contains("help/"))
            {
                stripSuffix = false;
                inputStream.close();
                break;
            }
        }
        // A fresh stream is opened because a ZipInputStream cannot rewind to the first entry after
        // the scan.
        inputStream = new FileInputStream(sourceFileName);
        unzipStream(inputStream, unZipFilePath, stripSuffix);
    }

    /**
     * 
     * <ul>
     * <li>说明:将路径下的文件。压缩到zipFileName</li>
     * @param filePath
     * @param zipFileName
     * @throws Exception
     */
    public static void zipFile(String filePath, String zipFileName)
            throws Exception
    {

        // Entry names are taken relative to the parent of filePath, so zipping "/data/pkg"
        // produces entries that begin with "pkg". finish() writes the archive's central directory
        // before the file is closed.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
        File file = new File(filePath);
        addToZip(file.getParent() + File.separator, file.getName(), out);
        out.finish();
        out.close();
    }

    /**
     * 
     * <ul>
     * <li>说明:解压设备资源包</li>
     * @param sourceFileName
     * @param unZipFilePath
     * @throws IOException
     */
    public static void unzipDeviceResource(String sourceFileName, String unZipFilePath)
            throws IOException
    {

        // 是否去掉图片文件名后缀
        boolean stripSuffix = true;
        // Here the scan uses ZipFile, which visits entries in central-directory order.
        // "design.xml" ends the scan and keeps the current flag. "index.html" outside "help/" sets
        // the flag to false but lets scanning go on. A settings file whose remove_suffix is true
        // sets the flag back to true and ends the scan.
        boolean unzipResSetting = false; // 是否执行设备文件解压规则
        Logger.logError(TAG, "unZipDeviceRes file :" + sourceFileName);
        ZipFile zipFile = new ZipFile(sourceFileName);
        Enumeration<?> entries = zipFile.entries();
        while (entries.hasMoreElements())
        {
            ZipEntry zipEntry = (ZipEntry) entries.nextElement();
            String name = zipEntry.getName();
            if (name == null)
                continue;
            
            if (name.contains("design.xml"))
            {
                break;
            }
            
            if (name.contains("index.html") && !name.contains("help/"))
            {
                stripSuffix = false;
                continue;
            }

            if (name.contains("image_unzip_setting.txt"))
            {
                StringBuilder sb = new StringBuilder();
                // The settings file's lines are joined without line breaks before being parsed as
                // JSON.
                Scanner scanner = new Scanner(zipFile.getInputStream(zipEntry));
                while (scanner.hasNextLine())
                {
                    sb.append(scanner.nextLine());
                }
                scanner.close();
                
                try
                {
                    JSONObject json = new JSONObject(sb.toString());
                    // A missing remove_suffix key counts as true. A false value leaves stripSuffix
                    // unchanged, and scanning continues.
                    unzipResSetting = json.optBoolean("remove_suffix", true);
                    Logger.logWarn(TAG , "unZipDeviceRes 读取到image_unzip_setting : " + unzipResSetting);
                    if (unzipResSetting)
                    {
                        // 执行设备文件解压规则
                        stripSuffix = true;
                        break;
                    }
                }
                catch (Exception e)
                {
                    // A parse failure is only logged, and the scan moves on to the next entry.
                    Logger.logWarn(TAG , "unZipDeviceRes : " + e.getMessage());
                }
            }
            
        }
        zipFile.close();
        Logger.logError(TAG, "unZipDeviceRes file 1:");

        // Extraction always reads a newly opened stream, independent of the ZipFile used for the
        // scan.
        InputStream inputStream = new FileInputStream(sourceFileName);
        unzipStream(inputStream, unZipFilePath, stripSuffix);
    }

    /**
     * 
     * <ul>
     * <li>说明:将输入流中的压缩数据，解压缩到目标路径</li>
     * @param inputStream
     * @param unZipFilePath
     * @throws IOException
     */
    public static void unzipStream(InputStream inputStream,
            String unZipFilePath) throws IOException
    {
        // This overload always strips suffixes.
        unzipStream(inputStream, unZipFilePath, true);
    }

    /**
     * @param inputStream
     * @param unZipFilePath
     * @param isDeleteIndex 是否去掉图片文件名后缀
     * @throws IOException
     */
    public static void unzipStream(InputStream inputStream,
            String unZipFilePath, boolean isDeleteIndex) throws IOException
    {
        long start = System.currentTimeMillis();
        File folder = new File(unZipFilePath);
        if (!folder.exists())
        {
            boolean flag = folder.mkdirs();
            Logger.logWarn(TAG,
                    "create zip output folder[" + unZipFilePath + "]:" + flag);
        }

        ZipInputStream zipInputStream = null;
        try
        {
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                String name = zipEntry.getName();
                // 校验文件名是否包含空格
                if (name.contains(" "))
                {
                    Logger.logWarn(TAG, name
                            + " is forbidden for file name. White space should not in file name.");
                    continue;
                }
                // Only the first path segment is created here, for example "a" for "a/b/c.png";
                // deeper parent folders are made later, just before each file is written.
                if (name.contains(File.separator))
                {
                    new File(unZipFilePath
                            + File.separator
                            + name.substring(0, name.indexOf(File.separator)))
                            .mkdirs();
                }

                if (zipEntry.isDirectory())
                {
                    // 获取文件夹名
                    String sourceLn = name.substring(0, name.length() - 1);
                    new File(unZipFilePath + File.separator + sourceLn).mkdirs();
                }
                else
                {
                    // 处理图片文件名后缀
                    if (isDeleteIndex)
                    {
                        // Stripping happens before the target path is built, so the file is
                        // written to disk under the changed name.
                        name = CommonUtils.stripImageSuffix(name);
                    }
                    // The canonical-path check requires the resolved file to lie strictly inside
                    // the target folder. Appending the separator stops "/out2/x" from matching the
                    // prefix "/out", and names that climb out with "../" are skipped.
                    File file = new File(unZipFilePath + File.separator + name);
                    // 跳过解压到目标路径之外的条目
                    if (!file.getCanonicalPath().startsWith(
                            new File(unZipFilePath).getCanonicalPath() + File.separator))
                    {
                        Logger.logWarn(TAG, name
                                + " can not unzip from zip file, please check!");
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    // 创建文件
                    try
                    {
                        // When the file already exists, createNewFile returns false, so the old
                        // file is deleted and an empty one is created before the entry's bytes are
                        // copied in.
                        boolean isCreated = file.createNewFile();
                        if (!isCreated)
                        {
                            file.delete();
                            file.createNewFile();
                        }
                    }
                    catch (IOException e)
                    {
                        Logger.logWarn(TAG, name
                                + " can not unzip from zip file, please check!");
                        continue;
                    }
                    FileOutputStream outputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    // read returns -1 at the end of the current entry, not the end of the archive,
                    // so each file receives only its own bytes.
                    while ((read = zipInputStream.read(buffer)) > 0)
                    {
                        outputStream.write(buffer, 0, read);
                        outputStream.flush();
                    }
                    outputStream.close();
                }

            }
            Logger.logError(TAG, "unzip consume time:"
                    + (System.currentTimeMillis() - start) + "ms");
        }
        catch (Exception e)
        {
            // The exception is logged and rethrown, so callers still see the failure. The finally
            // block closes the ZipInputStream, which also closes the stream the caller passed in.
            Logger.logWarn(TAG, "unZipFolder error : " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (zipInputStream != null)
            {
                try
                {
                    zipInputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * <ul>
     * <li>说明:私有压缩zip间接函数 </li>
     * @param rootPath
     * @param file
     * @param dos
     * @throws Exception
     */
    private static void addToZip(String rootPath, String file, ZipOutputStream dos) throws Exception
    {

        // A null output stream makes the call do nothing.
        if (dos == null)
            return;

        File f = new File(rootPath + file);

        if (f.isFile())
        {
            // The entry name is the path relative to rootPath, so the archive keeps the folder
            // layout below the zipped item.
            ZipEntry entry = new ZipEntry(file);
            FileInputStream in = new FileInputStream(f);
            dos.putNextEntry(entry);
            int b;
            byte[] data = new byte[4096];
            while ((b = in.read(data)) != -1)
            {
                dos.write(data, 0, b);
            }
            in.close();
            dos.closeEntry();
        }
        else
        {
            String[] fileLi = f.list();
            // Only empty folders get an entry of their own, named with a trailing separator, so
            // they survive extraction. Non-empty folders appear in the archive only through the
            // files they contain.
            if (fileLi.length <= 0)
            {
                // 空目录
                ZipEntry entry = new ZipEntry(file + File.separator);
                dos.putNextEntry(entry);
                dos.closeEntry();
            }
            for (int i = 0; i < fileLi.length; i++)
            {
                // 生成下一层目录项
                addToZip(rootPath, file + File.separator + fileLi[i], dos);
            }
        }
    }

}
