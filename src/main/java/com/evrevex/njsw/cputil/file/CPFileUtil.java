/*
 * Static helpers for files on Android: an MD5 hex string of a stream or file, byte counts shown as
 * readable sizes in two styles, a type guessed from the extension, deleting the first file whose
 * name starts with a key, copying an asset to a path, and creating directories. The File overload
 * of getFileMD5 opens a stream and hands it to the stream overload, which closes it on success and
 * on failure. Most errors are logged through CPLog or printed. Callers then get null or false
 * back, or the method simply returns, rather than an exception.
 */
package com.evrevex.njsw.cputil.file;

import android.content.Context;
import android.util.Log;

import com.evrevex.njsw.cputil.log.CPLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Locale;

public class CPFileUtil {
    private static final String TAG = CPFileUtil.class.getName();

    /**
     * 根据文件流得到MD5串
     * @param inputStream 传入的文件流
     * @return 返回文件MD5串
     */
    public static String getFileMD5(InputStream inputStream) {
        //建立一个缓存空间
        byte[] buffer = new byte[1024];
        MessageDigest md5 = null;
        try {
            //使用MD5创建MessageDigest对象
            md5 = MessageDigest.getInstance("MD5");
            int len;
            // Reads up to 1024 bytes per pass and feeds only the bytes actually read. The loop
            // ends only when read returns -1 at end of stream.
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                //将从输入流读到的值放到缓存中
                md5.update(buffer, 0, len);
            }
            //关闭输入流
            inputStream.close();
        } catch (Exception e) {
            // Any failure, including a read error or MD5 being unavailable, closes the stream
            // quietly and returns null, so callers must check for null.
            CPLog.logE(TAG, e.toString());
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            return null;
        }
        // digest() completes the hash over every byte fed in the loop, and its bytes and their
        // count go to Converter.getHexString.
        return Converter.getHexString(md5.digest(), md5.digest().length);
    }

    /**
     * 根据文件路径得到MD5串
     * @param file 传入的文件对象
     * @return 返回文件的MD5串
     */
    public static String getFileMD5(File file) {
        String fileMD5 = null;

        // A null file returns null without logging. A missing file logs the FileNotFoundException
        // and also returns null.
        if (null != file) {
            InputStream inputStream;
            try {
                inputStream = new FileInputStream(file);
                // No close is needed here because the stream overload closes inputStream itself.
                fileMD5 = getFileMD5(inputStream);
                CPLog.logD(TAG, file.getName() + "'s MD5 is:" + fileMD5);
            } catch (FileNotFoundException e) {
                CPLog.logE(TAG, e.toString());
            }
        }
        return fileMD5;
    }

    /**
     * 通过字节数算出要返回的正确类型的文件大小
     * @param fileS 文件大小，以byte为单位
     * @return 返回一个"0.00 B"或"0.00 KB"或"0.00 MB"或"0.00 GB"格式的字符串
     */
    public static String formatFileSize(long fileS) {
        // The "#.00" pattern always gives two decimals. Examples: 512 gives "512.00 B", and 1536
        // gives 1536 / 1024.0 = 1.5, so "1.50 KB". Sizes of 1 GB and up stay in GB, so 2 TB gives
        // "2048.00 GB".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeFormatStr = "";
        // Zero is handled on its own because "#.00" would render 0 as ".00" with no leading digit.
        // Negative input falls into the B branch, for example -5 gives "-5.00 B".
        if (0 == fileS)
            fileSizeFormatStr = "0.00 B";
        else if (fileS < 1024)
            fileSizeFormatStr = df.format((double) fileS) + " B";
        else if (fileS < 1048576)
            fileSizeFormatStr = df.format(fileS / 1024.0) + " KB";
        else if (fileS < 1073741824)
            fileSizeFormatStr = df.format(fileS / 1048576.0) + " MB";
        else
            fileSizeFormatStr = df.format(fileS / 1073741824.0) + " GB";
        return fileSizeFormatStr;
    }

    /**
     * 获取大段文本格式的文件大小。
     * @param file 要获取文件大小的对象
     * @return 返回一个规范的文件大小描述
     */
    public static String getFileSize(File file) {
        String fileSize = "";
        // File.length() is 0 for a file that does not exist, so a missing file yields "0B".
        long size = file.length();

        // Units are single letters with no space, and M is the largest. Example: 1536 bytes gives
        // 1.5F, which rounds to 1.50 and prints as "1.5K" because float printing drops trailing
        // zeros. 2 GB gives "2048.0M".
        if (size < 1024) {
            // 单位是B
            fileSize = size + "B";
        } else {
            float sizef = size / 1024F;
            if (sizef < 1024) {
                // 单位是K
                BigDecimal b = new BigDecimal(sizef);
                float f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                fileSize = f1 + "K";
            } else {
                // 单位是M
                sizef /= 1024F;
                BigDecimal b = new BigDecimal(sizef);
                float f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

                fileSize = f1 + "M";
            }
        }
        return fileSize;
    }

    /**
     * 根据文件扩展名获取文件类型
     * @param file 要获取文件类型的文件对象
     * @return 返回"epub"、"txt"、"umd"，无法识别时返回空串
     */
    public static String getFileType(File file) {
        String fileType = "";
        // Matching ignores case, so "Book.EPUB" gives "epub". Only the final suffix counts:
        // "a.txt.epub" gives "epub".
        String fname = file.getName().toLowerCase();

        if (fname.endsWith(".epub"))
            fileType = "epub";
        else if (fname.endsWith(".txt"))
            fileType = "txt";
        else if (fname.endsWith(".umd"))
            fileType = "umd";
        return fileType;
    }

    /**
     * 删除指定key文字的文件
     * @param dirRes 要删除文件的文件夹
     * @param keyName 待删除的文件的key
     * @return 返回一个boolean值说明是否完成了file的删除
     */
    public static boolean deleleFiles(File dirRes, String keyName) {
        // Returns false when the folder is missing or no regular file matches. Otherwise it
        // returns the result of deleting the first match.
        boolean isSucceedDelete = false;
        File dir = dirRes;
        if (!dir.exists()) {
            return isSucceedDelete;
        } else {
            File[] files = dir.listFiles();
            // Subdirectories are skipped and only the first matching file is deleted.
            // File.listFiles has no guaranteed order, so with several matches the listing order
            // decides which one goes.
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    String oneFile = files[i].getName().toLowerCase(Locale.US);
                    // Both names are lowercased with Locale.US before the prefix test, so key
                    // "Cover" matches "cover_1.jpg".
                    if (oneFile.startsWith(keyName.toLowerCase(Locale.US), 0)) {
                        isSucceedDelete = files[i].delete();
                        break;
                    }
                }
            }
            return isSucceedDelete;
        }
    }

    /**
     * 从assets目录中复制文件到指定路径
     * @param context 全局上下文对象，用以获取Asset对象
     * @param isCover 是否覆盖已存在的文件
     * @param assetsFileName 要复制的assets中的文件
     * @param dir 目标文件路径
     */
    public static void copyFromAssetsToSdcard(Context context, boolean isCover, String assetsFileName, String dir) {
        //如果不允许覆盖已有文件，则需要先判断文件是否存在，当找到该文件时，直接return
        File file = new File(dir);
        // dir is the full destination file path, not a folder. With isCover false, an existing
        // file is left untouched.
        if (!isCover && file.exists())
            return;

        // 把asset中的文件拷贝到SDCard
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getResources().getAssets().open(assetsFileName);
            String newFileName = dir ;
            // Creates or truncates the target. If its parent folder is missing this throws
            // FileNotFoundException, which is printed, and nothing is written.
            fos = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            // read returns -1 only at end of stream, so the >= 0 test copies every chunk,
            // including any zero-length read.
            while ((byteCount = is.read(buffer)) >= 0) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 创建指定的路径的文件夹
     *
     * @param dirPath 文件夹的路径
     */
    public static void makeDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // mkdirs also creates missing parent folders. Its true or false result is logged at
            // error level either way.
            boolean ret = dir.mkdirs();
            Log.e("CPFIleutil ", "" + ret);
        }
    }
}
