/*
 * Packs a directory's files into one XOR-scrambled blob with an AES-encrypted JSON index, and
 * unpacks them again. FileMerge appends every non-.mid file in directory-list order under one
 * random key, records each file's name, size, start offset and derived format and instrument name,
 * takes an MD5 of the scrambled bytes, and writes the index to a .json sidecar. FileSplit decrypts
 * that sidecar, walks the blob front to back in the same order to restore each file into outpath,
 * and returns a JSON list of names. CreateArray sizes every read chunk in both directions.
 */
package com.selririx.bdm.pad;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class FileOperation {


    /**
     * Raw key and IV for every .json sidecar; merging and both readers must use the same values,
     * with byte lengths AES accepts (16, 24 or 32 for the key, 16 for the IV).
     */
    private final static String AES_PWD =  "YOUR_AES_KEY_16B";

    private final static String AES_IV = "YOUR_AES_IV_16BY";


    /**
     * 将文件夹中得文件合并 并且加密
     * 在工作目录中 生成  加密文件  ， 提供给 服务器 的 json 文件 记录 相应的信息
     *
     * @throws Exception 合并文件失败
     */
    public static MusicMergePath FileMerge(String path, String newfile) throws Exception {
        MusicMergePath musicMergePath = new MusicMergePath();
        File myPath = new File(path);
        File newPath = new File(newfile);
        if (!myPath.exists()) {
            throw new FileNotFoundException("系统无法找到" + path + "路径");
        }
        //查看文件目录是否存在
        if (!newPath.exists()) {
            newPath.mkdirs();
        }

        //获得  目录下得 文件 名称
        String[] list = myPath.list();

        // Timestamp plus random UUID names both the blob and its .json, so repeated merges into
        // one directory get distinct names.
        String fName = System.currentTimeMillis() + "-" + UUID.randomUUID().toString();

        if (list.length <= 0) {
            throw new FileNotFoundException("目录：" + path + " 为空");
        }


        MusicFileMerge mf = new MusicFileMerge();
        mf.setName(myPath.getName());
        // Random key from 0 to 999, stored in the JSON; Xorcode keeps only its low byte, so 300
        // (0x12C) scrambles like 44 (0x2C).
        int x = (int) (Math.random() * 1000);
        mf.setX(x);

        List<MusicFileBean> list2 = new ArrayList();

        FileOutputStream outputStream = null;

        FileOutputStream outMdmain = null;
        try {
            //创建生成文件
            String resourcePath = newfile + "/" + fName;
            File srcmain = new File(resourcePath);
            musicMergePath.setResourcePath(resourcePath);
            if (!srcmain.exists()) {
                //创建文件
                srcmain.createNewFile();

            }
            outputStream = new FileOutputStream(srcmain);

            //md5 计算
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int filelen = 0;
            // 循环读取文件 写入到 输出流中
            for (String s : list) {
                File srcF = new File(path + "/" + s);
                if (srcF.getName().endsWith(".mid")) {
                    continue;
                }
                FileInputStream inputStream = new FileInputStream(srcF);
                MusicFileBean mfb = new MusicFileBean();
                mfb.setName(srcF.getName());
                String name = srcF.getName();
                mfb.setSize(srcF.length());
                // 没有扩展名时格式为空串，名称中没有 _ 时乐器名取去掉扩展名的整个名称
                int dot = name.lastIndexOf(".") < 0 ? name.length() : name.lastIndexOf(".");
                mfb.setFormat(name.substring(dot, name.length()));
                mfb.setInstrumentsname(name.substring(name.lastIndexOf("_", dot) + 1, dot));
                // filelen counts bytes already written to the blob, so it is this entry's start
                // offset.
                mfb.setStrat(filelen); //记录开始位置
                long size = srcF.length();
                // 判断文件大小 如果大于等于 1024 用 1024  否则 用剩余 文件长度
                byte []  buff = CreateArray(size);

                int len = 0;
                // Chunks follow the remaining size: 2500 bytes read as 1024, 1024 and 452; then
                // CreateArray(0) gives an empty array, read returns 0 rather than -1, and size 0
                // ends the loop.
                while (((len = inputStream.read(buff, 0, buff.length)) != -1) && size > 0L) {
                    byte[] buff2 = DigestUtil.Xorcode(buff, mf.getX());
                    outputStream.write(buff2);
                    // The digest covers the scrambled bytes of all entries in merge order, that
                    // is, the blob as written.
                    md5.update(buff2);
                    filelen += buff2.length;
                    size -= buff2.length;
                    buff = CreateArray(size);
                }

                list2.add(mfb);
                inputStream.close();
            }
            //计算 16 文件 128 位 md5
            byte[] digest = md5.digest();
            BigInteger bigInteger = new BigInteger(1, digest);
            // %032x left-pads with zeros so a digest with leading zero bytes still gives 32 hex
            // digits.
            String md5_128 = String.format("%032x", bigInteger); //128 位, 32 个十六进制字符
            mf.setMd5(md5_128);
            //合并完成 生成json json 保存了文件加密值 和 加密文件md5
            mf.setFiles(list2);
            String hj = newfile + "/" + fName + ".json";
            musicMergePath.setJsonTextPath(hj);

            File f2 = new File(hj);
            if (!f2.exists()) {
                f2.createNewFile();
            }
            // 输出 选用 aes 加密
            outMdmain = new FileOutputStream(f2);
            // An encryption failure here is only printed: the .json stays empty and FileMerge
            // still returns its paths.
            try {


                String s = AESUtil.aesEncodeIV(JSONObject.toJSONString(mf), AES_PWD, AES_IV);
                outMdmain.write(s.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Other failures are printed and replaced by a generic exception, so the cause shows
            // only in the printed trace.
            throw new Exception("合并文件失败");
        } finally {
            //关闭 流
            if (outputStream != null) {
                outputStream.close();
            }
            if (outMdmain != null) {
                outMdmain.close();
            }
        }

        return musicMergePath;
    }

    /**
     * 解密文件 加载json文件
     *
     * @param pathname  文件路径
     * @param mdMainStr json文件路径
     * @param outpath   输出目录
     */
    public static String FileSplit(String pathname, String mdMainStr, String outpath) throws Exception {
        File myPath = new File(pathname);
        File myPathJson = new File(mdMainStr);
        File newfile = new File(outpath);

        if (!myPath.exists()) {
            throw new FileNotFoundException("资源文件无法访问 " + pathname);
        }
        // json 文件 不存在
        if (!myPathJson.exists()) {
            throw new FileNotFoundException("json数据文件无法访问 " + mdMainStr);
        }
        //创建 生成 文件 目录
        if (!newfile.exists()) {
            newfile.mkdirs();
        }


        // The whole sidecar is read in one call into an array of its length and decoded with the
        // platform charset.
        int len = (int) myPathJson.length();
        byte[] bytesTm = new byte[len];
        FileInputStream fileInputStream = new FileInputStream(myPathJson);
        fileInputStream.read(bytesTm, 0, bytesTm.length);

        String str = new String(bytesTm);
        try {
            String s = AESUtil.aesDecodeIV(str, AES_PWD, AES_IV);

            MusicFileMerge mf =
                    JSONObject.parseObject(s, MusicFileMerge.class);

            List<MusicFileBean> files = mf.getFiles();
            Objects.requireNonNull(files, "文件json数据不存在");
            List<Map<String, String>> listMap = new ArrayList<>();
            // The blob is read once, front to back, so each entry starts where the previous one
            // ended; this matches only because the files list keeps FileMerge's write order.
            FileInputStream fileInputStreamBig = new FileInputStream(myPath);
            for (int i = 0; i < files.size(); i++) {
                MusicFileBean mfb = files.get(i);
                checkEntryName(mfb.getName());
                String nName = outpath + "/" + mfb.getName();
                File outFile = new File(nName);
                if (!outFile.exists()) {
                    outFile.createNewFile();
                }
                // 剩余 待读取 大小
                long size = mfb.getSize();
                byte[] buff = CreateArray(size);
                FileOutputStream out = new FileOutputStream(outFile);
                // Each pass subtracts the chunk length and sizes the next chunk to the remainder,
                // so exactly getSize() bytes are written per entry.
                while (size > 0L) {
                    // 读取文件内容
                    fileInputStreamBig.read(buff, 0, buff.length);
                    byte[] buff2 = DigestUtil.Xorcode(buff, mf.getX());

                    out.write(buff2);
                    size -= buff2.length;
                    buff = CreateArray(size);
                }
                out.close();
                Map<String, String> map = new HashMap<>();
                map.put("name", mfb.getName());
                map.put("instrumentsname", mfb.getInstrumentsname());
                listMap.add(map);
            }

            fileInputStreamBig.close();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", listMap);
            // Returns {"info":[{"name":...,"instrumentsname":...},...]} in entry order.
            return jsonObject.toJSONString();
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * 校验文件名为输出目录下的单个文件名
     * @param name 文件名
     */
    private static void checkEntryName(String name) {
        // A name equal to its own File.getName() has no directory part: "a/b.mp3" gives "b.mp3"
        // and is refused, as are null, "." and "..".
        if (name == null || !name.equals(new File(name).getName())
                || ".".equals(name) || "..".equals(name)) {
            throw new IllegalArgumentException("文件名不合法：" + name);
        }
    }

    /**
     *  创建 一个指定长度的 数组, 最大 1024
     * @param size 要创建的数组大小
     */
    public static byte[] CreateArray(long size){
       // Returns min(size, 1024) bytes: 452 gives 452, 0 an empty array, and a negative size
       // throws NegativeArraySizeException.
       return  size >= 1024L ? new byte[1024] : new byte[(int) size];
    }


    /**
     * 多文件情况下的  解密方法
     *
     * @param pathName file path
     * @return json string, 文件不存在时返回 "-1"
     */
    public static String decryptTxtFileWithFileName(String pathName) throws Exception {

        File file = new File(pathName);
        if (!file.exists()) {
            return "-1";
        }

        FileInputStream inputStream = new FileInputStream(pathName);
        BufferedReader bfr = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer buffer = new StringBuffer();
        String str = null;
        // readLine drops line terminators, so the MIME-wrapped Base64 lines join into one string
        // that still decodes.
        while ((str = bfr.readLine()) != null) {
            buffer.append(str);
        }
        bfr.close();

        return AESUtil.aesDecodeIV(buffer.toString(), AES_PWD, AES_IV);
    }

    public static void main(String[] args) {
        try {
            long st = System.currentTimeMillis();
            long op = System.currentTimeMillis();
        }catch (Exception e ){
            e.printStackTrace();
        }
    }
}
