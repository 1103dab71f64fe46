/*
 * Reads an APK as a zip archive to find a channel name carried in the name of a marker directory
 * entry, and computes a file's MD5 as lowercase hex. The channel name comes from the first
 * matching directory entry. md5File streams the whole file through a DigestInputStream, then
 * passes the digest to toHexString, which finishes it and formats the bytes. Neither public method
 * throws: detectChannelName falls back to an empty string and md5File to null.
 */
package cn.m4399.operate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import cn.m4399.recharge.utils.common.Logger;

public class ApkUtil {

    /**
     * ZipFile获取渠道号名称
     *
     * @return 获取渠道号名称
     */
    public static String detectChannelName(String apkPath) {
        Logger.debug("Start at: " + System.currentTimeMillis());

        // Stays empty when the archive can't be opened or no entry matches, so callers get ""
        // rather than null.
        String channelName = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(apkPath);
            if (zipfile != null) {
                for (Enumeration<? extends ZipEntry> enumeration = zipfile.entries(); enumeration.hasMoreElements();) {
                    ZipEntry zipEntry = enumeration.nextElement();
                    String entryName = zipEntry.getName();
                    // Only zero-size directory entries whose name contains the marker path
                    // qualify; files inside that directory are skipped.
                    if (zipEntry.isDirectory() && zipEntry.getSize() == 0 && entryName.indexOf("assets/m4399") != -1) {
                        // Takes the text after the first underscore up to the last slash, e.g.
                        // "assets/m4399_abc/" gives "abc".
                        channelName = entryName.substring(entryName.indexOf('_') + 1, entryName.lastIndexOf("/"));
                        break;
                    }
                }
                zipfile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.info("End at: " + System.currentTimeMillis() + ", detect channel name: " + channelName);
        return channelName;

    }

    /**
     * 计算文件的MD5
     */
    public static String md5File(File file){
        // Null, missing or non-regular files give null without opening anything.
        if(file == null || !file.exists()||!file.isFile())
            return null;
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            DigestInputStream distin=new DigestInputStream(in=new FileInputStream(file),digest);
            // The body is empty because reading through the DigestInputStream feeds every byte
            // into the digest.
            while ((len = distin.read(buffer)) != -1){}
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        catch (IOException e){
            e.printStackTrace();
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the whole file was read, so the digest covers all of its bytes.
        return toHexString(digest);
    }

    private static String toHexString(MessageDigest digest)
    {
        if(digest==null)
            return null;
        // digest() finishes the hash; for MD5 it yields 16 bytes, which become 32 hex characters.
        byte[] md5Bytes = digest.digest();
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++)
        {
            // Masking with 0xFF turns the signed byte into 0..255, and single digits get a leading
            // zero, e.g. byte 10 gives "a", written as "0a", and byte -1 gives "ff".
            if (Integer.toHexString(0xFF & md5Bytes[i]).length() == 1) {
                hexValue.append("0").append(Integer.toHexString(0xFF & md5Bytes[i]));
            }
            else {
                hexValue.append(Integer.toHexString(0xFF & md5Bytes[i]));
            }
        }
        digest=null;
        return hexValue.toString();
    }
}
